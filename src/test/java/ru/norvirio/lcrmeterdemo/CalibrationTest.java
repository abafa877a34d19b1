/*
 * Runs the calibration entries of the button1 menu through AppDriver, with PhoneAudioPath's output
 * shadow standing in for the part on the leads. A test first sets the part, then picks a mode,
 * then waits for a measurement cycle to finish. SHORT, OPEN and SCALE must each leave their
 * residue or reference in the activity's calibr fields, and START must read through those
 * corrections. TEST must log to the screen, write the log file and return to MODE_INIT.
 */
package ru.norvirio.lcrmeterdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioRecord;
import android.widget.EditText;
import java.io.File;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneAudioPath.Output.class)
public class CalibrationTest extends AppDriver {
    /**
     * The part is set before the mode is picked, so the run that the pick starts already sees the
     * new part.
     */
    private void measureIn(int mode, PhoneAudioPath.Part part, double value) throws InterruptedException {
        PhoneAudioPath.setPart(part, value);
        pick(R.id.button1, mode);
        waitUntilReady();
    }

    private void waitUntilReady() throws InterruptedException {
        // readyZx must first drop and then rise again, or a readyZx still true from the previous
        // run would end the wait at once with stale values.
        waitFor(() -> !activity.readyZx, 10);
        waitFor(() -> activity.readyZx, 60);
        // The short sleep and extra idle let the last UI update, posted after readyZx turns true,
        // reach the text box before the test reads it.
        Thread.sleep(50);
        idle();
    }

    /** Picks SCALE with a 1 kOhm part connected and answers the dialog with `ohm`, or cancels it. */
    private void scale(String ohm, int button) {
        // SCALE always measures a 1 kΩ part here, so only the typed value changes what is stored.
        PhoneAudioPath.setPart(PhoneAudioPath.Part.RESISTOR, 1000.);
        pick(R.id.button1, activity.MODE_SCALE);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(ohm);
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void shortAndOpenStoreTheirResidue() throws Exception {
        measureIn(activity.MODE_START, PhoneAudioPath.Part.RESISTOR, 1000.);
        // Leads of 5 Ohm shorted, then 10 pF between the open leads
        measureIn(activity.MODE_SHORT, PhoneAudioPath.Part.RESISTOR, 5.);
        // A 5 Ω short must be stored as series resistance within 0.1 Ω, with no series inductance.
        assertEquals(5., activity.calibrRs, 0.1);
        assertEquals(0., activity.calibrLs, 1e-6);
        // The demo notice must still end the text after a calibration run.
        assertTrue(text().endsWith(activity.getString(R.string.demo_version)));
        measureIn(activity.MODE_OPEN, PhoneAudioPath.Part.CAPACITOR, 10e-12);
        // An open circuit with 10 pF across it must be stored as parallel capacitance, with no
        // parallel conductance.
        assertEquals(10e-12, activity.calibrCp, 1e-12);
        assertEquals(0., activity.calibrSp, 1e-7);
        assertTrue(text().endsWith(activity.getString(R.string.demo_version)));
        activity.audioRecorder.recordStop();
    }

    @Test
    public void scaleAsksForTheKnownResistorAndStoresItsReading() throws Exception {
        measureIn(activity.MODE_START, PhoneAudioPath.Part.RESISTOR, 1000.);
        PhoneAudioPath.setPart(PhoneAudioPath.Part.RESISTOR, 1000.);
        pick(R.id.button1, activity.MODE_SCALE);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.scale_calibration), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.enter_1k), shadowOf(dialog).getMessage().toString());
        // The dialog comes prefilled with "1000", the nominal value of the reference resistor.
        assertEquals("1000", ((EditText) shadowOf(dialog).getView()).getText().toString());
        ((EditText) shadowOf(dialog).getView()).setText("990");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The typed value is stored as soon as OK is clicked, before the next measurement
        // finishes.
        assertEquals(990., activity.calibrR0, 0.);
        waitUntilReady();
        Matcher shown = Pattern.compile("Z\\(1k\u2126\\)=([0-9.]+)").matcher(text());
        assertTrue(shown.find());
        // The 1 kΩ part's reading shows on screen as Z(1kΩ) and is stored in calibr1k, about 1000
        // Ω in both.
        assertEquals(1000., Double.parseDouble(shown.group(1)), 0.1);
        assertEquals(1000., activity.calibr1k.re(), 0.1);

        // Cancel, and OK with an empty field, must both leave the earlier 990 in place.
        scale("500", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(990., activity.calibrR0, 0.);
        scale("", DialogInterface.BUTTON_POSITIVE);
        assertEquals(990., activity.calibrR0, 0.);
        activity.audioRecorder.recordStop();
    }

    @Test
    public void startReadsThroughTheOpenShortLoadCorrection() throws Exception {
        measureIn(activity.MODE_START, PhoneAudioPath.Part.RESISTOR, 1000.);
        measureIn(activity.MODE_SHORT, PhoneAudioPath.Part.SHORT, 0.);
        measureIn(activity.MODE_OPEN, PhoneAudioPath.Part.OPEN, 0.);
        scale("1000", DialogInterface.BUTTON_POSITIVE);
        waitUntilReady();
        // With a true short, a true open and a 1 kΩ reference named 1000 Ω, a 2.2 kΩ part reads
        // 2200 Ω within 3 Ω.
        measureIn(activity.MODE_START, PhoneAudioPath.Part.RESISTOR, 2200.);
        assertEquals(2200., reading("R="), 3.);

        // Naming the same 1 kΩ reference 2000 Ω doubles every corrected reading: 2200 × 2000 /
        // 1000 = 4400, so the tolerance doubles to 6 Ω as well.
        scale("2000", DialogInterface.BUTTON_POSITIVE);
        waitUntilReady();
        measureIn(activity.MODE_START, PhoneAudioPath.Part.RESISTOR, 2200.);
        assertEquals(4400., reading("R="), 6.);
        activity.audioRecorder.recordStop();
    }

    @Test
    public void testLogsAndWritesTheLogFileThenStops() throws Exception {
        pick(R.id.button1, activity.MODE_TEST);
        // TEST ends by itself; the wait ends once the mode is back at MODE_INIT.
        waitFor(() -> activity.mode == activity.MODE_INIT, 60);
        assertTrue(text().contains("(TEST)"));
        // The screen shows the log at st=0, while the file written at the end holds st=8.
        assertTrue(text().contains("mod=7(7), st=0"));
        assertTrue(text().contains("Cal="));
        // The recorder's AudioRecord is read by reflection to check that TEST stopped recording.
        AudioRecord record = ReflectionHelpers.getField(activity.audioRecorder, "audioRecord");
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, record.getRecordingState());

        // The log file is named from phoneProperties() plus ".txt" and is written to the first
        // external files directory.
        String name = activity.phoneProperties() + ".txt";
        assertTrue(new File(activity.getExternalFilesDirs(null)[0], name).exists());
        String log = activity.mSDcard.readFile(activity, name, activity.iExternalStorage);
        assertTrue(log.startsWith(activity.HL) && log.contains(activity.phoneProperties() + activity.HL));
        assertTrue(log.contains("mod=7(7), st=8"));

        // Load lists files only once read permission is granted, so it is granted here before
        // checking that the log is listed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.findViewById(R.id.button3).performClick();
        assertTrue(Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).contains(name));
    }
}
