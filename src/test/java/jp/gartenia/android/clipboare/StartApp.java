/*
 * Prints rather than asserts: after one launch it lists the keys of host.running. It then prints
 * the foreground notification text of LayerService2 and each item in BoardService2's clips
 * adapter, but only for the services host.service finds. Either service may be missing, so each
 * print is guarded by a null check.
 */
package jp.gartenia.android.clipboare;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does: the user has granted the draw-over-apps permission in the
 * settings, the launcher starts MainActivity, and the services that it starts run. Prints what
 * came up. Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        AndroidHost host = new AndroidHost();
        host.grantOverlayPermission();
        host.launch();

        System.out.println("Services running: " + host.running.keySet());
        LayerService2 layer = host.service(LayerService2.class);
        if (layer != null) {
            System.out.println("Clip notification: " + AndroidHost.foregroundText(layer));
        }
        BoardService2 board = host.service(BoardService2.class);
        if (board != null) {
            StringBuilder clips = new StringBuilder();
            for (int i = 0; i < board.clips.getCount(); i++) {
                // The separator is empty for index 0, so items print as "a, b" with no leading
                // comma.
                clips.append(i == 0 ? "" : ", ").append(board.clips.getItem(i));
            }
            System.out.println("Board clips: [" + clips + "]");
        }
    }
}
