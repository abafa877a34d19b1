// Stand-in for the support library's AppCompatActivity, which no registry reached here serves:
// the plain framework Activity, which is all that MainActivity calls.
package android.support.v7.app;

import android.app.Activity;

/**
 * Asks for no AppCompat theme, unlike the real class, which throws without one.
 */
public class AppCompatActivity extends Activity {
}
