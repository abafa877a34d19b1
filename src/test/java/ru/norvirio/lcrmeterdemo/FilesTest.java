/*
 * Drives Save (button2) and Load (button3), which ask for storage permission first and then work
 * in the first external files directory. Save writes the text box to a named .txt file. Load lists
 * the .txt files in a multi-choice dialog whose buttons show, delete or report the ticked files.
 * Every result is checked through the dialogs, the toasts, the text box and the files on disk.
 */
package ru.norvirio.lcrmeterdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FilesTest extends AppDriver {
    private File folder() {
        // Save and Load both use the first entry of getExternalFilesDirs(null), so the tests look
        // there.
        return activity.getExternalFilesDirs(null)[0];
    }

    private void grant(String permission) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
    }

    /** Taps Load and ticks the files at `ticked`; returns the dialog. */
    private AlertDialog load(int... ticked) {
        activity.findViewById(R.id.button3).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Each index is clicked once, which ticks that row of the multi-choice list.
        for (int i : ticked) shadowOf(dialog).clickOnItem(i);
        return dialog;
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void saveAsksForPermissionThenWritesTheTextBox() {
        activity.findViewById(R.id.button2).performClick();
        // Without the permission, Save only requests WRITE_EXTERNAL_STORAGE and opens no dialog.
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.button2).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.writing_a_file), shadowOf(dialog).getTitle().toString());
        assertEquals("External storage memory: " + folder(), shadowOf(dialog).getMessage().toString());
        String name = ((EditText) shadowOf(dialog).getView()).getText().toString();
        // The suggested name is four digits, then two, then two, then four, joined by dashes.
        assertTrue(name, name.matches("\\d{4}-\\d\\d-\\d\\d-\\d{4}"));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(folder(), name + ".txt").exists());
        // The toast after saving uses the same string as the dialog title.
        assertEquals(activity.getString(R.string.writing_a_file), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadListsTheSavedFilesSortedAndShowsTheTickedOnes() throws Exception {
        activity.mSDcard.writeFile(activity, "b.txt", activity.iExternalStorage, "text B");
        activity.mSDcard.writeFile(activity, "a.txt", activity.iExternalStorage, "text A");
        // A non-.txt file stays out of the list; a.txt comes before b.txt even though it was
        // written second, so the list is sorted.
        new File(folder(), "c.dat").createNewFile();
        activity.findViewById(R.id.button3).performClick();
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        AlertDialog dialog = load();
        assertArrayEquals(new CharSequence[] {"a.txt", "b.txt"}, shadowOf(dialog).getItems());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // OK with nothing ticked puts the app's default text into the text box.
        assertEquals(activity.getString(R.string.txt), text());

        press(load(0, 1), DialogInterface.BUTTON_POSITIVE);
        // The ticked files are appended in list order with no separator, replacing what the box
        // held before.
        assertEquals("text Atext B", text());
    }

    @Test
    public void deleteRemovesTheTickedFiles() {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.mSDcard.writeFile(activity, "a.txt", activity.iExternalStorage, "text A");
        activity.mSDcard.writeFile(activity, "b.txt", activity.iExternalStorage, "text B");
        // The neutral button deletes the ticked files, here only a.txt.
        press(load(0), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(activity.getString(R.string.deleting_a_file), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new CharSequence[] {"b.txt"}, shadowOf(load()).getItems());
    }

    @Test
    public void filesThatCannotBeReadOrWrittenReportTheError() throws Exception {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        folder().mkdirs();
        new File(folder(), "empty.txt").createNewFile();
        press(load(0), DialogInterface.BUTTON_POSITIVE);
        // An empty .txt file fails to read, and the toast shows the exception's class name.
        assertEquals("java.io.EOFException", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.button2).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("no/such/folder");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("java.io.FileNotFoundException"));
        assertEquals("STOP", activity.button1.getText().toString());
    }
}
