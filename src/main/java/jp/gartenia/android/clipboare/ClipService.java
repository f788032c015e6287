/*
 * Local bound service: its binder returns the instance itself, so a bound client calls
 * onAppLaunched directly, and that call asks the service to stop.
 */
package jp.gartenia.android.clipboare;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Service that MainActivity binds only when it already runs, to tell it of a launch.
 */
public class ClipService extends Service {

    private final IBinder binder = new ClipBinder();

    public class ClipBinder extends Binder {
        ClipService getService() {
            return ClipService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * The launch starts the board, which takes over, so this service stops.
     */
    public void onAppLaunched() {
        stopSelf();
    }
}
