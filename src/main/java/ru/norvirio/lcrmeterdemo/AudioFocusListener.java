/*
 * Keeps the most recent audio focus change code delivered by the system in a public field for
 * other code to poll, and logs each change.
 */
package ru.norvirio.lcrmeterdemo;

import android.media.AudioManager;
import android.util.Log;

class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public int focusChange;
    private static final String LOG_TAG = "myLogs";

    @Override
    public void onAudioFocusChange(int focusChange) {
        this.focusChange = focusChange;
        Log.d(LOG_TAG, "onAudioFocusChange: " + focusChange);
    }
}
