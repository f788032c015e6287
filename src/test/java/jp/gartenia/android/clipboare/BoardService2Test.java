/*
 * Robolectric tests of the board through AndroidHost. Each test inserts history rows directly,
 * launches the app with the overlay permission and finds the running BoardService2. It then reads
 * the board's entries through its ListView adapter and copies clips through the host.
 */
package jp.gartenia.android.clipboare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BoardService2Test {

    private final AndroidHost host = new AndroidHost();
    /**
     * The same history.db the services open, through the application context.
     */
    private final HistoryDbHelper history = new HistoryDbHelper(host.app);

    private BoardService2 launchApp() {
        // Granted before launch, since the board is expected to run right after it.
        host.grantOverlayPermission();
        host.launch();
        return host.service(BoardService2.class);
    }

    private static List<String> shown(BoardService2 board) {
        ListView list = (ListView) board.boardView.findViewById(R.id.board_list);
        List<String> clips = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            clips.add((String) list.getAdapter().getItem(i));
        }
        return clips;
    }

    @Test
    public void boardShowsTheHistoryNewestFirstAndEachNewClipOnTop() throws InterruptedException {
        // older gets the lower _id, so it is listed second.
        AndroidHost.insert(history, "older", 0);
        AndroidHost.insert(history, "newer", 0);

        BoardService2 board = launchApp();
        assertTrue(board.boardView.isAttachedToWindow());
        assertEquals(Arrays.asList("newer", "older"), shown(board));

        // The copy reaches the running board through the layer and lands on top.
        host.copy("newest");

        assertEquals(Arrays.asList("newest", "newer", "older"), shown(board));

        // Another start of the running clip watch.
        host.app.startService(new Intent(host.app, LayerService2.class));
        // The repeated start must leave the layer's link to the board working, which the next copy
        // checks.
        host.settle();
        host.copy("latest");

        assertEquals(Arrays.asList("latest", "newest", "newer", "older"), shown(board));
    }

    @Test
    public void clipEvictedAtTheCapLeavesTheBoard() throws InterruptedException {
        // Rows clip 0 to clip 99 fill the history to the cap of 100 unmarked rows.
        for (int i = 0; i < 100; i++) {
            AndroidHost.insert(history, "clip " + i, 0);
        }
        BoardService2 board = launchApp();

        // clip 100 makes the history evict its oldest unmarked row, clip 0, and the board drops
        // it: still 100 entries, newest first.
        host.copy("clip 100");

        List<String> clips = shown(board);
        assertEquals(100, clips.size());
        assertEquals("clip 100", clips.get(0));
        assertFalse(clips.contains("clip 0"));
    }

    @Test
    public void knownTextReloadsTheBoardFromTheHistory() throws InterruptedException {
        AndroidHost.insert(new DatabaseHelper(host.app), "in search table", 0);
        BoardService2 board = launchApp();
        // Inserted after the board loaded, so only a reload from the history can show it.
        AndroidHost.insert(history, "stored elsewhere", 0);

        // Text known to the search table is not stored; instead the board is rebuilt from the
        // history and shows just the row inserted above.
        host.copy("in search table");

        assertEquals(Arrays.asList("stored elsewhere"), shown(board));
    }

    @Test
    public void tappingAClipCopiesItAndClosesTheBoard() {
        AndroidHost.insert(history, "older", 0);
        AndroidHost.insert(history, "newer", 0);
        BoardService2 board = launchApp();

        ListView list = (ListView) board.boardView.findViewById(R.id.board_list);
        // Position 1 is the second newest entry, older.
        list.performItemClick(null, 1, 1);
        host.settle();

        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("older", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertNull(host.service(BoardService2.class));
        assertFalse(board.boardView.isAttachedToWindow());
        // No connection is left bound, so nothing holds either service.
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
    }
}
