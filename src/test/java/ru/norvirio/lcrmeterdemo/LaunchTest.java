/*
 * Launches MainActivity through create, start and resume without granting any permission. It then
 * checks the start screen: the title text, the three button labels, the default text box content
 * and the schematic drawable.
 */
package ru.norvirio.lcrmeterdemo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchShowsTheStartScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(activity.getString(R.string.app_name_demo),
                ((TextView) activity.findViewById(R.id.textView)).getText().toString());
        assertEquals("STOP", ((Button) activity.findViewById(R.id.button1)).getText().toString());
        assertEquals("Save", ((Button) activity.findViewById(R.id.button2)).getText().toString());
        assertEquals("Load", ((Button) activity.findViewById(R.id.button3)).getText().toString());
        assertEquals(activity.getString(R.string.txt),
                ((TextView) activity.findViewById(R.id.editText)).getText().toString());
        // The image is identified by the resource id it was created from, since drawables
        // themselves cannot be compared.
        assertEquals(R.drawable.lcr_sch, shadowOf(((ImageView) activity.findViewById(R.id.imageView))
                .getDrawable()).getCreatedFromResId());
    }
}
