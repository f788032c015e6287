/*
 * Robolectric tests of ImportActivity's import, export, path choosing and start button. Each test
 * prepares the swipe prefs, the search table and a file on external storage. It then clicks a
 * button and lets AndroidHost settle. Finally it checks the table, the file, the saved paths and
 * the latest toast.
 */
package jp.gartenia.android.clipboare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.angads25.filepicker.model.FileListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ImportActivityTest {

    private final AndroidHost host = new AndroidHost();
    /**
     * dir_name holds the import source and dir_name2 the export target that the activity uses.
     */
    private final SharedPreferences prefs = host.app.getSharedPreferences("swipe", Context.MODE_PRIVATE);
    private final DatabaseHelper searchTable = new DatabaseHelper(host.app);
    /**
     * The one file the tests import, pick or export to.
     */
    private final File file = new File(Environment.getExternalStorageDirectory(), "clips.txt");

    private ImportActivity open() {
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(ImportActivity.class).setup().get();
    }

    private void click(ImportActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Settles after the click, since a button may start services.
        host.settle();
    }

    /** Picks the file in the dialog that the button opens, as a user taps it and then "select". */
    private void pick(ImportActivity activity, int button) {
        click(activity, button);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The picker lists the file's directory; the row whose name matches is tapped, then
        // select.
        ListView list = (ListView) dialog.findViewById(com.github.angads25.filepicker.R.id.fileList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (file.getName().equals(((FileListItem) list.getAdapter().getItem(i)).getFilename())) {
                // getView supplies a row view, since the list is never laid out in the test.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        dialog.findViewById(com.github.angads25.filepicker.R.id.select).performClick();
        host.settle();
    }

    @Test
    public void chooseButtonsShowAndStoreThePickedPaths() throws Exception {
        // Granted so that the picker may read the directory.
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Files.write(file.toPath(), "a\n".getBytes(StandardCharsets.UTF_8));
        ImportActivity activity = open();

        // choose_dir shows the picked path in dir_name and saves it under that key; choose_dir2
        // does the same for the export field.
        pick(activity, R.id.choose_dir);
        assertEquals(file.getAbsolutePath(), ((TextView) activity.findViewById(R.id.dir_name)).getText().toString());
        assertEquals(file.getAbsolutePath(), prefs.getString("dir_name", null));

        pick(activity, R.id.choose_dir2);
        assertEquals(file.getAbsolutePath(), ((EditText) activity.findViewById(R.id.dir_name2)).getText().toString());
        assertEquals(file.getAbsolutePath(), prefs.getString("dir_name2", null));
    }

    @Test
    public void importReplacesTheSearchTableWithTheFileLines() throws Exception {
        AndroidHost.insert(searchTable, "old entry", 0);
        // Two lines, one with a non-ASCII letter, to check that UTF-8 text survives the import.
        Files.write(file.toPath(), "first\nsecond ü\n".getBytes(StandardCharsets.UTF_8));
        prefs.edit().putString("dir_name", file.getAbsolutePath()).apply();

        // button1 imports from the saved dir_name.
        click(open(), R.id.button1);

        // The old entry is gone: the table holds exactly the file's lines, in order, without line
        // ends.
        assertEquals(Arrays.asList("first", "second ü"), AndroidHost.rows(searchTable));
        assertEquals(host.app.getString(R.string.te110), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importOfAFileThatCannotBeOpenedLeavesTheTable() {
        AndroidHost.insert(searchTable, "old entry", 0);
        // A path that does not exist: the import must fail with the te108 toast and leave the
        // table as it was.
        prefs.edit().putString("dir_name", new File(file.getParentFile(), "missing.txt").getAbsolutePath()).apply();

        click(open(), R.id.button1);

        assertEquals(Collections.singletonList("old entry"), AndroidHost.rows(searchTable));
        assertEquals(host.app.getString(R.string.te108), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportWritesTheTableOldestFirstToTheTypedPath() throws Exception {
        AndroidHost.insert(searchTable, "older", 0);
        AndroidHost.insert(searchTable, "newer", 0);
        ImportActivity activity = open();

        ((EditText) activity.findViewById(R.id.dir_name2)).setText(file.getAbsolutePath());
        // button2 exports to the typed path and saves it under dir_name2.
        click(activity, R.id.button2);

        // Oldest first, one line per row, each ending in a newline.
        assertEquals("older\nnewer\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals(file.getAbsolutePath(), prefs.getString("dir_name2", null));
        assertEquals(host.app.getString(R.string.te111), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportWithAnEmptyFieldWarnsAndUsesTheSavedPath() throws Exception {
        AndroidHost.insert(searchTable, "entry", 0);
        prefs.edit().putString("dir_name2", file.getAbsolutePath()).apply();
        ImportActivity activity = open();

        ((EditText) activity.findViewById(R.id.dir_name2)).setText("");
        // An empty field shows te107 first, then exports to the saved dir_name2 and ends with
        // te111.
        click(activity, R.id.button2);

        assertTrue(ShadowToast.showedToast(host.app.getString(R.string.te107)));
        assertEquals(host.app.getString(R.string.te111), ShadowToast.getTextOfLatestToast());
        assertEquals("entry\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void exportToAPathThatCannotBeWrittenFails() {
        ImportActivity activity = open();

        ((EditText) activity.findViewById(R.id.dir_name2)).setText(new File(file.getParentFile(), "no/such/dir.txt").getAbsolutePath());
        // The parent directory does not exist, so opening the file fails and te109 is shown.
        click(activity, R.id.button2);

        assertEquals(host.app.getString(R.string.te109), ShadowToast.getTextOfLatestToast());

        // The file opens but the writes fail, as on a full storage.
        AndroidHost.insert(searchTable, "entry", 0);
        ((EditText) activity.findViewById(R.id.dir_name2)).setText("/dev/full");
        // The entry inserted above gives the export something to write, so the failure comes from
        // the write and not the open.
        click(activity, R.id.button2);

        assertEquals(host.app.getString(R.string.te109), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startButtonStartsTheBoardAndClosesTheScreen() {
        ImportActivity activity = open();

        // button_bottom starts the board and finishes the activity.
        click(activity, R.id.button_bottom);

        assertNotNull(host.service(BoardService2.class));
        assertTrue(activity.isFinishing());
    }
}
