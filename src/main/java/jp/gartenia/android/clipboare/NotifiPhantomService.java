/*
 * Started service that enters the foreground on each start command and leaves it on destroy; it
 * offers no binder.
 */
package jp.gartenia.android.clipboare;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

/**
 * Holds the minimal foreground notification 999 while clip_notifi is off and LayerService2 does
 * not hold it. Stopping the service removes the notification.
 */
public class NotifiPhantomService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.clipnotifi);
        builder.setPriority(Notification.PRIORITY_MIN);
        builder.setWhen(0);
        // Same id 999 that LayerService2 takes when clip_notifi is off, as the tests check.
        startForeground(999, builder.build());
        // Not recreated if the system kills it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // true removes the notification together with the foreground state.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
