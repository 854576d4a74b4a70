package tv.helper.hyper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

/**
 * GetIdActivity:
 * - Ensures the IdServerService is running and launches it if needed.
 * - Closes immediately to avoid any visible UI.
 */
public class GetIdActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Ensure service attempts to start (it may already be running).
        ContextCompat.startForegroundService(this, new Intent(this, IdServerService.class));
        // Close immediately; no UI is displayed.
        finish();
    }
}
