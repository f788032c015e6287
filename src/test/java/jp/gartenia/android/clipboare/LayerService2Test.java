/*
 * Robolectric tests of the clip watch. LayerService2 is started and stopped through AndroidHost,
 * and clips are copied through the host. The tests then check the history rows, the foreground
 * notification and which other services run. Rows inserted directly set up the search table, a
 * full history or a marked one before the service starts.
 */
package jp.gartenia.android.clipboare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LayerService2Test {

    private final AndroidHost host = new AndroidHost();

    /**
     * Returns the running instance once the host has created and started it.
     */
    private LayerService2 startLayerService() {
        host.app.startService(new Intent(host.app, LayerService2.class));
        host.settle();
        return host.service(LayerService2.class);
    }

    @Test
    public void newClipIsStoredAndShownInTheNotification() throws InterruptedException {
        LayerService2 layer = startLayerService();
        // Before any clip, the foreground notification has id 333 and the te113 text.
        assertEquals(333, shadowOf(layer).getLastForegroundNotificationId());
        assertEquals(host.app.getString(R.string.te113), AndroidHost.foregroundText(layer));

        // Lower bound for the time stored in data2.
        long before = System.currentTimeMillis();
        host.copy("first clip");

        SQLiteDatabase database = new HistoryDbHelper(host.app).getReadableDatabase();
        Cursor cursor = database.query("mytable", new String[]{"data", "data2", "data3"}, null, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(1, cursor.getCount());
        assertEquals("first clip", cursor.getString(0));
        assertTrue(cursor.getLong(1) >= before);
        // A new clip is stored with data3 0, so it may be evicted.
        assertEquals(0, cursor.getInt(2));
        cursor.close();
        database.close();
        // The notification text now shows the latest clip.
        assertEquals("first clip", AndroidHost.foregroundText(layer));

        // Once stopped, the service is destroyed, and a later copy is not stored.
        host.app.stopService(new Intent(host.app, LayerService2.class));
        host.settle();
        host.copy("after the stop");

        assertNull(host.service(LayerService2.class));
        assertEquals(Arrays.asList("first clip"), AndroidHost.rows(new HistoryDbHelper(host.app)));
    }

    @Test
    public void knownTextIsNotStoredAgain() throws InterruptedException {
        AndroidHost.insert(new DatabaseHelper(host.app), "in search table", 0);
        startLayerService();

        // An immediate repeat, a text already in the history and a search-table text are all
        // skipped, so only one and two are stored, in that order.
        host.copy("one");
        host.copy("one");
        host.copy("two");
        host.copy("one");
        host.copy("in search table");

        assertEquals(Arrays.asList("one", "two"), AndroidHost.rows(new HistoryDbHelper(host.app)));
    }

    @Test
    public void atOneHundredRowsTheOldestUnmarkedRowIsEvicted() throws InterruptedException {
        HistoryDbHelper history = new HistoryDbHelper(host.app);
        // The marked row gets _id 1, then old 1 to old 99 bring the history to 100 rows.
        AndroidHost.insert(history, "marked", 1);
        for (int i = 1; i < 100; i++) {
            AndroidHost.insert(history, "old " + i, 0);
        }
        startLayerService();

        // At 100 rows the oldest row with data3 0, old 1, is evicted; the marked row stays first
        // and new is appended last.
        host.copy("new");

        List<String> rows = AndroidHost.rows(history);
        assertEquals(100, rows.size());
        assertEquals("marked", rows.get(0));
        assertFalse(rows.contains("old 1"));
        assertEquals("old 2", rows.get(1));
        assertEquals("new", rows.get(99));
    }

    @Test
    public void atOneHundredMarkedRowsTheNewClipIsStillStored() throws InterruptedException {
        HistoryDbHelper history = new HistoryDbHelper(host.app);
        // All 100 rows are marked, so none can be evicted.
        for (int i = 0; i < 100; i++) {
            AndroidHost.insert(history, "marked " + i, 1);
        }
        startLayerService();

        // The clip is stored anyway, giving 101 rows with new last.
        host.copy("new");

        List<String> rows = AndroidHost.rows(history);
        assertEquals(101, rows.size());
        assertEquals("new", rows.get(100));
    }

    @Test
    public void clipNotificationOffHoldsTheMinimalNotificationAndStopsThePhantom() {
        // clip_notifi is off and the phantom already runs before the layer starts.
        host.app.getSharedPreferences("swipe", Context.MODE_PRIVATE).edit().putBoolean("clip_notifi", false).apply();
        host.app.startService(new Intent(host.app, NotifiPhantomService.class));
        host.settle();

        // The layer takes over id 999 and stops the phantom.
        LayerService2 layer = startLayerService();

        assertEquals(999, shadowOf(layer).getLastForegroundNotificationId());
        assertNull(host.service(NotifiPhantomService.class));
    }

    @Test
    public void switchingTheClipNotificationOffHandsOverToThePhantom() {
        LayerService2 layer = startLayerService();

        // The user turns clip_notifi off, and the service is told of the switch.
        host.app.getSharedPreferences("swipe", Context.MODE_PRIVATE).edit().putBoolean("clip_notifi", false).apply();
        // The running service learns of the switch only through this extra.
        host.app.startService(new Intent(host.app, LayerService2.class).putExtra("clip_notifi_off_kirikae", true));
        host.settle();

        // The layer leaves the foreground and the phantom now holds 999.
        assertTrue(shadowOf(layer).isForegroundStopped());
        NotifiPhantomService phantom = host.service(NotifiPhantomService.class);
        assertEquals(999, shadowOf(phantom).getLastForegroundNotificationId());

        // Stopping the phantom takes its notification away too.
        host.app.stopService(new Intent(host.app, NotifiPhantomService.class));
        host.settle();

        assertTrue(shadowOf(phantom).isForegroundStopped());
        assertTrue(shadowOf(phantom).getNotificationShouldRemoved());
    }

    @Test
    public void tappingTheClipNotificationOpensTheBoard() throws Exception {
        // The contentIntent of the 333 notification starts NotifiTapService.
        Notification notification = shadowOf(startLayerService()).getLastForegroundNotification();

        notification.contentIntent.send();
        // settle runs NotifiTapService, which starts the board and stops itself.
        host.settle();

        assertNotNull(host.service(BoardService2.class));
        assertNull(host.service(NotifiTapService.class));
    }
}
