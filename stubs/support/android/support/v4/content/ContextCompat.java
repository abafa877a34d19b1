// Stand-in for the support library's ContextCompat, which no registry reached here serves: the
// members that the app calls, handed on to the framework's Context.
package android.support.v4.content;

import android.content.Context;
import java.io.File;

public class ContextCompat {
    /**
     * No null check here, unlike the support library, which throws IllegalArgumentException for a
     * null permission.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static File[] getExternalFilesDirs(Context context, String type) {
        return context.getExternalFilesDirs(type);
    }
}
