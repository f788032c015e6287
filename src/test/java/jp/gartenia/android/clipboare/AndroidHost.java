/*
 * Test harness around Robolectric's queues. settle drains the main looper, the started and stopped
 * service queues and the self-stop flags, pass after pass, until one changes nothing. Services
 * live in running, keyed by class name. started and bindings together decide when a service may be
 * destroyed, and publishRunning mirrors running into the shadow ActivityManager after each change.
 * Binds reach bind and unbind through HostContextImpl, which needs the static host that the
 * constructor sets, so a host must exist before the code under test binds.
 */
package jp.gartenia.android.clipboare;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Does what Android does for the app and Robolectric leaves to its caller: launches MainActivity
 * as the launcher does, creates and starts each service that the app started, destroys each one
 * that was stopped once no bind holds it, lists the running ones for ActivityManager and connects
 * each bind to its running service, creating it first when it does not run. Background tasks run
 * as soon as they are executed.
 */
class AndroidHost {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers of created, not yet destroyed services; insertion order keeps the published list
     * in creation order.
     */
    final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    /**
     * Grows with each delivered start, so every onStartCommand gets a new id, starting at 1.
     */
    private int startId = 0;

    /** Binds that Robolectric also queues as started services; they start nothing. */
    private final Set<Intent> binds = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
    /** The service that each BIND_AUTO_CREATE connection holds. */
    private final Map<ServiceConnection, String> bindings = Collections.synchronizedMap(new HashMap<>());
    /** The running services that were started and not stopped since. */
    private final Set<String> started = new HashSet<>();

    AndroidHost() {
        // Also registers this host for HostContextImpl; a later host replaces it, one per test
        // instance.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        HostContextImpl.host = this;
    }

    /** The user grants the draw-over-apps permission in the system settings. */
    void grantOverlayPermission() {
        ShadowSettings.setCanDrawOverlays(true);
    }

    ActivityController<MainActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity.class);
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, intent).create();
        // Lets the services that the activity started during create come up before the caller
        // looks.
        settle();
        return activity;
    }

    /** Puts text on the clipboard, as another app copies it, past the app's 200 ms windows. */
    void copy(String text) throws InterruptedException {
        // Each call waits first, so two copies in a row are always at least 250 ms apart.
        Thread.sleep(250);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", text));
        settle();
    }

    /** Runs the main looper and the service starts and stops until nothing is left to do. */
    void settle() {
        // Starting or destroying a service can queue more work, so passes repeat until one changes
        // nothing.
        boolean changed = true;
        while (changed) {
            changed = false;
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; changed = true) {
                start(intent);
            }
            for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; changed = true) {
                // stopService only clears the started mark; the service goes below, once no bind
                // holds it.
                started.remove(intent.getComponent().getClassName());
            }
            // Iterates a copy because entries are removed inside the loop.
            for (String name : new ArrayList<>(running.keySet())) {
                ServiceController<? extends Service> controller = running.get(name);
                // stopSelf is seen through the shadow, not through the stopped queue.
                if (shadowOf(controller.get()).isStoppedBySelf()) {
                    started.remove(name);
                }
                // Android's rule: only a service that is neither started nor held by a
                // BIND_AUTO_CREATE bind is destroyed. running and the published list lose it
                // before its onDestroy runs.
                if (!started.contains(name) && !bindings.containsValue(name)) {
                    running.remove(name);
                    publishRunning();
                    controller.destroy();
                    changed = true;
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = running.get(cls.getName());
        // null when the service does not run, which tests use to check that it was destroyed.
        return controller == null ? null : (T) controller.get();
    }

    /** The text of the notification that a running service holds in the foreground. */
    static String foregroundText(Service service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // String.valueOf gives "null" when the notification has no text.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The data column of a "mytable", in _id order. */
    static List<String> rows(SQLiteOpenHelper helper) {
        List<String> rows = new ArrayList<>();
        SQLiteDatabase database = helper.getReadableDatabase();
        // Ascending _id is insertion order.
        Cursor cursor = database.query("mytable", new String[]{"data"}, null, null, null, null, "_id");
        while (cursor.moveToNext()) {
            rows.add(cursor.getString(0));
        }
        cursor.close();
        database.close();
        return rows;
    }

    /** Adds a row to a "mytable" as the app's own code would have stored it. */
    static void insert(SQLiteOpenHelper helper, String data, int data3) {
        SQLiteDatabase database = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("data", data);
        // data2 is always 0; data3 goes only into the history table, the only one with that
        // column.
        values.put("data2", 0);
        if (helper instanceof HistoryDbHelper) {
            values.put("data3", data3);
        }
        database.insert("mytable", null, values);
        database.close();
    }

    /** Called by HostContextImpl before Robolectric takes a bind. */
    void bind(Intent intent, ServiceConnection connection, int flags) {
        // Recorded before Robolectric queues the same Intent object, so start can tell it apart by
        // identity and skip it.
        binds.add(intent);
        // Only BIND_AUTO_CREATE creates the service and keeps it alive; other binds are recorded
        // only so that their queued intent starts nothing.
        if ((flags & Context.BIND_AUTO_CREATE) != 0) {
            bindings.put(connection, intent.getComponent().getClassName());
            run(intent);
        }
    }

    /** Called by HostContextImpl when a bind is dropped. */
    void unbind(ServiceConnection connection) {
        // The service is not destroyed here; the next settle does that when no start or other bind
        // holds it.
        bindings.remove(connection);
    }

    private void start(Intent intent) {
        // A bind's intent is consumed here; a real start marks the service started and delivers
        // onStartCommand, creating the service first if needed.
        if (!binds.remove(intent)) {
            started.add(intent.getComponent().getClassName());
            // flags 0 and a fresh startId; a second start of a running service gets only
            // onStartCommand, as on Android.
            run(intent).withIntent(intent).startCommand(0, ++startId);
        }
    }

    private ServiceController<? extends Service> run(Intent intent) {
        String name = intent.getComponent().getClassName();
        // A running controller is reused, so each service is created only once.
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            running.put(name, controller);
            publishRunning();
            // Registers the service's binder for its component before onCreate, so Robolectric's
            // bindService hands this binder to connections.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent().setComponent(intent.getComponent()), intent.getComponent(),
                    controller.get().onBind(intent));
            controller.create();
        }
        return controller;
    }

    private void publishRunning() {
        // Rebuilt in full from running each time, in creation order.
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (ServiceController<? extends Service> controller : running.values()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = controller.getIntent().getComponent();
            infos.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
    }
}
