package ru.norvirio.lcrmeterdemo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.Button;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: launches MainActivity under Robolectric as the phone's launcher would, with the
 * permissions that it asks for at start granted as a user would at the prompt, and prints what the
 * screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * The start runs as a JUnit class, and the exit code is 0 on success and 1 otherwise.
     */
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        // The permissions are granted before setup(), since the activity asks for them at start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WAKE_LOCK);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println(activity.getTitle());
        System.out.println(((TextView) activity.findViewById(R.id.textView)).getText());
        // The three button labels print in brackets on one line.
        System.out.println("[" + ((Button) activity.findViewById(R.id.button1)).getText() + "] ["
                + ((Button) activity.findViewById(R.id.button2)).getText() + "] ["
                + ((Button) activity.findViewById(R.id.button3)).getText() + "]");
        System.out.println(((TextView) activity.findViewById(R.id.editText)).getText());
    }
}
