/*
 * Runs once at launch and shows no screen: it checks overlay permission, writes default
 * preferences that are missing, starts the background services that are not running, asks a
 * running ClipService for onAppLaunched through a short bind, and finishes. Without overlay
 * permission on API 23 and above it opens OverlayPermission and finishes before any of this.
 */
package jp.gartenia.android.clipboare;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;

import java.io.File;

public class MainActivity extends Activity {

    private ClipService clipService;
    private boolean clipServiceBound = false;

    /**
     * The bind exists only to call onAppLaunched; the callback unbinds right after, whether or not
     * that call succeeded.
     */
    private ServiceConnection clipConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                clipService = ((ClipService.ClipBinder) service).getService();
                clipService.onAppLaunched();
            }
            catch(Exception e){
                e.getStackTrace();
            }
            try {
                // clipServiceBound is already true here, because bindClipService sets it at
                // request time.
                unbindClipService();
            }
            catch(Exception e){
                e.getStackTrace();
            }
        }
        public void onServiceDisconnected(ComponentName name) {
            clipService = null;
        }
    };

    private SharedPreferences prefs = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        checkOverlayPermission();

        // When permission is missing, checkOverlayPermission has already called finish and nothing
        // below runs.
        if (hasOverlayPermission) {
        prefs = getSharedPreferences("swipe", MODE_MULTI_PROCESS);
        final SharedPreferences.Editor editor = prefs.edit();

            // Each default is written only when its key is absent, so user choices survive; all of
            // them go through one editor applied once below.
            if (!prefs.contains("board_tab")) {
                editor.putInt("board_tab", 1);
            }
            if (!prefs.contains("listview_iti")) {
                editor.putInt("listview_iti", 0);
            }
            if (!prefs.contains("memo_listview_iti")) {
                editor.putInt("memo_listview_iti", 0);
            }
            if (!prefs.contains("board_select_closing")) {
                editor.putBoolean("board_select_closing", false);
            }
            if (!prefs.contains("select_to_close")) {
                editor.putBoolean("select_to_close", true);
            }
            // Defaults to true here, while LayerService2 reads quick_search with a default of
            // false.
            if (!prefs.contains("quick_search")) {
                editor.putBoolean("quick_search", true);
            }
            if (!prefs.contains("reviewzumi")) {
                editor.putBoolean("reviewzumi", false);
            }
            if (!prefs.contains("reviewtime")) {
                // Holds the time of the first launch, since it is written only once.
                editor.putLong("reviewtime", System.currentTimeMillis());
            }
            if (!prefs.contains("small_button")) {
                editor.putBoolean("small_button", true);
            }
        if (!prefs.contains("clip_notifi")) {
            editor.putBoolean("clip_notifi", true);
        }
        if (!prefs.contains("copy_message")) {
            editor.putBoolean("copy_message", true);
        }
        if (!prefs.contains("dir_name")) {
            try {
                // Both dir_name keys get the same default path at the external storage root; if
                // building it throws, the key stays absent and the next launch tries again.
                dirPath = Environment.getExternalStorageDirectory() + File.separator + "ClipboardPro.txt";
                editor.putString("dir_name", dirPath);
            }
            catch (Exception e) {
                e.getStackTrace();
            }
        }
        if (!prefs.contains("dir_name2")) {
            try {
                dirPath = Environment.getExternalStorageDirectory() + File.separator + "ClipboardPro.txt";
                editor.putString("dir_name2", dirPath);
            }
            catch (Exception e) {
                e.getStackTrace();
            }
        }
        if (!prefs.contains("small_button_hyoujityuu")) {
            editor.putBoolean("small_button_hyoujityuu", false);
        }
        editor.apply();

            // apply updates the in-memory values at once, so the clip_notifi default written above
            // is already visible here.
            if (!prefs.getBoolean("clip_notifi", true)) {
                if (!isLayerServiceRunning()) {
                    try {
                        Intent i = new Intent(this.getApplicationContext(), NotifiPhantomService.class);
                        i.putExtra("hyouji", true);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startService(i);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }

                }
            }

            //連携クリップ監視バックグラウンドサービス起動
            if (prefs.getBoolean("clip_notifi", true)) {
                if (!isLayerServiceRunning()) {
                    Intent intent = new Intent(getApplicationContext(), LayerService2.class);
                    startService(intent);
                }
            }

            // BoardService2 is started whatever clip_notifi holds.
            if (!isBoardServiceRunning()) {
                Intent intent = new Intent(getApplicationContext(), BoardService2.class);
                startService(intent);
            }

            if (isClipServiceRunning()) {
                // The bind is requested from a worker thread; bindService returns at once and the
                // connection callback arrives later.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!clipServiceBound) {
                                bindClipService();
                            }
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                });
                t.start();
            }

            // The activity finishes right after starting the services; the work continues in them.
            finish();
        }
    }

    /**
     * Scans every running service for LayerService2 by class name; any exception yields false.
     */
    private boolean isLayerServiceRunning(){
        boolean flag = false;
        try {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (("jp.gartenia.android.clipboare.LayerService2").equals(service.service.getClassName())) {
                flag = true;
            }
        }
         }
        catch(Exception e){
            e.getStackTrace();
        }
        return flag;

    }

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
     * The flag is set at request time, before the connection callback runs. The bind goes through
     * the application, so it outlives this activity, which finishes at once.
     */
    void bindClipService() {
        getApplicationContext().bindService(new Intent(this, ClipService.class),
                clipConnection,
                Context.BIND_AUTO_CREATE);
        clipServiceBound = true;
    }

    void unbindClipService() {
        if (clipServiceBound) {
            getApplicationContext().unbindService(clipConnection);
            clipServiceBound = false;
        }
    }


    String dirPath = null;
    /**
     * Stays true below API 23, where checkOverlayPermission makes no check.
     */
    boolean hasOverlayPermission = true;

    public void checkOverlayPermission() {
        // Settings.canDrawOverlays exists only from API 23, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                hasOverlayPermission = false;
                Intent intent = new Intent(getApplicationContext(), OverlayPermission.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
            else {
                hasOverlayPermission = true;
            }
        }
    }

}
