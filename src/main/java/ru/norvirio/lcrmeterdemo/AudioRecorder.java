/*
 * Plays a two-channel sine signal and records the microphone at the same time, then measures the
 * cosine and sine components of the input at the output frequency. recordStart fills the stereo
 * output block from the shared value array, starts both streams and a worker thread. Each pass of
 * that thread reads one input block, writes an output block of the same sample count, correlates
 * the input with the precomputed tables and refills the output. The value array carries settings
 * in and results out: indices 0–3 and 9 are read, and 4–8 are written. recordStop or onDestroy end
 * the loop by clearing the run flag.
 */
package ru.norvirio.lcrmeterdemo;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;

public class AudioRecorder {
    final String TAG = "myLogs";
    /**
     * Selects float PCM on API 23 and later and 16-bit short PCM below that; each branch allocates
     * and uses only its matching pair of buffers.
     */
    final boolean VERSION_M = Build.VERSION.SDK_INT>=Build.VERSION_CODES.M;
    private int signalFreq;
    private int sampleRate;
    private int nBuf;
    private int emptyNumber;
    private int measureNumber;
    private boolean bRecord;
    /**
     * Counts blocks within a measurement cycle. It starts at minus the number of blocks to skip,
     * and an average is produced when it equals measureNumber.
     */
    private int totalCounter;
    private float[] fBufRecord;
    private float[] fBufTrack;
    private short[] iBufRecord;
    private short[] iBufTrack;
    private double[] cosTable;
    private double[] sinTable;
    /**
     * Running sums of the per-block components across one cycle, reset to zero after each average.
     */
    private double qcos, qsin;
    /**
     * Held by reference, so the caller sees the written results, and its changes to the amplitudes
     * and the frequency take effect on the next block.
     */
    private double value[];
    private AudioRecord audioRecord = null;
    private AudioTrack audioTrack = null;
    MyCallback myCallback;

    public void registerCallBack(MyCallback callback) {
        myCallback = callback;
    }


    public AudioRecorder(int signalFreq, int sampleRate,
                         int nBuf, int empty, int measure, double value[]) {
        this.signalFreq = signalFreq;
        this.sampleRate = sampleRate;
        this.nBuf = nBuf;
        this.emptyNumber = empty;
        this.measureNumber = measure;
        this.value = value;
        totalCounter = -empty;
        bRecord = false;
        if (VERSION_M) {
            fBufRecord = new float[nBuf];
            fBufTrack = new float[nBuf * 2];
        } else {
            iBufRecord = new short[nBuf];
            iBufTrack = new short[nBuf * 2];
        }
        cosTable = new double[nBuf];
        sinTable = new double[nBuf];
        calcSinTable();
    }

    /**
     * One period of the signal spans sampleRate/signalFreq samples; for example, 48000 Hz and 1000
     * Hz give a step of 2π/48, so the tables repeat every 48 entries. This must be rerun whenever
     * signalFreq changes.
     */
    private void calcSinTable() {
        double coef = 2.0 * Math.PI * signalFreq / sampleRate;
        for (int i = 0; i < nBuf; i++) {
            cosTable[i] = Math.cos(i * coef);
            sinTable[i] = Math.sin(i * coef);
        }
    }

    /**
     * Interleaves the channels, so index 2i is the left sample and 2i+1 the right; each is a
     * cosine plus a sine, weighted by value[0..1] and value[2..3] respectively.
     */
    private void calciBufTrack() {
        // рассчитывается согласно desiredV1,V2, phi1, phi2
        // для Track используются float{-1, +1] или short[-32768, +32767]
        // контролировать чтобы сумма вых. значения была < 1f или 32767
        if (VERSION_M) {
            for (int i = 0; i < nBuf; i++) {
                fBufTrack[2 * i + 0] = (float) (value[0] * cosTable[i] + value[1] * sinTable[i]);
                fBufTrack[2 * i + 1] = (float) (value[2] * cosTable[i] + value[3] * sinTable[i]);
            }
        } else {
            for (int i = 0; i < nBuf; i++) {
                iBufTrack[2 * i + 0] = (short)(32767.0 * (value[0] * cosTable[i] + value[1] * sinTable[i]));
                iBufTrack[2 * i + 1] = (short)(32767.0 * (value[2] * cosTable[i] + value[3] * sinTable[i]));
            }
        }
    }

    public void recordStart() {
        if (VERSION_M) {
            // Both streams are created only once and reused by later calls to recordStart.
            if (audioRecord == null) {
                // информация о том, насколько велик буфер для АЦП о спецификации устройства
                AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT);
                // The size is in bytes: nBuf mono float samples of 4 bytes each.
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT, nBuf * 4);
            }
            // nBuf stereo frames of two 4-byte floats each, hence nBuf * 8 bytes.
            if (audioTrack == null)
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                        AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_FLOAT, nBuf * 8, AudioTrack.MODE_STREAM);
        } else {
            // 16-bit samples of 2 bytes each for the short buffers
            if (audioRecord == null)
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, nBuf * 2);
            if (audioTrack == null)
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                        AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, nBuf * 4, AudioTrack.MODE_STREAM);
        }
        // The output block is filled before playback starts, so the first write already carries
        // the current amplitudes.
        calciBufTrack();
        bRecord = true;
        audioTrack.play();
        audioRecord.startRecording();
        // Resets the accumulated sums and the skip counter, so each start begins a fresh cycle
        // with emptyNumber warm-up blocks.
        qcos=0;
        qsin=0;
        totalCounter=-emptyNumber;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (bRecord) {
                    if (VERSION_M) {
                        int bOut = audioRecord.read(fBufRecord, 0, nBuf, AudioRecord.READ_BLOCKING);
                        if (bOut > 0) {
                            // Writes two values per recorded sample, so the output advances by as
                            // many stereo frames as samples were read and playback stays paced
                            // with capture.
                            audioTrack.write(fBufTrack, 0, 2 * bOut, AudioTrack.WRITE_BLOCKING);
                        }
                    } else {
                        int bOut = audioRecord.read(iBufRecord, 0, nBuf);
                        if (bOut > 0) {
                            audioTrack.write(iBufTrack, 0, 2 * bOut);
                        }
                    }
                    // calciBufRecord reads totalCounter before it is advanced below, so it sees
                    // the same count as the test that follows.
                    calciBufRecord();
                    // Example with emptyNumber 2 and measureNumber 3: blocks at counts -2, -1 and
                    // 0 are skipped, blocks 1 to 3 are summed, the average lands at 3 and the
                    // callback fires, and the counter restarts at 1 so later cycles have no
                    // warm-up. The callback runs on this worker thread and needs registerCallBack
                    // to have been called first.
                    if (totalCounter==measureNumber) {
                        myCallback.callBackReturn();
                        totalCounter=1;
                    } else
                        totalCounter++;

                    // value[9] lets the caller retune the frequency while running. On the pass
                    // that changes it only the tables are rebuilt, and the output block is
                    // refilled from them on the next pass.
                    if ((int)value[9] != signalFreq) {
                        signalFreq = (int)value[9];
                        calcSinTable();
                    } else
                        calciBufTrack();
                }
            }
        }).start();
    }

    /**
     * Subtracts the block mean first so a DC offset does not leak into the correlation, then
     * averages the input times cos and times sin. For a block of whole periods of A·cos, qcos
     * comes out near A/2 and qsin near 0.
     */
    private void calciBufRecord() {
        // These locals shadow the fields of the same name; this.qcos and this.qsin hold the cycle
        // sums.
        double qcos, qsin, mi;
        int i;
        qcos=0;
        qsin=0;
        double kN = 1.0/nBuf;
        if (VERSION_M) {
            mi = 0;
            for (i = 0; i < nBuf; i++) {
                mi += fBufRecord[i];
            }
            mi *= kN;
            for (i = 0; i < nBuf; i++) {
                qcos += cosTable[i] * (fBufRecord[i] - mi);
                qsin += sinTable[i] * (fBufRecord[i] - mi);
            }
            qcos *= kN;
            qsin *= kN;
        }
        // Per-block components, written on every block, including the skipped ones.
        value[4] = qcos;
        value[5] = qsin;
        // The skipped blocks, up to a counter of 0, stay out of the sums.
        if (totalCounter > 0) {
            this.qcos += qcos;
            this.qsin += qsin;
        }
        if (totalCounter == measureNumber) {
            // Divides by measureNumber, which matches the number of blocks summed since the
            // counter reached 1.
            value[6] = this.qcos / measureNumber;//Re(J)
            value[7] = this.qsin / measureNumber;//Im(J)
            value[8] = Math.sqrt(value[6]*value[6]+value[7]*value[7]);//|J|
            this.qcos=0;
            this.qsin=0;
        }
    }

    /**
     * Only clears the flag and stops the streams; the worker exits after finishing its current
     * pass, and the streams stay allocated for reuse.
     */
    public void recordStop() {
        bRecord=false;
        if (audioRecord != null)
            audioRecord.stop();
        if (audioTrack != null)
            audioTrack.stop();
    }

    interface MyCallback {
        void callBackReturn();
    }

    /**
     * Releases both streams held by the fields, in addition to ending the worker loop.
     */
    public void onDestroy() {
        // очищаем ресурсы при выходе из програм
        bRecord = false;
        if (audioRecord != null)
            audioRecord.release();
        if (audioTrack != null)
            audioTrack.release();
    }
}
