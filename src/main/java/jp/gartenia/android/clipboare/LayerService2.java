/*
 * Watches the clipboard from a started service, stores each new non-empty text clip in a history
 * database and passes the change on to BoardService2 when it is bound. On each clipboard change
 * the listener clears the pending flags and starts a ClipCheckTask. Its background half reads the
 * clip, updates the foreground notification, may start QuickSearchService, looks for the text in
 * both databases, frees one unmarked row when the history is full, inserts the clip and records
 * the outcome in pending fields. Its main-thread half then replays those fields on the board.
 * onStartCommand creates the database helpers and registers the listener, so it must run before
 * any check, and the board link exists only after connectBoard.
 */
package jp.gartenia.android.clipboare;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

public class LayerService2 extends Service {

    /**
     * Set only by the connection callback and cleared on disconnect, so it stays null between
     * bindBoardService and the connection; dispatchToBoard checks it before every call.
     */
    private BoardService2 boardService;
    /**
     * True from the moment the bind is requested, not when the connection arrives, so pending
     * flags can be set while boardService is still null, and that dispatch then sends nothing.
     */
    private boolean boundToBoard = false;

    /**
     * The binder is cast to BoardService2.BoardBinder; if the cast or getService fails, the
     * exception is caught and boardService stays null.
     */
    private ServiceConnection boardConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                boardService = ((BoardService2.BoardBinder) service).getService();
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            boardService = null;
        }
    };

    ClipboardManager clipboardManager;
    HistoryDbHelper historyDb;
    DatabaseHelper searchDb;
    /**
     * Row count of the history table, read before the new clip is inserted; eviction runs only
     * when it equals exactly 100.
     */
    long historyCount =0;
    boolean foundInSearchDb = false;
    boolean foundInHistory = false;
    /**
     * One static handle that is reassigned for every step; each step opens a database, uses it and
     * closes it before the next step opens another.
     */
    static SQLiteDatabase database;
    /**
     * Text of the last clip handled. It is null until the first clip and is updated even when the
     * text is found in a database and not stored, so copying the same text twice in a row does
     * nothing the second time.
     */
    String lastClip = null;
    private SharedPreferences prefs = null;

    /**
     * Data of the row freed by the last eviction; dispatchToBoard reads it on the main thread to
     * remove the same text from the board.
     */
    String oldestClip = null;
    /**
     * Taken from the start intent; if reading it throws, for example on a null intent, the field
     * keeps its previous value.
     */
    boolean clipNotifOffFlag = false;
    /**
     * Time of the last dispatch accepted by dispatchToBoard, used for its own 200 ms window.
     */
    long lastDispatchTime = 0;

    /**
     * Scans every running service and compares class names; the loop does not stop at a match, and
     * any exception yields false.
     */
    private boolean isBoardServiceRunning(){
        boolean flag = false;
        try {
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (("jp.gartenia.android.clipboare.BoardService2").equals(service.service.getClassName())) {
                    flag = true;
                }
            }
        }
        catch(Exception e){
            e.getStackTrace();
        }
        return flag;
    }

    /**
     * Same scan as isBoardServiceRunning, for ClipService.
     */
    private boolean isClipServiceRunning(){
        boolean flag = false;
        try {
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (("jp.gartenia.android.clipboare.ClipService").equals(service.service.getClassName())) {
                    flag = true;
                }
            }
        }
        catch(Exception e){
            e.getStackTrace();
        }
        return flag;
    }

    /**
     * Same scan, for QuickSearchService; used so the service is not started a second time.
     */
    private boolean isQuickSearchRunning(){
        boolean flag = false;
        try {
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (("jp.gartenia.android.clipboare.QuickSearchService").equals(service.service.getClassName())) {
                    flag = true;
                }
            }
        }
        catch(Exception e){
            e.getStackTrace();
        }
        return flag;
    }

    /**
     * Results of one check, written on the background thread and read in onPostExecute. The first
     * set of flags is used when lastClip was null, the set ending in 2 for later clips; the
     * listener resets all six before each task.
     */
    String pendingClip = null;
    long pendingClipTime = 0;
    boolean pendingDeleteOldest = false;
    boolean pendingAddClip = false;
    boolean pendingSkipClip = false;
    boolean pendingDeleteOldest2 = false;
    boolean pendingAddClip2 = false;
    boolean pendingSkipClip2 = false;

    /**
     * Raw AsyncTask: doInBackground runs checkClipboard off the main thread and onPostExecute
     * hands its result to dispatchToBoard on the main thread.
     */
    public class ClipCheckTask extends AsyncTask {
        private LayerService2 service;

        public ClipCheckTask(LayerService2 service) {
            this.service = service;
        }

        protected String checkClipboard(String... values) {
            try {
                // Fetched again on each check and stored in the shared clipboardManager field.
                clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = clipboardManager.getPrimaryClip();

                if (clipData != null) {
                    // Only the first item of the clip is examined.
                    ClipData.Item clipItem = clipData.getItemAt(0);
                    if (clipItem != null) {
                        // A non-text item makes getText return null, so this call throws and the
                        // outer catch ends the check with nothing stored and no flag set.
                        if (clipItem.getText().toString() != null) {
                            if (!clipItem.getText().toString().equals("")) {
                                // Ignore change events that follow within 200 ms
                                if (System.currentTimeMillis() - lastCaptureTime > 200) {
                                    // The timestamp moves only when an event is accepted. Example:
                                    // events at 0, 150 and 250 ms; 0 is taken, 150 is dropped (150
                                    // is not above 200), 250 is taken (250 - 0 = 250).
                                    lastCaptureTime = System.currentTimeMillis();

                                    // With clip_notifi on, which is the default, the notification
                                    // text becomes the new clip.
                                    if (prefs.getBoolean("clip_notifi", true)) {
                                        clipText = clipItem.getText().toString();
                                        startTapForeground();
                                    }
                                    // quick_search defaults to false here. QuickSearchService is
                                    // started only when BoardService2 or ClipService is running,
                                    // or hyoujityuu equals 7, and it is not already running.
                                    if (prefs.getBoolean("quick_search", false)) {
                                        if (isBoardServiceRunning() || isClipServiceRunning() || prefs.getInt("hyoujityuu", 0) == 7) {
                                            try {
                                                if (!isQuickSearchRunning()) {
                                                    startService(new Intent(getApplicationContext(), QuickSearchService.class));
                                                }
                                            } catch (Exception e) {
                                                e.getStackTrace();
                                            }
                                        }
                                    }
                                    // Reads every history row, newest first, and compares each
                                    // data value with the clip text exactly; the loop keeps going
                                    // after a match.
                                    foundInHistory = false;
                                    database = historyDb.getReadableDatabase();
                                    // Counted before this clip is inserted, so it decides whether
                                    // a row must be freed first.
                                    historyCount = DatabaseUtils.queryNumEntries(database, "mytable");
                                    Cursor hcursor = database.query("mytable", new String[]{"_id", "data", "data2", "data3"}, null, null, null, null, "_id DESC");
                                    if (hcursor.moveToFirst()) {
                                        for (int r = 0; r < hcursor.getCount(); r++) {
                                            String hdata = hcursor.getString(hcursor.getColumnIndex("data"));
                                            if (hdata.equals(clipItem.getText().toString())) {
                                                foundInHistory = true;
                                            }
                                            hcursor.moveToNext();
                                        }
                                    }
                                    hcursor.close();
                                    database.close();
                                    // The search database also has a table named mytable; a clip
                                    // whose text is already there is not added to the history
                                    // either.
                                    foundInSearchDb = false;
                                    database = searchDb.getReadableDatabase();
                                    Cursor scursor = database.query("mytable", new String[]{"_id", "data", "data2"}, null, null, null, null, "_id DESC");
                                    if (scursor.moveToFirst()) {
                                        for (int r = 0; r < scursor.getCount(); r++) {
                                            if (scursor.getString(scursor.getColumnIndex("data")).equals(clipItem.getText().toString())) {
                                                foundInSearchDb = true;
                                            }
                                            scursor.moveToNext();
                                        }
                                    }
                                    scursor.close();
                                    database.close();

                                    // Both branches do the same database work and differ only in
                                    // which set of pending flags they raise.
                                    if (lastClip == null) {
                                        lastClip = clipItem.getText().toString();

                                        // The clip is stored only when its text is in neither
                                        // database; otherwise the board is only asked to reload.
                                        if (!foundInHistory && !foundInSearchDb) {
                                            // The history holds at most 100 rows unless all are
                                            // marked, and at exactly 100 one row is freed first.
                                            // A count above 100 triggers nothing here.
                                            if (historyCount == 100) {
                                                database = historyDb.getWritableDatabase();
                                                Cursor cursor = database.query("mytable", new String[]{"_id", "data", "data2", "data3"}, null, null, null, null, "_id DESC");
                                                // Rows are sorted by _id descending, so the last row
                                                // has the lowest _id and is the oldest.
                                                // moveToPrevious walks toward newer rows and stops
                                                // at the first whose data3 is 0. Rows with any other
                                                // data3 are kept. With every row marked nothing is
                                                // freed and the clip is still stored.
                                                oldestClip = null;
                                                if (cursor.moveToLast()) {
                                                    for (int i = 0; i < cursor.getCount(); i++) {
                                                        String data = cursor.getString(cursor.getColumnIndex("data"));
                                                        int bookmarked = cursor.getInt(cursor.getColumnIndex("data3"));
                                                        if (bookmarked == 0) {
                                                            oldestClip = data;
                                                            if (boundToBoard) {
                                                                pendingDeleteOldest = true;
                                                            }
                                                            break;
                                                        }
                                                        cursor.moveToPrevious();
                                                    }
                                                }
                                                cursor.close();
                                                // Deletes by text, not by _id, so every row with the
                                                // same data is removed. Single quotes are doubled
                                                // for the SQL literal: it's becomes 'it''s'.
                                                if (oldestClip != null) {
                                                    String sql = "delete from mytable where(data='" + oldestClip.replaceAll("'", "''") + "');";
                                                    database.execSQL(sql);
                                                }
                                                database.close();
                                            }
                                            // The new row gets the current time in data2 and 0 in
                                            // data3, so it can itself be freed by a later
                                            // eviction.
                                            database = historyDb.getWritableDatabase();
                                            ContentValues cv = new ContentValues();
                                            cv.put("data", clipItem.getText().toString());
                                            cv.put("data2", System.currentTimeMillis());
                                            cv.put("data3", 0);
                                            database.insert("mytable", null, cv);
                                            database.close();

                                            // Board work is queued only after a bind was
                                            // requested; the stored time is taken again here, a
                                            // few milliseconds after data2.
                                            if (boundToBoard) {
                                                pendingClip = clipItem.getText().toString();
                                                pendingClipTime = System.currentTimeMillis();
                                                pendingAddClip = true;
                                            }

                                        } else {
                                            // Nothing was written, but the board still reloads and
                                            // redraws.
                                            if (boundToBoard) {
                                                pendingSkipClip = true;
                                            }
                                        }

                                    } else if (!lastClip.equals(clipItem.getText().toString())) {
                                        lastClip = clipItem.getText().toString();

                                        if (!foundInHistory && !foundInSearchDb) {
                                            // Same eviction as the first-clip branch; it raises
                                            // pendingDeleteOldest2 instead.
                                            if (historyCount == 100) {
                                                database = historyDb.getWritableDatabase();
                                                Cursor cursor = database.query("mytable", new String[]{"_id", "data", "data2", "data3"}, null, null, null, null, "_id DESC");
                                                oldestClip = null;
                                                if (cursor.moveToLast()) {
                                                    for (int i = 0; i < cursor.getCount(); i++) {
                                                        String data = cursor.getString(cursor.getColumnIndex("data"));
                                                        int bookmarked = cursor.getInt(cursor.getColumnIndex("data3"));
                                                        if (bookmarked == 0) {
                                                            oldestClip = data;
                                                            if (boundToBoard) {
                                                                pendingDeleteOldest2 = true;
                                                            }
                                                            break;
                                                        }
                                                        cursor.moveToPrevious();
                                                    }
                                                }
                                                cursor.close();
                                                if (oldestClip != null) {
                                                    String sql = "delete from mytable where(data='" + oldestClip.replaceAll("'", "''") + "');";
                                                    database.execSQL(sql);
                                                }
                                                database.close();
                                            }
                                            database = historyDb.getWritableDatabase();
                                            ContentValues cv = new ContentValues();
                                            cv.put("data", clipItem.getText().toString());
                                            cv.put("data2", System.currentTimeMillis());
                                            cv.put("data3", 0);
                                            database.insert("mytable", null, cv);
                                            database.close();

                                            if (boundToBoard) {
                                                pendingClip = clipItem.getText().toString();
                                                pendingClipTime = System.currentTimeMillis();
                                                pendingAddClip2 = true;
                                            }

                                        } else {
                                            if (boundToBoard) {
                                                pendingSkipClip2 = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
            // Always the empty string; dispatchToBoard ignores its argument.
            return "";
        }

        /**
         * Runs on the main thread. Its own 200 ms window drops a dispatch that comes too soon
         * after the previous one, and that task's flags are then not applied. The order is fixed:
         * remove the evicted clip, add the new one, then reload. Nothing is sent while the board's
         * connection has not come in yet.
         */
        protected void dispatchToBoard(String result) {
            if (boardService != null && System.currentTimeMillis() - lastDispatchTime > 200) {
                lastDispatchTime = System.currentTimeMillis();
                // Only one of the two flag sets can be raised in a task, since checkClipboard
                // takes one branch on lastClip; both sets lead to the same board calls.
                if (pendingDeleteOldest) {
                    boardService.removeClip(oldestClip);
                }
                if (pendingAddClip) {
                    // The third argument 0 matches the data3 value written to the new history row.
                    boardService.addClip(pendingClip, pendingClipTime, 0);
                }
                if (pendingSkipClip) {
                    boardService.reloadClips();
                    boardService.refreshBoard();
                }
                if (pendingDeleteOldest2) {
                    boardService.removeClip(oldestClip);
                }
                if (pendingAddClip2) {
                    boardService.addClip(pendingClip, pendingClipTime, 0);
                }
                if (pendingSkipClip2) {
                    boardService.reloadClips();
                    boardService.refreshBoard();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute is given a String[], so the cast holds; checkClipboard ignores the values.
            return checkClipboard((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            dispatchToBoard((String) result);
        }

        @Override
        protected void onPreExecute() {}
    }

    String clipText = null;
    Intent minimalNotifIntent;
    PendingIntent minimalNotifPendingIntent;
    NotificationCompat.Builder minimalNotifBuilder;

    Intent tapNotifIntent;
    PendingIntent tapNotifPendingIntent;
    NotificationCompat.Builder tapNotifBuilder;

    /**
     * Shows a minimal-priority notification with only an icon under id 999, then stops
     * NotifiPhantomService; switchToPhantomNotification does the reverse.
     */
    public void startMinimalForeground() {
        try {
            minimalNotifBuilder = null;
            minimalNotifIntent = null;
            minimalNotifPendingIntent = null;
        } catch (Exception e) {
            e.getStackTrace();
        }
        minimalNotifBuilder = new NotificationCompat.Builder(this);
        minimalNotifBuilder.setSmallIcon(R.drawable.clipnotifi);
        minimalNotifBuilder.setPriority(Notification.PRIORITY_MIN);
        minimalNotifBuilder.setWhen(0);
        startForeground(999, minimalNotifBuilder.build());
        try {
            stopService(new Intent(this.getApplicationContext(), NotifiPhantomService.class));
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Shows the clip text, or the te113 string when clipText is null, under id 333; tapping starts
     * NotifiTapService through a PendingIntent with request code 0.
     */
    public void startTapForeground() {

        try {
            tapNotifBuilder = null;
            tapNotifIntent = null;
            tapNotifPendingIntent = null;
        } catch (Exception e) {
            e.getStackTrace();
        }
        tapNotifBuilder = new NotificationCompat.Builder(this);

        tapNotifBuilder.setContentTitle(this.getString(R.string.app_name));
        tapNotifBuilder.setSmallIcon(R.drawable.clipnotifi);
        tapNotifBuilder.setWhen(0);
        tapNotifBuilder.setOngoing(true);
        tapNotifBuilder.setAutoCancel(false);
        tapNotifBuilder.setPriority(Notification.PRIORITY_MIN);
        tapNotifBuilder.setContentText(clipText);

        // The content text set just above is replaced here, so the final text is clipText or
        // te113.
        if (clipText != null) {
            tapNotifBuilder.setContentText(clipText);
        }
        if (clipText == null) {
            tapNotifBuilder.setContentText(this.getString(R.string.te113));
        }
        tapNotifIntent = new Intent(getApplicationContext(), NotifiTapService.class);
        tapNotifPendingIntent = PendingIntent.getService(getApplicationContext(), 0, tapNotifIntent, 0);
        tapNotifBuilder.setContentIntent(tapNotifPendingIntent);
        startForeground(333, tapNotifBuilder.build());
    }

    /**
     * Reads the clipboard itself instead of waiting for a change event and then builds the same
     * notification as startTapForeground; onStartCommand uses it to show the current clip at
     * start.
     */
    public void refreshClipNotification () {
        // Cleared first so an empty, non-text or unreadable clipboard shows te113 instead of a
        // stale clip.
        clipText = null;
        try {
            clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = clipboardManager.getPrimaryClip();

            if (clipData != null) {
                ClipData.Item clipItem = clipData.getItemAt(0);
                if (clipItem != null) {
                    if (clipItem.getText().toString() != null) {
                        if (!clipItem.getText().toString().equals("")) {
                            clipText = clipItem.getText().toString();
                        }
                    }
                }
            }
        }
        catch(Exception e){
            e.getStackTrace();
        }

        try {
            tapNotifBuilder = null;
            tapNotifIntent = null;
            tapNotifPendingIntent = null;
        } catch (Exception e) {
            e.getStackTrace();
        }

        tapNotifBuilder = new NotificationCompat.Builder(this);

        tapNotifBuilder.setContentTitle(this.getString(R.string.app_name));
        tapNotifBuilder.setSmallIcon(R.drawable.clipnotifi);
        tapNotifBuilder.setWhen(0);
        tapNotifBuilder.setOngoing(true);
        tapNotifBuilder.setAutoCancel(false);
        tapNotifBuilder.setPriority(Notification.PRIORITY_MIN);
        tapNotifBuilder.setContentText(clipText);

        if (clipText != null) {
            tapNotifBuilder.setContentText(clipText);
        }
        if (clipText == null) {
            tapNotifBuilder.setContentText(this.getString(R.string.te113));
        }
        tapNotifIntent = new Intent(getApplicationContext(), NotifiTapService.class);
        tapNotifPendingIntent = PendingIntent.getService(getApplicationContext(), 0, tapNotifIntent, 0);
        tapNotifBuilder.setContentIntent(tapNotifPendingIntent);
        startForeground(333, tapNotifBuilder.build());
    }

    /**
     * Removes the foreground notification and hands over to NotifiPhantomService. This is the
     * counterpart of startMinimalForeground.
     */
    public void switchToPhantomNotification() {
        // The argument true also removes the notification itself.
        stopForeground(true);
        try {
            startService(new Intent(this.getApplicationContext(), NotifiPhantomService.class));
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * BIND_AUTO_CREATE creates BoardService2 if it is not running; the connection arrives later
     * through boardConnection.
     */
    void bindBoardService() {
        bindService(new Intent(this, BoardService2.class),
                boardConnection,
                Context.BIND_AUTO_CREATE);
        boundToBoard = true;
    }

    void unbindBoardService() {
        // The guard keeps unbindService from being called without a bind, which Android rejects
        // with an exception.
        if (boundToBoard) {
            unbindService(boardConnection);
            boundToBoard = false;
        }
    }

    public void connectBoard() {
        bindBoardService();
    }

    public void disconnectBoard() {
        unbindBoardService();
    }

    /**
     * Each clipboard change clears the pending flags and starts a new ClipCheckTask. The task does
     * the reading, so the callback returns at once. A later start replaces the earlier listener.
     */
    public void registerClipListener() {
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Removing the previous listener first keeps repeated onStartCommand calls from stacking
        // listeners, each of which would start its own task per change.
        clipboardManager.removePrimaryClipChangedListener(clipListener);
        clipboardManager.addPrimaryClipChangedListener(clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
            @Override
            public void onPrimaryClipChanged() {
                try {
                    pendingDeleteOldest = false;
                    pendingAddClip = false;
                    pendingSkipClip = false;
                    pendingDeleteOldest2 = false;
                    pendingAddClip2 = false;
                    pendingSkipClip2 = false;
                    // The "Test" value is passed through but never read.
                    new ClipCheckTask(LayerService2.this).execute(new String[]{"Test"});
                }
                catch(Exception e){
                    e.getStackTrace();
                }
            }
        });
    }

    ClipboardManager.OnPrimaryClipChangedListener clipListener;
    /**
     * Time of the last accepted clipboard event, used by the 200 ms window in checkClipboard.
     */
    long lastCaptureTime = 0;

    private final IBinder binder = new LocalBinder();

    /**
     * getService returns this running instance to local callers that bind.
     */
    public class LocalBinder extends Binder {
        LayerService2 getService() {
            return LayerService2.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // MODE_MULTI_PROCESS makes Android reload the file when it is opened, so values written by
        // other processes are seen.
        prefs = getSharedPreferences("swipe", MODE_MULTI_PROCESS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Reloaded on every start so settings changed elsewhere take effect.
        prefs = getSharedPreferences("swipe", MODE_MULTI_PROCESS);

        try {
            clipNotifOffFlag = intent.getBooleanExtra("clip_notifi_off_kirikae", false);
        }
        catch(Exception e){
            e.getStackTrace();
        }

        // Three cases: the extra set drops to the phantom notification; the extra unset with
        // clip_notifi off shows the minimal notification; clip_notifi on shows the clip. With the
        // extra set and clip_notifi on, stopForeground runs and refreshClipNotification then makes
        // the service foreground again.
        if (clipNotifOffFlag) {
            switchToPhantomNotification();
        }
        if (!clipNotifOffFlag) {
            if (!prefs.getBoolean("clip_notifi", true)) {
                startMinimalForeground();
            }
        }
        if (prefs.getBoolean("clip_notifi", true)) {
            refreshClipNotification();
        }
        // Recreated on every start command and needed before registerClipListener, since
        // ClipCheckTask uses both helpers.
        historyDb = new HistoryDbHelper(getApplicationContext());
        searchDb = new DatabaseHelper(getApplicationContext());
        try {
            SharedPreferences.Editor editor = prefs.edit();
            // Both keys are reset to false on every start.
            editor.putBoolean("muki_kirikaetyuu", false);
            editor.putBoolean("muki_kirikaetyuu2", false);
            editor.apply();
        } catch (Exception e) {
            e.getStackTrace();
        }
        registerClipListener();
        // After being killed the service is not restarted until something starts it again.
        return START_NOT_STICKY;
    }



    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind for later binds.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {}

    @Override
    public void onDestroy() {
        // clipListener is null when onStartCommand never ran, and then nothing is removed.
        if (clipListener != null) {
            clipboardManager.removePrimaryClipChangedListener(clipListener);
        }
        // Releases the board bind only if one was requested.
        unbindBoardService();
        super.onDestroy();
    }
}
