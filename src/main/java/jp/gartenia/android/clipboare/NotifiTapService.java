/*
 * One-shot started service: each start command starts BoardService2 and then stops itself, so it
 * never stays running.
 */
package jp.gartenia.android.clipboare;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by a tap on the clip notification (333): opens the board and stops.
 */
public class NotifiTapService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startService(new Intent(getApplicationContext(), BoardService2.class));
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
