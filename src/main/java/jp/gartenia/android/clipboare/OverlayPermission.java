/*
 * Activity with no screen of its own: onCreate launches the overlay-permission settings page and
 * finishes at once.
 */
package jp.gartenia.android.clipboare;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Opened by MainActivity without the draw-over-apps permission: sends the user to the system's
 * setting for this app and finishes.
 */
public class OverlayPermission extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The package: URI opens this app's own entry rather than the list of all apps.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName()));
        startActivity(intent);
        finish();
    }
}
