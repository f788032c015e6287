/*
 * Lets the user copy the data column of the mytable SQLite table out to a UTF-8 text file, one
 * entry per line, and replace all rows of that table with the lines of such a file. onCreate wires
 * two file pickers that store the chosen import and export paths in SharedPreferences under
 * dir_name and dir_name2. The import and export buttons start AsyncTasks that read those stored
 * paths back. The tasks do their file and database work in doInBackground and report the outcome
 * with a Toast, while the importing and exporting flags make repeat taps do nothing until a task
 * finishes. A third button starts BoardService2 and closes the activity.
 */
package jp.gartenia.android.clipboare;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gc.materialdesign.views.LayoutRipple;
import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

public class ImportActivity extends Activity
{
    Button chooseDirButton, chooseDirButton2;
    TextView dirNameText;
    EditText dirNameEdit;
    LayoutRipple importButton, exportButton, startButton;
    FilePickerDialog dirPickerDialog, dirPickerDialog2;
    /**
     * Set in a task's onPreExecute and cleared in its onPostExecute, both on the UI thread, so a
     * click while a task runs starts no second task.
     */
    boolean importing = false;
    boolean exporting = false;

    /**
     * Reassigned from dbHelper before each use and closed right after, so no connection stays open
     * between steps of either task.
     */
    static SQLiteDatabase database;
    DatabaseHelper dbHelper;
    /**
     * Filled by ImportTask with the data value of every row, so those rows can be deleted before
     * the file is read in.
     */
    ArrayList<String> entries;
    String lastLine = null;
    int counter = 0;
    /**
     * Reset to true before each run and cleared only when a task hits an IOException, or for
     * export when the writer reports an error; onPostExecute reads it to pick the Toast.
     */
    boolean importOk = true;
    boolean exportOk = true;

    private SharedPreferences prefs = null;

    final Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.import_activity);
        prefs = getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);
        importButton = (LayoutRipple) findViewById(R.id.button1);
        chooseDirButton = (Button) findViewById(R.id.choose_dir);
        dirNameText = (TextView) findViewById(R.id.dir_name);
        importButton.setRippleSpeed(120);
        exportButton = (LayoutRipple) findViewById(R.id.button2);
        chooseDirButton2 = (Button) findViewById(R.id.choose_dir2);
        dirNameEdit = (EditText) findViewById(R.id.dir_name2);
        exportButton.setRippleSpeed(120);
        startButton = (LayoutRipple) findViewById(R.id.button_bottom);
        startButton.setRippleSpeed(120);
        
        // Restores the paths chosen in an earlier session; each field is empty when nothing was
        // saved.
        dirNameText.setText(prefs.getString("dir_name", ""));
        dirNameEdit.setText(prefs.getString("dir_name2", ""));

        startButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Starts BoardService2 and finishes this activity, so back navigation does not
                    // return here.
                    Intent intent = new Intent(getApplicationContext(), BoardService2.class);
                    startService(intent);
                    finish();
                }
            });

        // The picker starts at the external storage root and selects a single file of any
        // extension, even though the fields are named after directories.
        File mPath = new File(Environment.getExternalStorageDirectory() + "");
        DialogProperties properties = new DialogProperties();
        properties.selection_mode = DialogConfigs.SINGLE_MODE;
        properties.selection_type = DialogConfigs.FILE_SELECT;
        properties.root = mPath;
        properties.error_dir = new File("/sdcard");
        properties.extensions = null;
        dirPickerDialog = new FilePickerDialog(ImportActivity.this, properties);
        dirPickerDialog.setTitle(getString(R.string.te106));
        dirPickerDialog.setDialogSelectionListener(new DialogSelectionListener()
            {
                @Override
                public void onSelectedFilePaths(String[] str)
                {
                    try
                    {
                        // The path goes both to the label and to dir_name; ImportTask reads
                        // dir_name, not the label.
                        dirNameText.setText(str[0]);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("dir_name", str[0]);
                        editor.apply();
                    }
                    catch (Exception e)
                    {
                        Toast.makeText(ImportActivity.this, 
                                       getString(R.string.te107), 
                                       Toast.LENGTH_SHORT).show();
                    }
                }
            });

        chooseDirButton.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    dirPickerDialog.show();
                }
            });

        importButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (importing == false)
                    {
                        // The array is handed through to doInBackground, but its contents are
                        // never read.
                        new ImportTask(ImportActivity.this).execute(new String[]{"Test"});
                    }
                }
            });

        File mPath2 = new File(Environment.getExternalStorageDirectory() + "");
        DialogProperties properties2 = new DialogProperties();
        properties2.selection_mode = DialogConfigs.SINGLE_MODE;
        properties2.selection_type = DialogConfigs.FILE_SELECT;
        properties2.root = mPath2;
        properties2.error_dir = new File("/sdcard");
        properties2.extensions = null;
        dirPickerDialog2 = new FilePickerDialog(ImportActivity.this, properties);
        dirPickerDialog2.setTitle(getString(R.string.te106));
        dirPickerDialog2.setDialogSelectionListener(new DialogSelectionListener()
            {
                @Override
                public void onSelectedFilePaths(String[] str)
                {
                    try
                    {
                        // Fills the editable field as well as dir_name2, so the user can still
                        // edit the name by hand before exporting.
                        dirNameEdit.setText(str[0]);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("dir_name2", str[0]);
                        editor.apply();
                    }
                    catch (Exception e)
                    {
                        Toast.makeText(ImportActivity.this, 
                                       getString(R.string.te107), 
                                       Toast.LENGTH_SHORT).show();
                    }
                }
            });

        chooseDirButton2.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dirPickerDialog2.show();
                }
            });

        exportButton.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (exporting == false)
                    {
                        try
                        {
                            // Typed text replaces the stored path. apply updates the in-memory
                            // preferences at once, so the task started below reads the new value
                            // even before the disk write finishes.
                            if (dirNameEdit.getText().toString().length() > 0)
                            {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("dir_name2", dirNameEdit.getText().toString());
                                editor.apply();
                            }
                            else
                            {
                                Toast.makeText(ImportActivity.this, 
                                               getString(R.string.te107), 
                                               Toast.LENGTH_SHORT).show();
                            }
                        }
                        catch (Exception e)
                        {
                            e.getStackTrace();
                        }
                        new ExportTask(ImportActivity.this).execute(new String[]{"Test"});
                    }
                }
            });
    }

    /**
     * Runs in the background to replace every row of mytable with the lines of the file stored
     * under dir_name; as an inner class it shares the activity's flags, database and preferences.
     */
    public class ImportTask extends AsyncTask
    {
        private ImportActivity activity;
        public ImportTask(ImportActivity activity)
        {
            this.activity = activity;
        }

        /**
         * Runs on the UI thread before doInBackground and resets the result left by a previous
         * run.
         */
        protected void onPreExecute()
        {
            importOk = true;
            importing = true;
        }

        protected void showImportResult(String result)
        {
            importing = false;
            if (importOk == false)
            {
                Toast.makeText(ImportActivity.this, 
                               getString(R.string.te108), 
                               Toast.LENGTH_SHORT).show();
            }
            if (importOk == true)
            {
                Toast.makeText(ImportActivity.this, 
                               getString(R.string.te110), 
                               Toast.LENGTH_SHORT).show();
            }
        }

        protected String importFromFile(String... param)
        {
            BufferedReader br = null;
            try
            {
                // The file is opened before the table is touched, so an empty or missing path
                // throws FileNotFoundException here and every row stays as it was.
                BufferedInputStream bfr = new BufferedInputStream(new FileInputStream(prefs.getString("dir_name", "")));
                br = new BufferedReader(new InputStreamReader(bfr, "UTF-8"));
                dbHelper = new DatabaseHelper(getApplicationContext());
                database = dbHelper.getReadableDatabase();
                entries = new ArrayList<String>();
                // Only the data column is collected. The descending order does not matter, because
                // every collected value is deleted.
                Cursor cur = database.query("mytable", new String[]
                                            {"_id", "data", "data2",}, 
                    null, null, null, null, "_id" + " DESC");
                if (cur.moveToFirst())
                {
                    for (int i = 0; i < cur.getCount(); i++)
                    {
                        lastLine = cur.getString(cur.getColumnIndex("data"));
                        entries.add(lastLine);
                        cur.moveToNext();
                    }
                }
                cur.close();
                database.close();
                // Remove the existing entries before reading the file in
                if (entries.size() > 0)
                {
                    for (int i = 0; i < entries.size(); i++)
                    {
                        database = dbHelper.getWritableDatabase();
                        // Deletes by value rather than by _id, doubling single quotes so they stay
                        // inside the SQL literal, for example it's becomes 'it''s'. Rows that
                        // share a value are all removed by the first matching delete, so later
                        // duplicates delete nothing.
                        String sql = "delete from mytable where(data='" + entries.get(i).replaceAll("'", "''") + "');";
                        database.execSQL(sql);
                        database.close();
                    }
                }
                String line;
                // Each line becomes a new row with data2 set to 0. Rows are inserted in file
                // order, so _id grows with the line number. An entry that held a newline when
                // exported comes back as separate rows.
                while ((line = br.readLine()) != null)
                {
                    database = dbHelper.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("data", line);
                    values.put("data2", 0);
                    database.insert("mytable", null, values);
                    database.close();
                }
                br.close();
                bfr.close();
            }
            catch (IOException e)
            {
                // Rows deleted earlier are not restored, so an error during reading leaves only
                // the lines inserted so far.
                importOk = false;
                e.printStackTrace();
                try
                {
                    if (br != null)
                    {
                        br.close();
                    }
                }
                catch (IOException e2)
                {
                    e2.printStackTrace();
                }
            }
            return "";
        }
        @Override

        protected Object doInBackground(Object[] p1)
        {
            // execute received a String[] as its varargs array, so this cast succeeds. The empty
            // string returned is not used by showImportResult.
            return importFromFile((String[])p1);
        }

        @Override
        protected void onPostExecute(Object p1)
        {
            showImportResult((String)p1);
        }

    }
    /**
     * Writes the data column of every row in mytable to the file stored under dir_name2, one entry
     * per line.
     */
    public class ExportTask extends AsyncTask
    {

        private ImportActivity activity;
        public ExportTask(ImportActivity activity)
        {
            this.activity = activity;
        }

        protected void onPreExecute()
        {
            exportOk = true;
            exporting = true;
        }
        protected void showExportResult(String result)
        {
            // The guard is cleared before the Toast, so the export button responds again after any
            // outcome.
            exporting = false;
            if (exportOk == false)
            {
                Toast.makeText(ImportActivity.this, 
                               getString(R.string.te109), 
                               Toast.LENGTH_SHORT).show();
            }
            if (exportOk == true)
            {
                Toast.makeText(ImportActivity.this, 
                               getString(R.string.te111), 
                               Toast.LENGTH_SHORT).show();
            }
        }
        protected String exportToFile(String... param)
        {
            try
            {
                // FileOutputStream truncates an existing file, so an export replaces the old
                // contents rather than appending to them.
                BufferedOutputStream bfw = new BufferedOutputStream(new FileOutputStream(prefs.getString("dir_name2", "")));
                PrintWriter pw = new PrintWriter(new OutputStreamWriter(bfw, "UTF-8"));
                dbHelper = new DatabaseHelper(getApplicationContext());
                database = dbHelper.getReadableDatabase();
                Cursor cur = database.query("mytable", new String[]
                                            {"_id", "data", "data2",}, 
                                            null, null, null, null, "_id" + " DESC");
                // Walk from the oldest entry to the newest
                if (cur.moveToLast())
                {
                    String entry = "";
                    // With the cursor sorted by descending _id, moveToLast lands on the lowest
                    // _id, and each moveToPrevious steps to the next higher one. For example, rows
                    // 1 a, 2 b, 3 c give cursor order c, b, a, so the file reads a, b, c, and an
                    // import reinserts them with rising _ids in the same order.
                    for (int i = 0; i < cur.getCount(); i++)
                    {
                        entry = cur.getString(cur.getColumnIndex("data"));
                        try
                        {
                            // PrintWriter does not throw IOException on write errors. checkError
                            // after close reports them.
                            pw.append(entry + "\n");
                        }
                        catch (Exception e)
                        {
                            e.getStackTrace();
                        }
                        cur.moveToPrevious();
                    }
                }
                cur.close();
                database.close();
                // Closing pw pushes its buffered text through bfw to the file, and this must
                // happen before checkError is read below.
                pw.close();
                bfw.close();
                if (pw.checkError())
                {
                    exportOk = false;
                }
            }
            catch (IOException e)
            {
                exportOk = false;
                e.printStackTrace();
            }
            return "";
        }
        @Override
        protected Object doInBackground(Object[] p1)
        {
            // Same pass-through as in ImportTask: the String[] from execute is cast back, and the
            // returned empty string is ignored.
            return exportToFile((String[])p1);
        }

        @Override
        protected void onPostExecute(Object p1)
        {
            showExportResult((String)p1);
        }

    }

    /**
     * These lifecycle overrides only call through to Activity and add no behaviour of their own.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }
}
