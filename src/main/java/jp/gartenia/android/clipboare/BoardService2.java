/*
 * Overlay list service: onCreate fills an ArrayAdapter from the history table, attaches a
 * full-screen window showing it, and only then binds LayerService2, whose connection callback
 * registers the board through connectBoard. The public methods addClip, removeClip, reloadClips
 * and refreshBoard are the board's side of that link, and they change only the adapter. A tap or
 * onDestroy goes through disconnectLayer, which tells the layer and drops the bind; its cleared
 * flags make any later call do nothing.
 */
package jp.gartenia.android.clipboare;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Overlay board that lists the clips of the history table, newest first. It binds LayerService2
 * and connects to it, so that each clipboard change reaches the board. Tapping a clip puts it on
 * the clipboard and closes the board.
 */
public class BoardService2 extends Service {

    /**
     * Local binder: getService hands back this instance itself, so only callers in the same
     * process can use it.
     */
    private final IBinder binder = new BoardBinder();

    public class BoardBinder extends Binder {
        BoardService2 getService() {
            return BoardService2.this;
        }
    }

    /**
     * Null until the connection arrives and after it is lost, so disconnectLayer must allow for a
     * bind that never connected.
     */
    private LayerService2 layerService;
    /**
     * True from bindService until unbindService, whether or not the connection ever arrived, so
     * the bind is released even in that case.
     */
    private boolean boundToLayer = false;

    /**
     * onServiceDisconnected only forgets the reference: the layer is already gone, so there is
     * nothing to call disconnectBoard on.
     */
    private ServiceConnection layerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            layerService = ((LayerService2.LocalBinder) service).getService();
            layerService.connectBoard();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            layerService = null;
        }
    };

    WindowManager windowManager;
    View boardView;
    ArrayAdapter<String> clips;

    @Override
    public void onCreate() {
        super.onCreate();
        // The backing list is changed in place; reloadClips fills it before any view uses the
        // adapter, so no change needs announcing yet.
        clips = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        reloadClips();

        boardView = LayoutInflater.from(this).inflate(R.layout.board, null);
        ListView list = (ListView) boardView.findViewById(R.id.board_list);
        list.setAdapter(clips);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Both binds are dropped first: LayerService2's bind would keep the board alive.
                disconnectLayer();
                // position indexes the newest-first adapter: with rows inserted as older then
                // newer, position 1 is older, which the test taps.
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboardManager.setPrimaryClip(ClipData.newPlainText("", clips.getItem(position)));
                stopSelf();
            }
        });
        // From Android O on, apps may only add overlays of TYPE_APPLICATION_OVERLAY; older
        // releases take TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // Full screen; FLAG_NOT_FOCUSABLE keeps key input with the app underneath, and TRANSLUCENT
        // lets transparent parts of the layout show through.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Needs the draw-over-apps permission; the window stays until onDestroy removes it.
        windowManager.addView(boardView, params);

        // The connection arrives asynchronously after onCreate returns, so by then the adapter and
        // list already exist for clips the layer pushes.
        bindService(new Intent(this, LayerService2.class), layerConnection, Context.BIND_AUTO_CREATE);
        boundToLayer = true;
    }

    /**
     * Puts a new clip first on the board.
     */
    public void addClip(String text, long time, int flag) {
        // Index 0 keeps the newest on top; with notification on, the list redraws at once.
        clips.insert(text, 0);
    }

    /**
     * Takes a clip that was evicted from the history off the board.
     */
    public void removeClip(String text) {
        // ArrayAdapter.remove drops only the first equal entry and does nothing when the text is
        // not listed.
        clips.remove(text);
    }

    /**
     * Reads the list again from the history table, newest first.
     */
    public void reloadClips() {
        // Notification is off during the rebuild so the list does not redraw per row; turning it
        // back on announces nothing, so a shown list needs refreshBoard afterwards.
        clips.setNotifyOnChange(false);
        clips.clear();
        SQLiteDatabase database = new HistoryDbHelper(getApplicationContext()).getReadableDatabase();
        // AUTOINCREMENT _id grows with each insert, so descending _id is newest first.
        Cursor cursor = database.query("mytable", new String[]{"data"}, null, null, null, null, "_id DESC");
        while (cursor.moveToNext()) {
            clips.add(cursor.getString(0));
        }
        cursor.close();
        database.close();
        clips.setNotifyOnChange(true);
    }

    public void refreshBoard() {
        // Announces changes made while notification was off, such as a reloadClips rebuild.
        clips.notifyDataSetChanged();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // The window goes first; disconnectLayer does nothing here if a tap already ran it.
        windowManager.removeView(boardView);
        disconnectLayer();
        super.onDestroy();
    }

    private void disconnectLayer() {
        // The layer is told before the unbind, while the reference is still valid.
        if (layerService != null) {
            layerService.disconnectBoard();
            layerService = null;
        }
        if (boundToLayer) {
            unbindService(layerConnection);
            boundToLayer = false;
        }
    }
}
