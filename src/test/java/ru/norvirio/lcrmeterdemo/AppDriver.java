package ru.norvirio.lcrmeterdemo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Looper;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives MainActivity as a user would, with the phone's audio path of stubs/device. */
abstract class AppDriver {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void launch() {
        // The audio stubs, the permissions and the plugged jack are all set before setup(), so the
        // activity starts with them in place.
        PhoneAudioPath.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WAKE_LOCK);
        PhoneAudioPath.plug(RuntimeEnvironment.getApplication(), true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void stopRecorder() {
        // The recorder is null when the test never started a run.
        if (activity.audioRecorder != null) activity.audioRecorder.onDestroy();
    }

    static void idle() {
        // Robolectric's paused main looper runs posted tasks only when told to.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps button 1, 2 or 3 and picks item `which` from the list it opens. */
    void pick(int button, int which) {
        activity.findViewById(button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(which);
        idle();
    }

    String text() {
        return activity.mEditText.getText().toString();
    }

    /** The last reading shown after `label` ("R=", "C=", "L="), in Ohm, Farad or Henry. */
    double reading(String label) {
        // Group 1 is the number and group 2 the SI prefix. A reading with no prefix leaves group 2
        // empty.
        Matcher m = Pattern.compile(Pattern.quote(label) + "(-?[0-9.]+) ([pnumkM]?)[\u2126FH]").matcher(text());
        double value = Double.NaN;
        while (m.find()) {
            // The prefix's index in "pnum kM", minus 4, times 3 gives the exponent: p is -12, a
            // space is 0 and M is +6. For example, "2.200 k" gives 2.2 × 10³ = 2200. The last
            // match wins, and the result is NaN if nothing matches.
            value = Double.parseDouble(m.group(1)) * Math.pow(10, 3 * ("pnum kM".indexOf(m.group(2).isEmpty() ? " " : m.group(2)) - 4));
        }
        return value;
    }

    /** Runs the main looper, as the phone's UI thread would, until the condition holds. */
    void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            // This fails once the deadline passes and puts the screen text in the message.
            assertTrue("timed out; text: " + text(), System.currentTimeMillis() < end);
            // A short sleep lets work off the main thread progress between looper runs.
            Thread.sleep(5);
            idle();
        }
    }
}
