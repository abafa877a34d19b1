/*
 * Runs an impedance meter over the audio jack. AudioRecorder shares the `value` array with this
 * activity, and each time it calls callBackReturn, stateMachine and the screen refresh are posted
 * to the main looper. Each pass of stateMachine moves through a settle phase, a microphone
 * calibration, several bridge-balancing steps at rising amplitude and a repeated averaging step.
 * It then reports the corrected impedance as R, L or C, or stores a SHORT, OPEN or SCALE
 * calibration from it. Buttons pick the mode, drive amplitude and frequency, or save and load
 * text. Result text builds up in s0 through fixText, while s1 holds the panel for the current
 * reading.
 */
package ru.norvirio.lcrmeterdemo;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

public class MainActivity extends AppCompatActivity implements AudioRecorder.MyCallback {

    Draw2dView    drawView;
    AudioFocusListener  audioFocusListener;
    HeadsetPlugReceiver headsetPlugReceiver;
    AudioRecorder       audioRecorder;
    SDcard        mSDcard;
    Handler       handler;
    Button        button1, button2, button3;
    TextView      mTextView;
    EditText      mEditText;
    ScrollView    mScrollView;
    ImageView     mImageView;
    ProgressBar   mProgressBar;
    AudioManager  audioManager;
    Process       logcatProcess;
    /**
     * Request codes passed to requestPermissions, one per permission asked for in this class.
     */
    int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 1;
    int MY_PERMISSIONS_REQUEST_WAKE_LOCK = 2;
    int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 3;
    int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE  = 4;

    final String TAG = "myLogs";
    /**
     * Records the last lifecycle step reached; it is only written, through setStateActivity.
     */
    String stateActivity = "Activity launched";

    public void setStateActivity(String stateActivity) {
        this.stateActivity = stateActivity;
    }

    /**
     * Constant true, so every block guarded by DEMO runs and the recorder is always created.
     */
    final boolean DEMO = true;

    boolean start = true;
    /**
     * The values 0 to 7 equal the positions in strMode, so a dialog's `which` index can be stored
     * directly as the mode; MODE_INIT (-1) has no label.
     */
    final int MODE_INIT = -1, MODE_STOP = 0, MODE_START = 1;
    final int MODE_AUTO = 2, MODE_SCAN = 3, MODE_SHORT = 4;
    final int MODE_OPEN = 5, MODE_SCALE = 6, MODE_TEST  = 7;
    int mode = MODE_INIT;
    int  modeOld = MODE_INIT;
    final String[] strMode = {"STOP", "START", "AUTO", "SCAN", "SHORT", "OPEN", "SCALE", "TEST"};
    /**
     * Selects the drive amplitude from strVmax and arrayVmax. It also sets the last balancing
     * state (indexVmax + 1) and the progress bar length.
     */
    int  indexVmax = 6;
    int  indexVmaxOld = indexVmax;
    final String[] strVmax = {"10 mV", "20 mV", "50 mV", "0.1 V", "0.2 V", "0.5 V", "1.0 V"};
    final double[] arrayVmax = {0.010, 0.020, 0.050, 0.1, 0.2, 0.5, 1.0};
    int indexFreq    = 4;
    int indexFreqOld = 0;
    final String[] strFreq = {"50 Hz", "100 Hz", "200 Hz", "500 Hz",
            "1 kHz", "2 kHz", "5 kHz", "10 kHz", "20 kHz"};
    final int[] arrayFreq = {50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000};

    /**
     * Passed to SDcard as the storage choice; 0 is shown as internal storage and skips the storage
     * permission checks, any larger value requires them.
     */
    int iExternalStorage = 2;
    boolean bShowExtension = false;
    /**
     * Constructor arguments for AudioRecorder; sampleRate works out to 192000.
     */
    final int sampleRate = 48000 * 4, nBuf = 3840, emptyTime = 20, measureTime = 5;

    double[] value;         // 0,1 V1; 2,3 V2; 6,7 V0; 8 V0 level; 9 frequency; 10,11 normalised V0
    /**
     * Slots 4 and 5 are also used by calcStabilizationV0, as the lowest level seen and as a count
     * of stable passes.
     */
    double[] V0;            // 0 - record Vre; 10 - record Vim; 20 - record V0; later 0..3 averaging sums

    String s0, s1, sFileName;
    String LF, HL;
    /**
     * Besides angular frequency, this value marks reZc and imZc as out of range in
     * calcIterationZx, and displayTablo tests for that mark.
     */
    double PI = 3.1415926;
    /**
     * Number of callbacks spent in the current state; stateMachine advances it once per pass
     * unless a step reset it.
     */
    int counter;
    /**
     * Number of callbacks the recorded level lags behind a drive change, found by calibrationV0;
     * balancing steps wait this long.
     */
    int delayV0;
    int delay1s;
    /**
     * 0 settle, 1 record calibration samples, 2..indexVmax+1 balancing with the amplitude rising
     * each step, indexVmax+2 repeated averaging.
     */
    int state;
    /**
     * Mean level of V0 measured during calibration; later levels are compared with it, its half
     * and its tenth.
     */
    double limV0;
    /**
     * reZ/imZ are the raw bridge result, reZc/imZc the result after SHORT, OPEN and SCALE
     * corrections, and w is 2·PI·frequency.
     */
    double imZ, reZ;
    double w, imZc, reZc;
    Complex calibrV0, calibr1k;
    /**
     * Rs and Ls come from SHORT, Sp (a conductance) and Cp from OPEN, and R0 is the reference
     * resistor typed in for SCALE.
     */
    double calibrCp, calibrSp, calibrLs, calibrRs, calibrR0;
    /**
     * Set by calcStabilizationV0 once readings settle; it turns the progress bar blue and enables
     * the mode-specific actions in stateMachine.
     */
    boolean readyZx;
    public static final String APP_PREFERENCES = "my_settings";
    public static final String APP_PREFERENCES_AUDIO_SOURCE = "audio_source";
    public static final String APP_PREFERENCES_COUNTER = "demo_counter";
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStateActivity("onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Locked to portrait, so rotation does not recreate the activity and reset a measurement.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        button1 = findViewById(R.id.button1);
        button2 = findViewById(R.id.button2);
        button3 = findViewById(R.id.button3);

        mTextView = findViewById(R.id.textView);
        mTextView.setText(R.string.app_name_demo);

        mImageView = findViewById(R.id.imageView);
        mImageView.setImageResource(R.drawable.lcr_sch);
        mScrollView = findViewById(R.id.scrollView2);

        mEditText = findViewById(R.id.editText);
        // The text box is made read-only by removing focus and cursor; displayTablo repeats this
        // after each setText.
        mEditText.setText(R.string.txt);
        mEditText.setFocusable(false);
        mEditText.setFocusableInTouchMode(false);
        mEditText.setCursorVisible(false);

        mProgressBar = findViewById(R.id.progressBar);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Line break and separator rule used to frame every block of text written to s0 and s1.
        LF = "\r\n";
        HL = LF+"---------------------------------------------"+LF;

    }

    @Override
    public void onRestart() {
        setStateActivity("onRestart");

        super.onRestart();
        // Resetting to MODE_INIT makes the following onResume run the full initialisation again.
        mode = MODE_INIT;
    }

    @Override
    public void onStart() {
        setStateActivity("onStart");

        super.onStart();
        mode = MODE_INIT;
    }

    @Override
    public void onResume() {
        setStateActivity("onResume");

        super.onResume();
        // A resume that follows only onPause keeps mode, so receivers and the handler are not
        // created twice.
        if(mode != MODE_INIT) {
            setStateActivity("Activity running wo initialisation");
            return;
        }
        // Permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission requests are asynchronous, so the checks below run before the user has
            // answered.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO},
                    MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WAKE_LOCK)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WAKE_LOCK},
                    MY_PERMISSIONS_REQUEST_WAKE_LOCK);
        }

        // Helper for the folder that files are saved to and loaded from.
        mSDcard= new SDcard("/Android/data/ru.example.lcrmeterdemo/files");
        // Keeps the screen on during measurement only if WAKE_LOCK is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WAKE_LOCK)
                == PackageManager.PERMISSION_GRANTED) {
          getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Handler on the main looper; callBackReturn uses it to move recorder callbacks onto the
        // UI thread.
        handler = new Handler(Looper.getMainLooper());
        // isHeadset reads this receiver's headsetPlug flag; it is registered here and unregistered
        // in onStop, so the two must stay paired.
        headsetPlugReceiver = new HeadsetPlugReceiver();
        IntentFilter receiverFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetPlugReceiver, receiverFilter);

        setStateActivity("Activity running with initialisation");
        // With modeOld at MODE_INIT, the first stateMachine call writes the start text, shows the
        // plot and starts recording if a running mode is chosen.
        modeOld = MODE_INIT;
        mode = MODE_STOP;
        displayButton();
        // Starts a logcat child process that writes tagged lines to a file in external storage;
        // onStop destroys it.
        String filePath = Environment.getExternalStorageDirectory() + "/logcat.txt";
        try {
            logcatProcess = Runtime.getRuntime().exec(new String[]{"logcat", "-f", filePath, "MyAppTAG:V", "*:S"});
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String phoneProperties () {
       String s = Build.BRAND + " " + Build.MODEL +
               "(Android " + Build.VERSION.RELEASE + ",API" + Build.VERSION.SDK_INT + ")";
        return s;
    }

    @Override
    protected void onPause() {
        setStateActivity("onPause");

        super.onPause();
    }

    @Override
    protected void onStop() {
        setStateActivity("onStop");
        super.onStop();
        // MODE_INIT counts as stopped, so the recordStop below stops a running recorder, and the
        // next onResume re-initialises.
        mode = MODE_INIT;
        recordStop();
        unregisterReceiver(headsetPlugReceiver);
        audioManager.abandonAudioFocus(audioFocusListener);
        if (logcatProcess != null) logcatProcess.destroy();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The recorder is released only here; onStop only stops it.
        if (audioRecorder != null) audioRecorder.onDestroy();

    }

    public void displayButton() {
        // Math.max keeps MODE_INIT (-1) from indexing strMode, so it is shown as STOP.
        button1.setText(strMode[Math.max(MODE_STOP, mode)]);
        // When stopped, buttons 2 and 3 act as Save and Load; while running they pick amplitude
        // and frequency.
        if(mode <= MODE_STOP) {
            button2.setText(R.string.save);
            button3.setText(R.string.load);
        } else {
            button2.setText(strVmax[indexVmax]);
            button3.setText(strFreq[indexFreq]);
        }
}

    public void onButton1(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.choose_a_mode_of_measurement)
                .setItems(strMode, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        mode = which;
                        // Scale state require user input
                        if (mode == MODE_SCALE) enterCalibrR0(view);

                        displayButton();
                        stateMachine();
                    }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void enterCalibrR0 (View view) {
        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);

        alert.setTitle(R.string.scale_calibration);
        alert.setMessage(R.string.enter_1k);

        final EditText input = new EditText(MainActivity.this);
        input.setText("1000");
        input.setPadding(32,32,32,32);
        input.setSelection(input.getText().length());
        alert.setView(input);

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // A number that fails to parse leaves calibrR0 as it was.
                try {
                    // The typed text is parsed as a float and widened to double.
                    calibrR0 = Float.parseFloat(input.getText().toString());
                } catch (NumberFormatException e) {
                }
            }
        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });
        alert.show();
   }

    public void onButton2(View view) {
        // start is cleared on every button 2 or 3 press.
        start = false;
        if (mode <= MODE_STOP) {
            onSave();
        } else {
            // Keeping the old index lets stateMachine see the change on its next pass and restart
            // the measurement at the new amplitude.
            indexVmaxOld = indexVmax;
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(R.string.choose_a_maximum_value_of_signal)
                    .setItems(strVmax, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            indexVmax = which;
                            displayButton();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    public void onButton3(View view) {
        start = false;
        if (mode <= MODE_STOP) {
            onLoad();
        } else {
            // As with the amplitude, stateMachine compares indexFreq with indexFreqOld and
            // restarts when they differ.
            indexFreqOld = indexFreq;
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(R.string.choose_a_frequence_of_signal)
                    .setItems(strFreq, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            indexFreq = which;
                            displayButton();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    public void recordStart () {
        // Acts only on a change from stopped or init to a running mode; setting modeOld makes
        // repeated calls do nothing.
        if (modeOld <= MODE_STOP && mode >= MODE_START) {
            modeOld = mode;

            reZ = 0.;  imZ = 0.;
            // Every start clears the results and all calibrations, and calibrR0 returns to 1000,
            // so SHORT, OPEN and SCALE must be redone after a stop.
            value = new double[12];
            V0    = new double[30];
            for (int i = 0; i < 8; i++) value[i] = 0.;
            value[9] = arrayFreq[indexFreq];

            limV0 = 0.;
            calibrV0 = new Complex(0., 0.);
            calibrCp = 0.;  calibrSp = 0.;
            calibrLs = 0.;  calibrRs = 0.;
            calibrR0 = 1000.;
            calibr1k = new Complex(calibrR0, 0.);

            if(DEMO) {
                // The previous recorder is stopped and destroyed first, so only one records at a
                // time.
                if (audioRecorder != null) {
                    audioRecorder.recordStop();
                    audioRecorder.onDestroy();
                }
                // The value array is handed to the recorder; stateMachine writes the drive entries
                // into it and reads the measured ones back.
                audioRecorder = new AudioRecorder(arrayFreq[indexFreq], sampleRate, nBuf,
                        emptyTime, measureTime, value);
                audioRecorder.registerCallBack(this);

                // Any earlier focus listener is released before a new one is requested, so only
                // the current one is held.
                if (audioFocusListener != null) audioManager.abandonAudioFocus(audioFocusListener);
                audioFocusListener = new AudioFocusListener();
                audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0);

                audioManager.setMicrophoneMute(false);

                // Recording begins only if the jack and focus checks pass; otherwise isHeadset has
                // already logged the reason and stopped.
                if (isHeadset()) {
                    audioRecorder.recordStart();
                }
            } // end DEMO
            // A new drawing view is made on each start; callBackReturn draws the quadratures into
            // it.
            drawView = new Draw2dView(this, mImageView, true, false);
        }
    }

    public boolean isHeadset() {
        boolean flag = false;
        // Checked in this order: jack unplugged, audio focus lost, then a microphone gain below
        // 0.1 once calibration has finished (state 2 or more). The first failure appends its
        // message to s0, sets MODE_STOP and stops recording.
        if (!headsetPlugReceiver.headsetPlug) {
            s0 += HL + getString(R.string.audio_jack_is_not_plugged) + LF;
            mode = MODE_STOP;
            recordStop();
        } else if(audioFocusListener.focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            s0 += HL+getString(R.string.the_other_app_play)+LF;
            mode = MODE_STOP;
            recordStop();
        } else if(state >= 2 && (Complex.abs(calibrV0) < 0.1)) {
            s0 += HL+getString(R.string.no_mic_signal)+LF;
            mode = MODE_STOP;
            recordStop();
        } else {
            flag = true;
        }
        return flag;
    }

    public void recordStop() {
        // Acts only on a change from a running mode to stopped or init; setting modeOld keeps
        // stateMachine from seeing that change again.
        if (modeOld >= MODE_START && mode <= MODE_STOP) {
        modeOld = mode;
        if(DEMO && audioRecorder != null) audioRecorder.recordStop(); }
    }

    @Override
    public void callBackReturn() {
        // The recorder's thread posts the state machine and the UI updates to the main looper, so
        // the state is only changed there.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The state advances before the display is built, so the panel and progress bar
                // show the results of this pass.
                stateMachine();
                // Update UI
                isHeadset(); // Stop gently
                displayTablo();
                displayButton();
                displayProgressBar();
                drawView.showQuadratures(value);
            }
        });
    }

    public void displayProgressBar() {
        // Each state is worth 5 steps plus the counter. With indexVmax 6 the bar length is 50, and
        // state 8 (averaging) at counter 0 shows 40.
        mProgressBar.setMax((indexVmax + 4) * 5);
        mProgressBar.setProgress(state * 5 + counter);
        if (!readyZx) {
            mProgressBar.getProgressDrawable().setColorFilter(
                    Color.RED, PorterDuff.Mode.SRC_IN);
        } else {
            mProgressBar.getProgressDrawable().setColorFilter(
                    Color.BLUE, PorterDuff.Mode.SRC_IN);
        }
    }

    public void displayTablo() {
        // The panel s1 is rebuilt on every refresh and shown after the log s0; it stays empty when
        // stopped.
        if (mode == MODE_STOP) { s1 = ""; } else {
            s1 = HL;
            s1 += "F=" + strFreq[indexFreq];
            s1 += ", V=" + strVmax[indexVmax];
            if (mode == MODE_AUTO)        s1 += " (AUTO)";
            else if (mode == MODE_SCAN)   s1 += " (SCAN)";
            else if (mode == MODE_SHORT)  s1 += " (SHORT)";
            else if (mode == MODE_OPEN)   s1 += " (OPEN)";
            else if (mode == MODE_SCALE)  s1 += " (SCALE)";
            else if (mode == MODE_TEST)   s1 += " (TEST)";
            s1 += LF;
            if (mode == MODE_TEST) {
                s1 += String.format(Locale.getDefault(), "mod=%d(%d), st=%d, cnt=%d, del=%d"+LF,
                        mode, modeOld, state, counter, delayV0);
                s1 += String.format(Locale.getDefault(), "V1=%.6f%+.6fi"+LF, value[0], value[1]);
                s1 += String.format(Locale.getDefault(), "V2=%.6f%+.6fi"+LF, value[2], value[3]);
                s1 += String.format(Locale.getDefault(), "V0=%.8f%+.8fi"+LF, value[6], value[7]);
                s1 += String.format(Locale.getDefault(), "Cal=%.8f%+.8fi"+LF, calibrV0.re(), calibrV0.im());
            }
            s1 += String.format(Locale.getDefault(), "Z=%.3f%+.3fi Ohm"+LF, reZ, imZ);
            // When either corrected part carries the out-of-range mark, no R, L or C line is
            // added.
            if (Math.abs(imZc - PI) < 1.e-7) {
            } else if (Math.abs(reZc - PI) < 1.e-8) {
            } else {
                // In a calibration mode, the panel shows the stored calibration instead of
                // classifying the part.
                if (mode == MODE_SHORT) {
                    s1 += valueRLC("Ls=", calibrLs) + valueRLC(" + Rs=", calibrRs);
                } else if (mode == MODE_OPEN) {
                    s1 += valueRLC("Cp=", calibrCp) + valueRLC(" || Rp=", 1./calibrSp);
                } else if (mode == MODE_SCALE) {
                    s1 += String.format(Locale.getDefault(), "Z(1k\u2126)=%.3f%+.3fi Ohm",
                            calibr1k.re(), calibr1k.im());
                } else if (imZc > 0.) {
                    // Inductive: the larger term goes first. For reZc 100 and imZc 20, 20 > 10, so
                    // the output is "L=… + R=…".
                    if (imZc > reZc / 10.) {
                        s1 += valueRLC("L=", imZc / w) + valueRLC(" + R=", reZc);
                    } else {
                        s1 += valueRLC("R=", reZc) + valueRLC(" + L=", imZc / w);
                    }
                } else {
                    // Capacitive results are shown as a parallel pair from Y = 1/Z. For Z = 1000 −
                    // 1000i, Y = 0.0005 + 0.0005i, so R = 2 kΩ, and at 1 kHz C = 0.0005/6283 ≈
                    // 79.58 nF.
                    Complex z = new Complex(reZc, imZc);
                    z = Complex.div(1., z);
                    if (-imZc > reZc / 10.) { // Capacitor
                        s1 += valueRLC("C=", z.im() / w) + valueRLC(" || R=", 1. / z.re());
                    } else { // R || C
                        s1 += valueRLC("R=", 1. / z.re()) + valueRLC(" || C=", z.im() / w);
                    }
                }
            }
            // A marked result replaces the whole panel with the demo notice.
            if (Math.abs(imZc - PI) < 1.e-9 || Math.abs(reZc - PI) < 1.e-9) {
                s1 = LF + getString(R.string.demo_version);
            }
        // In TEST the panel is appended to s0 on every refresh, so s0 becomes a log of each pass.
        if(mode == MODE_TEST) fixText();
        // Reaching state 8 in TEST wraps the log in a date and device header, writes it to a file
        // named after the device, and stops.
        if (mode == MODE_TEST && state == 8) {
            long date = System.currentTimeMillis();
            SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm ");
            s1 = sdf.format(date) + phoneProperties();
            s0 = HL + s1 + HL + s0 + HL + s1 + HL;
            mSDcard.writeFile(getApplicationContext(), phoneProperties()+".txt", iExternalStorage, s0);
            mode = MODE_INIT;
            recordStop();
        }
        } // if(mode == mode_stop) .. else
        String s = s0 + s1;
        mEditText.setText(s);
        mEditText.setFocusable(false);
        mEditText.setFocusableInTouchMode(false);
        mEditText.setCursorVisible(false);

        // Scrolling is posted so that it runs after the new text has been laid out.
        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                mScrollView.scrollTo(0, mEditText.getBottom());
            }
        });

    }

    /**
     * The label picks the unit: R is checked before C and C before L, so a label holding both R
     * and C is formatted as a resistance. Each band keeps about four significant digits. For
     * example, 4700 with "R=" gives "R=4.700 kΩ" and 7.958e-8 with "C=" gives "C=79.58 nF". Values
     * past the top band use %g, and a label with none of the letters gives "No value".
     */
    String valueRLC(String str, double val) {
        String s;
        if(str.contains("R")) {
            if (Math.abs(val) < 10.0) {
                s = String.format(Locale.getDefault(), "%s%.3f \u2126", str, val);
            } else if (Math.abs(val) < 100.0) {
                s = String.format(Locale.getDefault(), "%s%.2f \u2126", str, val);
            } else if (Math.abs(val) < 1000.0) {
                s = String.format(Locale.getDefault(), "%s%.1f \u2126", str, val);
            } else if (Math.abs(val) < 10e3) {
                s = String.format(Locale.getDefault(), "%s%.3f k\u2126", str, val / 1e3);
            } else if (Math.abs(val) < 100e3) {
                s = String.format(Locale.getDefault(), "%s%.2f k\u2126", str, val / 1e3);
            } else if (Math.abs(val) < 1e6) {
                s = String.format(Locale.getDefault(), "%s%.1f k\u2126", str, val / 1e3);
            } else if (Math.abs(val) < 10e6) {
                s = String.format(Locale.getDefault(), "%s%.3f M\u2126", str, val / 1e6);
            } else if (Math.abs(val) < 100e6) {
                s = String.format(Locale.getDefault(), "%s%.2f M\u2126", str, val / 1e6);
            } else if (Math.abs(val) < 1e9) {
                s = String.format(Locale.getDefault(), "%s%.1f M\u2126", str, val / 1e6);
            } else {
                s = String.format(Locale.getDefault(), "%s%g \u2126", str, val);
            }
        } else if(str.contains("C")) {
            // Only the first C and L bands have a lower bound, so values at or below it fall into
            // the next band, e.g. 0.5 pF prints as "0.50 pF".
            if (Math.abs(val) > 1e-12 && Math.abs(val) < 1e-11) {
                s = String.format(Locale.getDefault(), "%s%.3f pF", str, val * 1.e12);
            } else if (Math.abs(val) < 1e-10) {
                s = String.format(Locale.getDefault(), "%s%.2f pF", str, val * 1.e12);
            } else if (Math.abs(val) < 1e-9) {
                s = String.format(Locale.getDefault(), "%s%.1f pF", str, val * 1.e12);
            } else if (Math.abs(val) < 1e-8) {
                s = String.format(Locale.getDefault(), "%s%.3f nF", str, val * 1.e9);
            } else if (Math.abs(val) < 1e-7) {
                s = String.format(Locale.getDefault(), "%s%.2f nF", str, val * 1.e9);
            } else if (Math.abs(val) < 1e-6) {
                s = String.format(Locale.getDefault(), "%s%.1f nF", str, val * 1.e9);
            } else if (Math.abs(val) < 1e-5) {
                s = String.format(Locale.getDefault(), "%s%.3f uF", str, val * 1.e6);
            } else if (Math.abs(val) < 1e-4) {
                s = String.format(Locale.getDefault(), "%s%.2f uF", str, val * 1.e6);
            } else if (Math.abs(val) < 1e-3) {
                s = String.format(Locale.getDefault(), "%s%.1f uF", str, val * 1.e6);
            } else if (Math.abs(val) < 1e-2) {
                s = String.format(Locale.getDefault(), "%s%.3f mF", str, val * 1.e3);
            } else if (Math.abs(val) < 1e-1) {
                s = String.format(Locale.getDefault(), "%s%.2f mF", str, val * 1.e3);
            } else if (Math.abs(val) < 1.0) {
                s = String.format(Locale.getDefault(), "%s%.1f mF", str, val * 1.e3);
            } else {
                s = String.format(Locale.getDefault(), "%s%g F", str, val);
            }
        } else if(str.contains("L")) {
            if (Math.abs(val) > 1e-9 && Math.abs(val) < 1e-8) {
                s = String.format(Locale.getDefault(), "%s%.3f nH", str, val * 1.e9);
            } else if (Math.abs(val) < 1e-7) {
                s = String.format(Locale.getDefault(), "%s%.2f nH", str, val * 1.e9);
            } else if (Math.abs(val) < 1e-6) {
                s = String.format(Locale.getDefault(), "%s%.1f nH", str, val * 1.e9);
            } else if (Math.abs(val) < 1e-5) {
                s = String.format(Locale.getDefault(), "%s%.3f uH", str, val * 1.e6);
            } else if (Math.abs(val) < 1e-4) {
                s = String.format(Locale.getDefault(), "%s%.2f uH", str, val * 1.e6);
            } else if (Math.abs(val) < 1e-3) {
                s = String.format(Locale.getDefault(), "%s%.1f uH", str, val * 1.e6);
            } else if (Math.abs(val) < 1e-2) {
                s = String.format(Locale.getDefault(), "%s%.3f mH", str, val * 1.e3);
            } else if (Math.abs(val) < 1e-1) {
                s = String.format(Locale.getDefault(), "%s%.2f mH", str, val * 1.e3);
            } else if (Math.abs(val) < 1.0) {
                s = String.format(Locale.getDefault(), "%s%.1f mH", str, val * 1.e3);
            } else if (Math.abs(val) < 10.0) {
                s = String.format(Locale.getDefault(), "%s%.3f H", str, val);
            } else if (Math.abs(val) < 100.0) {
                s = String.format(Locale.getDefault(), "%s%.2f H", str, val);
            } else if (Math.abs(val) < 1000.0) {
                s = String.format(Locale.getDefault(), "%s%.1f H", str, val);
            } else {
                s = String.format(Locale.getDefault(), "%s%g H", str, val);
            }
        } else {
            s = "No value";
        }
        return s;
    }

    public void clearState() {
        // Restarts the measurement from the settle state and marks the current frequency and
        // amplitude as seen, so the change check does not fire again.
        state = 0;
        counter = 0;
        readyZx = false;
        indexFreqOld = indexFreq;
        indexVmaxOld = indexVmax;
    }

    public void stateMachine() {
        // w is taken from the frequency at entry and recomputed at the end, because AUTO and SCAN
        // may change indexFreq on this pass.
        w = 2. * PI * arrayFreq[indexFreq];
        // If no step changed counter on this pass, it is incremented at the end; a step that
        // resets it from a nonzero value keeps the zero for the next pass.
        int counterOld = counter;
        if(modeOld != mode) {
            // Leaving init or stop clears progress and starts recording; recordStart itself does
            // nothing if the new mode is STOP.
            if (modeOld == MODE_INIT) {
                s0  = getString(R.string.start_of_measurement); // "Start of measurement"
                mImageView.setImageResource(R.drawable.plot);
                clearState();
                recordStart();
            } else if (modeOld == MODE_STOP) { // Not record!
                clearState();
                recordStart();
            }
            // A finished result is appended to the log before the mode change clears it.
            if (readyZx) fixText();

            if (mode == MODE_STOP) {
                recordStop();
                displayTablo();
            }
            // SCAN always starts at the lowest frequency.
            if (mode == MODE_SCAN) {
                indexFreq = 0;
                value[9] = arrayFreq[indexFreq];
            }
            // Changes between running modes restart the measurement, except changes into or out of
            // TEST.
            if (modeOld != MODE_TEST && mode != MODE_TEST) {
                clearState();
            }
        }
        // A new amplitude or frequency keeps any finished result, sends the new frequency to the
        // recorder and restarts.
        if ((indexVmaxOld != indexVmax) || (indexFreqOld != indexFreq)) {
            if (readyZx) {
                fixText();
            }
            value[9] = arrayFreq[indexFreq];
            clearState();
        }

        // While stopped, the only step is to follow mode in modeOld.
        if (mode <= MODE_STOP) {
            modeOld = mode;
        } else {
            if (state == 0) {
                // Settle: both drives are set equal to arrayVmax[0] on the first pass. At counter
                // 9 they step to arrayVmax[1] and state 1 begins.
                if (counter == 0) {
                    value[0] = arrayVmax[0];
                    value[1] = 0.;
                    value[2] = arrayVmax[0];
                    value[3] = 0.;
                } else if(counter >= 9) {
                    value[0] = arrayVmax[1];
                    value[1] = 0.;
                    value[2] = arrayVmax[1];
                    value[3] = 0.;
                    state = 1;
                    counter = 0;
                }
            } else if (state == 1) {
                // Calibration record: counters 0..9 store the real, imaginary and level readings
                // at offsets 0, 10 and 20 of V0.
                V0[counter] = value[6];
                V0[counter + 10] = value[7];
                V0[counter + 20] = value[8];
                if (counter >= 9) {
                // The gain is divided by half of arrayVmax[1], which is 0.01 here.
                calibrationV0(arrayVmax[1] / 2.);
                    value[0] = arrayVmax[0];
                    value[1] = 0.;
                    value[2] = -arrayVmax[0];
                    // The first balancing drive is V2 = −V1 plus a random imaginary part in
                    // [−0.01, 0.01), since Math.random lies in [0, 1).
                    value[3] = (2.*Math.random()-1.) * arrayVmax[0];
                    state = 2;
                    counter = 0;
                }
            } else if (state >= 2 && state < indexVmax + 2) {
                // Every delayV0 passes a new balance is computed. The state moves to the next,
                // larger amplitude once the level drops below limV0/10, e.g. 0.002 for limV0 0.02.
                if(counter >= delayV0) {
                    calcIterationZx();
                    counter = 0;
                    // The averaging state ends its window at counter 10.
                    delay1s = 10;
                    if (value[8] < limV0 / 10.) state++;
               }
            }
            else if(state == indexVmax + 2) {
                // Averaging: the sums are seeded at counter delayV0 and extended up to counter 10,
                // where they are divided. With delayV0 3 that is 8 samples, taken at counters 3 to
                // 10.
                if (counter == delayV0) {
                    V0[0] = value[6]; V0[1] = value[7];
                    V0[2] = value[8]; V0[3] = 1.;
                } else if (counter > delayV0 && counter < delay1s) {
                    V0[0] += value[6]; V0[1] += value[7];
                    V0[2] += value[8]; V0[3] += 1.;
                } else if (counter >= delay1s) {
                    V0[0] += value[6]; V0[1] += value[7];
                    V0[2] += value[8]; V0[3] += 1.;
                    value[6] = V0[0] / V0[3];
                    value[7] = V0[1] / V0[3];
                    value[8] = V0[2] / V0[3];

                    // The averaged reading gives the result, then the stability check runs; the
                    // state stays the same, so averaging repeats.
                    calcIterationZx();
                    calcStabilizationV0();
                    counter = 0;
                    delay1s = 10;
                    state = indexVmax + 2;
                }
            }
            // Signal above the calibrated limit: restart the measurement
            if(state > 2 && value[8] > limV0) {
                clearState();
            } else if(readyZx) {
                if (value[8] > limV0 / 2.) {
                    if (readyZx) fixText();
                      clearState();
                } else {
                    if(mode == MODE_AUTO) {
                        // Step the frequency towards |imZ| of about 1 kOhm
                        double k = 3.*Math.log10(Math.abs(imZ)/1000);
                        // The sign is flipped for an inductive reading or one with more than 10 Ω
                        // resistance. For a capacitive |imZ| of 10 kΩ with reZ ≤ 10, k = 3, and at
                        // indexFreq 4 the sum 7.5 truncates to 7.
                        if (imZ > 0. || reZ > 10.) k = -k;
                        // The compound assignment casts the sum back to int, so adding 0.5 before
                        // truncation rounds positive sums.
                        indexFreq += k + 0.5; // Near round value
                        // Clamped to indices 1..7, i.e. 100 Hz to 10 kHz.
                        indexFreq = Math.min(Math.max(1, indexFreq), 7);
                        // The frequency only changes when the step moves the index; the new
                        // frequency then starts a fresh measurement.
                        if (indexFreq != indexFreqOld) {
                            fixText();
                            value[9] = arrayFreq[indexFreq];
                            clearState();
                        }
                    } else if(mode == MODE_SCAN){
                        // SCAN steps through all nine frequencies. After the last one the mode
                        // falls back to START.
                        if (indexFreq != 8) {
                            fixText();
                            // The clamp keeps the index within the nine entries of arrayFreq.
                            indexFreq = Math.min(Math.max(0, indexFreq+1), 8);
                            value[9] = arrayFreq[indexFreq];
                            clearState();
                        } else {
                            fixText();
                            mode = MODE_START;
                            modeOld = mode;
                        }
                    } else if (mode == MODE_SHORT) {
                        // SHORT stores the raw result as the series resistance and inductance to
                        // subtract.
                        calibrRs = reZ;  calibrLs = imZ/w;
                    } else if (mode == MODE_OPEN) {
                        // OPEN stores the raw admittance 1/Z; its real part is the conductance and
                        // its imaginary part divided by w the capacitance.
                        Complex z = new Complex(reZ, imZ);  z = Complex.div(1,z);
                        calibrSp = z.re();  calibrCp = z.im()/w;
                    } else if (mode == MODE_SCALE) {
                        // SCALE stores the raw reading of the reference resistor.
                        calibr1k = new Complex(reZ, imZ);
                    }
                }
            }
            // modeOld is synced on every running pass, so a mode change is handled once.
            modeOld = mode;
            if (counter == counterOld) counter++;
            w = 2. * PI * arrayFreq[indexFreq];
        }
    }

    public void calcStabilizationV0() {
// Minimal signal record
        if (V0[4] > value[8]) { V0[4] = value[8];  V0[5] = 0.;}
        // A normalised V0 magnitude above 1e-3 also resets the count, because the bridge is not
        // yet balanced.
        if (Math.sqrt(value[10] * value[10] + value[11] * value[11]) > 1.e-3) { V0[5] = 0.;}
        // The increment happens after the comparison, so readyZx is set on the seventh pass in a
        // row without a reset (count values 0 to 6).
        if (V0[5]++ > 5) {
            readyZx = true;
            start = false;
        }
    }

    /**
     * Bridge solution with a 1 kOhm series resistor. It gives Z = -Rser·(v0-v2)/(v0-v1), with v0
     * divided by calibrV0, which is the microphone gain. The sign of the imaginary part is
     * flipped. The next drive is chosen so that V2 cancels V1 through Z.
     */
    public void calcIterationZx() {
        double Rser = 1e3;
        Complex v1 = new Complex(value[0], value[1]);
        Complex v2 = new Complex(value[2], value[3]);
        Complex v0 = new Complex(value[6], value[7]);
        // Dividing by the calibration gain puts v0 on the same scale as the drive voltages.
        v0 = Complex.div(v0, calibrV0);
        value[10] = v0.re(); // For test
        value[11] = v0.im();

        Complex z = Complex.sub(v0, v2);
        z = Complex.div(z, Complex.sub(v0, v1));
        z = Complex.mult(-Rser, z);
        reZ = z.re();
        imZ = -z.im();

        // The next V2 is −z/Rser times V1, using z before the imaginary sign flip.
        v2 = Complex.div(z, Rser);
        v2 = Complex.mult(-1, v2);
        // The amplitude for this step is arrayVmax[state − 2], capped at indexVmax. V1 is reduced
        // so that |V2| stays within it. For state 2 and z = 2000 Ω, v2 = −2, V1 = 0.005 and V2 =
        // −0.01.
        if (1 > Complex.abs(v2)) {
            value[0] = arrayVmax[Math.min(state - 2, indexVmax)];
        } else {
            value[0] = arrayVmax[Math.min(state - 2, indexVmax)] / Complex.abs(v2);
        }
        value[1] = 0.;
        value[2] = v2.re()*value[0];
        value[3] = v2.im()*value[0];

        // zs is the series error from SHORT. zp is the parallel admittance from OPEN, with
        // conductance as the real part and ωCp as the imaginary part.
        Complex zs = new Complex(calibrRs, calibrLs*w);
        Complex zp = new Complex(calibrSp, calibrCp*w);
        Complex z1k = calibr1k;
        Complex ze = new Complex(reZ, imZ);

        // Zc = R0·(1 − Z1k·Yp)/(1 − Ze·Yp)·(Ze − Zs)/(Z1k − Zs). With no calibration (Zs = 0, Yp =
        // 0, Z1k = 1000, R0 = 1000) this reduces to Zc = Ze.
        z = Complex.mult(Complex.div(Complex.sub(new Complex(1., 0.),Complex.mult(z1k,zp)),
                            Complex.sub(new Complex(1., 0.),Complex.mult(ze,zp))),
                Complex.div(Complex.sub(ze,zs), Complex.sub(z1k,zs)));
        z = Complex.mult(z, calibrR0);
        reZc = z.re();  imZc = z.im();
        // Only magnitudes from 90 Ω to 11 kΩ are kept.
        if (Complex.abs(z) < 90 || Complex.abs(z) > 11000) {
            // Out of range: mark the result so that the demo notice is shown
            reZc = PI;  imZc = PI;
        }
    }

    public void calibrationV0 (double V0max) {
        // The loop uses the levels stored at V0[20..29] during state 1.
        double dV0max = 0.;
        delayV0 = 0;
        // Delay is the step with the largest rise of the recorded level
        for (int i = 0; i < 9; i++) {
            // The delay is the index just after the largest positive rise between neighbouring
            // levels. If no level rises it stays 0 and all ten samples are used.
            double d = V0[i + 21] - V0[i + 20];
            if (d > dV0max) {
                dV0max = d;
                delayV0 = i + 1;
            }
        }
        limV0 = 0.;
        double v0re = 0., v0im = 0.;
        // Only samples from the delay on are averaged, so n is between 1 and 10 and never zero. A
        // rise between indices 2 and 3 gives delayV0 3 and n 7.
        for (int i = delayV0; i < 10; i++) {
            v0re += V0[i];  v0im += V0[i + 10];  limV0 += V0[i + 20];
        }
        int n = 10 - delayV0;
        calibrV0 = new Complex(v0re / n, v0im / n);
        // calibrV0 becomes the mean reading per volt of drive, and limV0 the mean level.
        calibrV0 = Complex.div(calibrV0, V0max);  limV0 /= n;
    }

    public void onSave() {
        // The request is asynchronous, so the check below usually still fails on the press that
        // triggers it; the save dialog appears on a later press once permission is granted.
        if (iExternalStorage > 0 && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        }
        if (iExternalStorage > 0 && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        } else {
            long date = System.currentTimeMillis();
            // The default name is a timestamp. When bShowExtension is false the ".txt" suffix is
            // hidden in the box and added back on OK.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HHmm");
            if (bShowExtension) {
                sFileName = sdf.format(date) + ".txt";
            } else {
                sFileName = sdf.format(date);
            }
            AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);

            alert.setTitle(R.string.writing_a_file);
            String path = mSDcard.getMyFilePath(getApplicationContext(), iExternalStorage).toString();
            if (iExternalStorage == 0) {
                alert.setMessage("Internal storage memory: " + path);
            } else {
                alert.setMessage("External storage memory: " + path);
            }
            final EditText input = new EditText(this);
            input.setPadding(32,32,32,32);
            input.setText(sFileName);
            input.setSelection(input.getText().length());
            alert.setView(input);

            alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    sFileName = input.getText().toString();
                    if (!bShowExtension) sFileName = sFileName + ".txt";
                    String s = mEditText.getText().toString();
                    // Saves the whole text box, log and panel together.
                    mSDcard.writeFile(getApplicationContext(), sFileName, iExternalStorage, s);
                }
            });

            alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.
                }
            });
            AlertDialog b = alert.create();
            b.show();
        }
    }

    public void onLoad() {
        String sFiles[];
        if (iExternalStorage > 0 && ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
        }
        if (iExternalStorage > 0 && ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        } else {
            sFiles = mSDcard.getFilesList(getApplicationContext(), iExternalStorage);
            // Names are sorted, so reading goes in name order.
            Arrays.sort(sFiles);
            final boolean[] bFiles = new boolean[sFiles.length];

            AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);

            alert.setTitle(R.string.reading_of_the_file);
            alert.setMultiChoiceItems(sFiles, bFiles, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
                    bFiles[whichButton] = isChecked;
                    if (isChecked) {
                        sFileName = sFiles[whichButton];
                        // The last ticked name is kept, with its last four characters removed when
                        // extensions are hidden.
                        if(!bShowExtension) sFileName = sFileName.substring(0, sFileName.length() - 4);
                    }
                }
            });
            alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Each file selected is read in turn into s1 and appended to s0, then the
                    // panel is redrawn.
                    int k = 0;         if (bFiles.length == 0) return;
                    for (int i = 0; i < sFiles.length; i++) { if (bFiles[i]) k++; }
                    if (k == 0) return;
                    // Reading replaces the log with the ticked files joined in list order.
                    s0 = "";
                    for (int i = 0; i < sFiles.length; i++) {
                        if (bFiles[i]) {
                            s1 = mSDcard.readFile(getApplicationContext(), sFiles[i], iExternalStorage);
                            fixText();
                        }
                    }
                    // Redraws the panel with the loaded log.
                    displayTablo();
                }
            });

            alert.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Deletes every ticked file at once.
                    if (sFiles.length > 0) {
                        for (int i = 0; i < sFiles.length; i++) {
                            if (bFiles[i]) mSDcard.deleteFile(getApplicationContext(), sFiles[i], iExternalStorage);

                        }
                    }
                }
            });

            alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.
                }
            });
            AlertDialog dialog = alert.create();
            dialog.show();
        }
    }

    /**
     * Appends the current panel to the log; callers call it before clearState so that a finished
     * reading is kept.
     */
    void fixText() {
        s0 += s1;
    }

}
