// Stand-in for a device: the phone's headset jack, its audio output and its microphone, with the part
// under test wired to the jack. Left channel V1 goes through 1000 Ohm and right channel V2 through the
// part, both to one node; the microphone records that node. It works only from the samples that the
// app writes: the output shadow keeps the stereo frames, and each microphone read turns the frames
// written so far into the node's voltage, sample by sample, as a 16-bit converter records it.
package ru.norvirio.lcrmeterdemo;

import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;
import java.util.ArrayDeque;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

public class PhoneAudioPath {
    public enum Part { RESISTOR, CAPACITOR, INDUCTOR, SHORT, OPEN }

    static final double R_SERIES = 1000.;
    // Real time is 20 ms a block; the app counts blocks, so a block here takes less.
    static final long BLOCK_MS = 2;

    private static final ArrayDeque<float[]> frames = new ArrayDeque<>();
    private static volatile Part part = Part.RESISTOR;
    private static volatile double partValue = 1000.;
    private static volatile boolean microphone = true;
    private static double state, dPrev;

    /** AudioTrack's output, with the float write that Robolectric's shadow lacks. */
    @Implements(AudioTrack.class)
    public static class Output extends ShadowAudioTrack {
        /**
         * isBlocking and format are ignored and a write never waits, unlike AudioTrack, whose
         * blocking write waits for room in its buffer.
         */
        @Implementation
        protected int native_write_float(float[] audioData, int offsetInFloats, int sizeInFloats,
                                         int format, boolean isBlocking) {
            synchronized (frames) {
                for (int i = 0; i + 1 < sizeInFloats; i += 2) {
                    frames.add(new float[] {audioData[offsetInFloats + i], audioData[offsetInFloats + i + 1]});
                }
            }
            return sizeInFloats;
        }
    }

    /** Empties the line and hands the microphone's samples to every AudioRecord. */
    public static void install() {
        synchronized (frames) {
            frames.clear();
        }
        setPart(Part.RESISTOR, 1000.);
        ShadowAudioRecord.setSourceProvider(audioRecord -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInFloatArray(float[] audioData, int offsetInFloats, int sizeInFloats, boolean isBlocking) {
                try {
                    Thread.sleep(BLOCK_MS);
                } catch (InterruptedException e) {
                    return 0;
                }
                double dt = 1. / audioRecord.getSampleRate();
                for (int i = 0; i < sizeInFloats; i++) {
                    float[] frame;
                    synchronized (frames) {
                        frame = frames.poll();
                    }
                    // The microphone's converter has 16 bits: a balanced bridge records true silence.
                    audioData[offsetInFloats + i] = frame == null || !microphone ? 0f
                            : (float) (Math.round(node(frame[0], frame[1], dt) * 32767.) / 32767.);
                }
                return sizeInFloats;
            }
        });
    }

    /** The part between the right channel and the node: Ohm, Farad or Henry; value unused for SHORT and OPEN. */
    public static void setPart(Part newPart, double value) {
        synchronized (frames) {
            part = newPart;
            partValue = value;
            state = 0.;
            dPrev = 0.;
        }
    }

    /** Plugs a headset, with or without a microphone, as the phone does: a sticky ACTION_HEADSET_PLUG. */
    public static void plug(Context context, boolean withMicrophone) {
        microphone = withMicrophone;
        context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
                .putExtra("state", 1).putExtra("microphone", withMicrophone ? 1 : 0));
    }

    public static void unplug(Context context) {
        microphone = false;
        context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
                .putExtra("state", 0).putExtra("microphone", 0));
    }

    /**
     * The node's voltage for one frame. A capacitor's voltage or an inductor's current is stepped by
     * the trapezoidal rule from the drive d = V1 - V2.
     */
    private static double node(double v1, double v2, double dt) {
        double d = v1 - v2;
        double result;
        synchronized (frames) {
            switch (part) {
                case SHORT:
                    result = v2;
                    break;
                case OPEN:
                    result = v1;
                    break;
                case CAPACITOR: {
                    // R·C·du/dt = d - u, u the capacitor's voltage
                    double a = dt / (2. * R_SERIES * partValue);
                    state = (state * (1. - a) + a * (dPrev + d)) / (1. + a);
                    result = v2 + state;
                    break;
                }
                case INDUCTOR: {
                    // L·di/dt = d - R·i, i the inductor's current
                    double b = R_SERIES * dt / (2. * partValue);
                    state = (state * (1. - b) + dt / (2. * partValue) * (dPrev + d)) / (1. + b);
                    result = v1 - R_SERIES * state;
                    break;
                }
                default:
                    result = (v1 * partValue + v2 * R_SERIES) / (R_SERIES + partValue);
            }
            dPrev = d;
        }
        return result;
    }
}
