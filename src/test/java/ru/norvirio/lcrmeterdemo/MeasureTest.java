/*
 * Measures parts through AppDriver and PhoneAudioPath's output shadow while running the main
 * looper as the UI thread. START, AUTO and SCAN are checked against resistors, a capacitor and an
 * inductor. The tests also cover the level and frequency menus and the progress bar colour. The
 * run must stop on lost audio focus, a silent microphone or an unplugged jack, the recorder must
 * stop and be released, and a first average must span only the blocks actually measured.
 */
package ru.norvirio.lcrmeterdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.widget.Button;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneAudioPath.Output.class)
public class MeasureTest extends AppDriver {
    private int progressColor() {
        // The colour is read from the PorterDuff filter on layer 0 of the progress bar's layered
        // drawable.
        return ((PorterDuffColorFilter) ((LayerDrawable) activity.mProgressBar.getProgressDrawable())
                .getDrawable(0).getColorFilter()).getColor();
    }

    private void measure(PhoneAudioPath.Part part, double value) throws InterruptedException {
        PhoneAudioPath.setPart(part, value);
        pick(R.id.button1, activity.MODE_START);
        // Waiting for "R=" as well as readyZx makes sure a reading has been printed, not just that
        // the cycle ended.
        waitFor(() -> activity.readyZx && text().contains("R="), 60);
        idle();
    }

    @Test
    public void startMeasuresResistorsAndDrawsTheVectors() throws Exception {
        PhoneAudioPath.setPart(PhoneAudioPath.Part.RESISTOR, 1000.);
        pick(R.id.button1, activity.MODE_START);
        waitFor(() -> activity.state >= 2, 60);
        assertTrue(activity.mProgressBar.getProgress() > 0);
        // While the bridge is being balanced the progress bar is red and shows some progress.
        assertEquals(0xFFFF0000, progressColor());
        waitFor(() -> activity.readyZx, 60);
        Thread.sleep(50);
        idle();
        assertEquals(1000., activity.reZ, 1.);
        assertEquals(1000., reading("R="), 1.);
        // Once the reading is ready the bar turns blue.
        assertEquals(0xFF0000FF, progressColor());
        // The activity's DrawView supplies the image view's drawable, and both the red and the
        // blue vector paths have been built.
        assertSame(activity.drawView.drawable, activity.mImageView.getDrawable());
        assertTrue(activity.drawView.pathBlue != null && activity.drawView.pathRed != null);

        // STOP comes first so the next START begins a fresh run with the new part.
        pick(R.id.button1, activity.MODE_STOP);
        measure(PhoneAudioPath.Part.RESISTOR, 470.);
        assertEquals(470., reading("R="), 0.5);
        activity.audioRecorder.recordStop();
    }

    @Test
    public void startMeasuresCapacitorAndInductor() throws Exception {
        measure(PhoneAudioPath.Part.CAPACITOR, 100e-9);
        assertEquals(100e-9, reading("C="), 1e-9);
        pick(R.id.button1, activity.MODE_STOP);
        measure(PhoneAudioPath.Part.INDUCTOR, 0.1);
        assertEquals(0.1, reading("L="), 1e-3);
        activity.audioRecorder.recordStop();
    }

    @Test
    public void levelAndFrequencyRestartTheMeasurement() throws Exception {
        measure(PhoneAudioPath.Part.CAPACITOR, 100e-9);
        pick(R.id.button2, 5);
        // Item 5 of the level menu sets 0.5 V and relabels button2; a new run starts, so readyZx
        // drops and rises again.
        assertEquals("0.5 V", ((Button) activity.findViewById(R.id.button2)).getText().toString());
        waitFor(() -> !activity.readyZx, 10);
        waitFor(() -> activity.readyZx && text().contains("F=1 kHz, V=0.5 V"), 60);
        // Item 5 of the frequency menu is 2 kHz; the 100 nF value must read the same at 1 kHz and
        // at 2 kHz.
        pick(R.id.button3, 5);
        waitFor(() -> !activity.readyZx, 10);
        waitFor(() -> activity.readyZx && text().contains("F=2 kHz, V=0.5 V"), 60);
        Thread.sleep(50);
        idle();
        assertEquals(100e-9, reading("C="), 1e-9);
        activity.audioRecorder.recordStop();
    }

    @Test
    public void autoSettlesAtTheFrequencyNearestOneKiloOhm() throws Exception {
        PhoneAudioPath.setPart(PhoneAudioPath.Part.CAPACITOR, 100e-9);
        pick(R.id.button1, activity.MODE_AUTO);
        // For 100 nF, |Z| is about 1592 Ω at 1 kHz and 796 Ω at 2 kHz, so AUTO is expected to
        // settle on index 5 (2 kHz), the frequency nearer 1 kΩ, after also measuring at 1 kHz.
        waitFor(() -> activity.indexFreq == 5 && activity.readyZx, 60);
        Thread.sleep(200);
        idle();
        assertEquals(5, activity.indexFreq);
        assertTrue(text().contains("F=1 kHz, V=1.0 V (AUTO)"));
        assertTrue(text().contains("F=2 kHz, V=1.0 V (AUTO)"));
        activity.audioRecorder.recordStop();
    }

    @Test
    public void scanKeepsOneResultPerFrequencyThenFallsBackToStart() throws Exception {
        PhoneAudioPath.setPart(PhoneAudioPath.Part.RESISTOR, 470.);
        pick(R.id.button1, activity.MODE_SCAN);
        waitFor(() -> activity.mode == activity.MODE_START, 200);
        idle();
        String kept = activity.s0;
        int from = 0;
        for (String f : activity.strFreq) {
            // Each search starts where the previous match was found, so the SCAN lines must appear
            // in strFreq order with one per frequency.
            from = kept.indexOf("F=" + f + ", V=1.0 V (SCAN)", from);
            assertTrue(f, from >= 0);
        }
        assertEquals(470., reading("R="), 0.5);
        // After the last frequency the mode falls back to START, and button1 is relabelled to
        // match.
        assertEquals("START", ((Button) activity.findViewById(R.id.button1)).getText().toString());
        activity.audioRecorder.recordStop();
    }

    @Test
    public void partsOutsideTheDemoRangeShowNoValue() throws Exception {
        // 10 Ω and 47 kΩ both lie outside the demo range: the run completes, but only the demo
        // notice is shown and no R= value.
        for (double ohm : new double[] {10., 47e3}) {
            PhoneAudioPath.setPart(PhoneAudioPath.Part.RESISTOR, ohm);
            pick(R.id.button1, activity.MODE_START);
            waitFor(() -> activity.readyZx, 60);
            Thread.sleep(50);
            idle();
            assertTrue(text().endsWith(activity.getString(R.string.demo_version)));
            assertFalse(text().contains("R="));
            pick(R.id.button1, activity.MODE_STOP);
        }
    }

    @Test
    public void noJackStopsAtOnce() {
        PhoneAudioPath.unplug(RuntimeEnvironment.getApplication());
        idle();
        pick(R.id.button1, activity.MODE_START);
        // With the jack out, picking START leaves the mode at STOP at once, without waiting for
        // the looper.
        assertEquals(activity.MODE_STOP, activity.mode);
        assertTrue(text().contains(activity.getString(R.string.audio_jack_is_not_plugged)));
    }

    @Test
    public void lostFocusSilentMicrophoneAndUnpluggingStopTheRun() throws Exception {
        AudioManager audioManager = (AudioManager) activity.getSystemService(AudioManager.class);
        pick(R.id.button1, activity.MODE_START);
        waitFor(() -> activity.state >= 1, 60);
        // Audio focus loss is delivered through the listener of the last focus request, as the
        // system would send it.
        shadowOf(audioManager).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        waitFor(() -> activity.mode == activity.MODE_STOP, 10);
        assertTrue(text().contains(activity.getString(R.string.the_other_app_play)));
        assertEquals("STOP", ((Button) activity.findViewById(R.id.button1)).getText().toString());

        // Plugging in with false leads to the no-microphone-signal stop when START is picked.
        PhoneAudioPath.plug(RuntimeEnvironment.getApplication(), false);
        pick(R.id.button1, activity.MODE_START);
        waitFor(() -> activity.mode == activity.MODE_STOP, 60);
        assertTrue(text().contains(activity.getString(R.string.no_mic_signal)));

        PhoneAudioPath.plug(RuntimeEnvironment.getApplication(), true);
        pick(R.id.button1, activity.MODE_START);
        waitFor(() -> activity.state >= 2, 60);
        // Pulling the jack during a run must stop it as well.
        PhoneAudioPath.unplug(RuntimeEnvironment.getApplication());
        waitFor(() -> activity.mode == activity.MODE_STOP, 10);
        assertTrue(text().contains(activity.getString(R.string.audio_jack_is_not_plugged)));
    }

    @Test
    public void firstAverageCoversOnlyTheMeasuredBlocks() throws Exception {
        double[] value = {0.1, 0., 0.1, 0., 0., 0., 0., 0., 0., 1000., 0., 0.};
        List<Double> levels = new CopyOnWriteArrayList<>();
        // The recorder is built directly at 1000 Hz with the activity's rates and times, so no
        // bridge logic runs.
        AudioRecorder recorder = new AudioRecorder(1000, activity.sampleRate, activity.nBuf,
                activity.emptyTime, activity.measureTime, value);
        // Each callback records value[8]; the first two records must agree within 0.1 % of the
        // second, so the first average is not diluted by blocks that were never filled.
        recorder.registerCallBack(() -> levels.add(value[8]));
        recorder.recordStart();
        waitFor(() -> levels.size() >= 2, 10);
        recorder.onDestroy();
        assertEquals(levels.get(1), levels.get(0), 1e-3 * levels.get(1));
    }

    @Test
    public void stopAndLeavingEndTheRecorderAndStartingAgainWorks() throws Exception {
        pick(R.id.button1, activity.MODE_START);
        int started = activity.counter;
        Thread.sleep(300);
        // The recorder's callbacks wait for the UI thread
        assertEquals(started, activity.counter);
        waitFor(() -> activity.state >= 1, 60);
        pick(R.id.button1, activity.MODE_STOP);
        AudioRecord record = ReflectionHelpers.getField(activity.audioRecorder, "audioRecord");
        // STOP must leave the AudioRecord stopped, and no further callback may advance the counter
        // after that.
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, record.getRecordingState());
        int counter = activity.counter;
        Thread.sleep(100);
        idle();
        assertEquals(counter, activity.counter);

        measure(PhoneAudioPath.Part.RESISTOR, 1000.);
        AudioRecorder recorder = activity.audioRecorder;
        controller.pause().stop().destroy();
        AudioTrack track = ReflectionHelpers.getField(recorder, "audioTrack");
        // Destroying the activity must release both the AudioTrack and the AudioRecord, which
        // leaves them uninitialised.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
        assertEquals(AudioRecord.STATE_UNINITIALIZED,
                ((AudioRecord) ReflectionHelpers.getField(recorder, "audioRecord")).getState());

        // launch() builds a fresh activity with the same audio setup, and measuring must work
        // again.
        launch();
        measure(PhoneAudioPath.Part.RESISTOR, 1000.);
        assertEquals(1000., reading("R="), 1.);
        activity.audioRecorder.recordStop();
    }
}
