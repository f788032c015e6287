/*
 * Reads the current primary clip once per start command, hands its text to whichever activity
 * handles web searches, and stops itself on every path.
 */
package jp.gartenia.android.clipboare;

import android.app.SearchManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by LayerService2 after a new clip: starts a web search for the clip's text and stops.
 */
public class QuickSearchService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = clipboardManager.getPrimaryClip();
            // No clip means no search; the service still stops below.
            if (clipData != null) {
                Intent search = new Intent(Intent.ACTION_WEB_SEARCH);
                // Only the first item's text is used; an item without text fails here and lands in
                // the catch, so nothing is searched.
                search.putExtra(SearchManager.QUERY, clipData.getItemAt(0).getText().toString());
                // Needed to start an activity from a service, which has no task of its own.
                search.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(search);
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
