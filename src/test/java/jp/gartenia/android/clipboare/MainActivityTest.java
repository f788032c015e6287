/*
 * Drives MainActivity through an AndroidHost under Robolectric and checks which activity, services
 * and "swipe" preferences each launch leaves behind. Every test gets a fresh host and prefs field,
 * so preferences are seeded and the overlay permission granted before launch(), which reads them.
 * Running services are read through host.service and host.running. Started activities come from
 * the shadow application's queue of started intents, which getNextStartedActivity consumes one at
 * a time.
 */
package jp.gartenia.android.clipboare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final AndroidHost host = new AndroidHost();
    /**
     * Empty in a fresh Robolectric app, so any key found after a launch was written by that
     * launch.
     */
    private final SharedPreferences prefs = host.app.getSharedPreferences("swipe", Context.MODE_PRIVATE);

    @Test
    public void launchWithoutOverlayPermissionOpensOverlayPermissionOnly() {
        // launch() gives a controller, and get() returns the activity it created.
        MainActivity activity = host.launch().get();

        assertTrue(activity.isFinishing());
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        assertEquals(OverlayPermission.class.getName(), opened.getComponent().getClassName());
        // Without the permission nothing else happens: no service is running and no default
        // preference has been written.
        assertTrue(host.running.isEmpty());
        assertTrue(prefs.getAll().isEmpty());
    }

    @Test
    public void overlayPermissionOpensTheSystemSettingForThisApp() {
        OverlayPermission activity = Robolectric.buildActivity(OverlayPermission.class).create().get();

        Intent opened = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.getAction());
        // The package: URI names this app, so the settings screen opens on this app's own toggle.
        assertEquals("package:jp.gartenia.android.clipboare", opened.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchWritesMissingDefaultsAndStartsClipWatchAndBoard() {
        // Seeded false to show that launch fills only missing keys and keeps one already set.
        prefs.edit().putBoolean("quick_search", false).apply();
        host.grantOverlayPermission();

        MainActivity activity = host.launch().get();

        assertTrue(activity.isFinishing());
        assertFalse(prefs.getBoolean("quick_search", true));
        assertTrue(prefs.getBoolean("select_to_close", false));
        assertTrue(prefs.getBoolean("clip_notifi", false));
        assertNotNull(host.service(LayerService2.class));
        assertNotNull(host.service(BoardService2.class));
        assertNull(host.service(NotifiPhantomService.class));
        // With clip_notifi defaulted to true, LayerService2 runs in the foreground with id 333,
        // and the phantom service, asserted null above, is never created.
        assertEquals(333, shadowOf(host.service(LayerService2.class)).getLastForegroundNotificationId());
    }

    @Test
    public void launchWithClipNotificationOffStartsOnlyThePhantomNotification() {
        prefs.edit().putBoolean("clip_notifi", false).apply();
        host.grantOverlayPermission();

        host.launch();

        assertNotNull(host.service(BoardService2.class));
        // The board binds LayerService2, which is then created but not started.
        assertNull(shadowOf(host.service(LayerService2.class)).getLastForegroundNotification());
        NotifiPhantomService phantom = host.service(NotifiPhantomService.class);
        // The intent that started the phantom carries "hyouji" true, and the phantom posts its
        // foreground notification under id 999.
        assertTrue(host.running.get(NotifiPhantomService.class.getName()).getIntent().getBooleanExtra("hyouji", false));
        assertEquals(999, shadowOf(phantom).getLastForegroundNotificationId());
    }

    @Test
    public void launchStopsARunningClipService() throws InterruptedException {
        host.app.startService(new Intent(host.app, ClipService.class));
        host.settle();
        host.grantOverlayPermission();

        host.launch();
        // MainActivity binds ClipService from a thread of its own.
        for (int i = 0; i < 100 && host.service(ClipService.class) != null; i++) {
            // Waits at most 100 × 20 ms, about 2 s, calling settle each round so the stop can take
            // effect before the final asserts.
            Thread.sleep(20);
            host.settle();
        }

        assertNull(host.service(ClipService.class));
        assertNotNull(host.service(BoardService2.class));
    }

    @Test
    public void newClipStartsAWebSearchWhileTheBoardRuns() throws InterruptedException {
        host.grantOverlayPermission();
        host.launch();

        // With the board running, the new clip leads straight to an ACTION_WEB_SEARCH activity,
        // and QuickSearchService is never created.
        host.copy("robolectric");

        Intent search = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        assertEquals("robolectric", search.getStringExtra(SearchManager.QUERY));
        assertNull(host.service(QuickSearchService.class));
    }
}
