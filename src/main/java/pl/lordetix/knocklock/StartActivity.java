/*
 * Launcher that starts the settings service unless it already runs, then finishes without showing
 * anything.
 */
package pl.lordetix.knocklock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher: opens the settings over other apps and closes at once.
 */
public class StartActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps repeated launches from opening a second settings overlay.
        if (!ChatheadSettings.isRunning) {
            startService(new Intent(this, ChatheadSettings_.class));
        }
        finish();
    }
}
