/*
 * Lets the user choose counties and request a road database download for them. Counties are read
 * from the app database into a multi-choice list, and the counties saved under the persisted
 * `countyList` setting are pre-checked. The download button validates the selection, storage
 * permission and connection in that order, then either asks before replacing a download already
 * queued or starts a new one. Starting a download deletes any existing road database file, then
 * hands the comma-joined county ids to the downloader service. Every information dialog closes the
 * whole activity when dismissed with OK.
 */
package no.qualebex.collectorpro.ui.dialogs.activitydialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.qualebex.collectorpro.R;
import no.qualebex.collectorpro.domain.datasync.nvdb.RoadDbDownloaderService;
import no.qualebex.collectorpro.domain.logging.LogUtility;
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper;
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.CountyDao;
import no.qualebex.collectorpro.domain.model.roaddb.SqliteRoadDatabase;
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig;
import no.qualebex.collectorpro.domain.network.Connectivity;
import no.qualebex.collectorpro.domain.network.FileDownloader;
import no.qualebex.collectorpro.domain.utilities.AndroidPermissionUtility;
import no.qualebex.collectorpro.domain.utilities.RoadDbUtility;

public class CountyListActivityDialog extends AppCompatActivity {

    private static final String TAG = "CountyListActivityDialog";
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.countylist_download);
        // Database handle and persisted config are shared by the list setup and the download
        // button handler below.
        SQLiteDatabase database = DatabaseHelper.getInstance(this).getMyWritableDatabase();
        RunTimeConfig runTimeConfig = new RunTimeConfig(this, RunTimeConfig.CONFIG_TYPE_PERSIST);
        // Defaults to an empty string when nothing is saved, which yields no pre-checked rows.
        String checkedCounties = runTimeConfig.getString("countyList", "");
        // A null cursor means the counties could not be read; that case is handled by the toast
        // and finish at the end.
        Cursor curCounty = CountyDao.getCounties(database, TAG);

        if (curCounty != null) {
            // The activity manages the cursor's lifecycle, so it is not closed by hand here.
            startManagingCursor(curCounty);
            String[] from = new String[]{"Name"};
            int[] viewNames = new int[]{android.R.id.text1};
            listView = findViewById(R.id.countylist_list);
            // Each row shows the `Name` column; the adapter's item ids come from the cursor's
            // `_id` column, which `getCheckedItemIds` returns later.
            CursorAdapter cursorAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_multiple_choice, curCounty, from, viewNames, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
            listView.setAdapter(cursorAdapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            // Pre-selects the previously downloaded counties
            List<String> prevCountList = new ArrayList<>(Arrays.asList(checkedCounties.split(",")));
            // Walks every cursor row in step with `index`, so row position and list position stay
            // aligned. Column 1 of each row is compared with every stored number. For example, a
            // saved value `3,11` splits into `3` and `11`, and the rows whose column 1 holds 3 or
            // 11 are checked. An empty saved value splits into one empty string, which the
            // `isEmpty` test skips.
            curCounty.moveToFirst();
            for (int index = 0; index < curCounty.getCount(); index++) {

                for (String listItem : prevCountList) {
                    if (!listItem.isEmpty()) {
                        // Any non-numeric entry in the saved list throws `NumberFormatException`
                        // here.
                        int numberValue = Integer.parseInt(listItem);
                        if (numberValue == curCounty.getInt(1)) {
                            listView.setItemChecked(index, true);
                        }
                    }

                }
                curCounty.moveToNext();
            }

            Button downloadButton = findViewById(R.id.roadmap_download);
            Context ctx = this;
            downloadButton.setOnClickListener(view -> {
                StringBuilder sb = new StringBuilder();
                // Builds the comma-separated id list passed to the downloader: checked ids {3, 11}
                // become `3,11`, with no trailing comma.
                long[] ids = listView.getCheckedItemIds();
                for (int index = 0; index < ids.length; index++) {
                    sb.append(ids[index]);
                    if (index < ids.length - 1) {
                        sb.append(",");
                    }
                }
                // No county checked gives an empty builder; that prompt's OK button also closes
                // the activity.
                if (sb.length() < 1) {
                    buildInformationAlertDialog(getString(R.string.select_a_county), null).show();
                } else if (!AndroidPermissionUtility.hasStoragePermission(this)) {
                    buildInformationAlertDialog(getString(R.string.missing_permission_title), getString(R.string.missing_storage_permission)).show();
                } else {
                    Connectivity connectivity = new Connectivity(this);
                    if (!connectivity.isConnectedAndFast()) {
                        buildInformationAlertDialog(getString(R.string.no_internet_error), getString(R.string.no_internet_error_message)).show();
                    } else {
                        // A download counts as already running only when a positive download id is
                        // stored and the road db state is the downloading value. Any other
                        // combination starts a fresh download straight away.
                        long queuedId = runTimeConfig.getLong("dbDownloadId", -1);
                        int dbState = runTimeConfig.getInt("roadMapDbV2Ready", 0);
                        boolean alreadyDownloading = queuedId > 0 && dbState == RoadDbUtility.DOWNLOADING_ROAD_DB;

                        if (alreadyDownloading) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                            builder.setCancelable(true);
                            // Declining leaves the queued download running and closes the screen.
                            builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
                                dialog.dismiss();
                                finish();
                            });
                            // Accepting cancels the queued download by its id before starting a
                            // new one, so only one download is requested at a time.
                            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                                FileDownloader fileDownloader = new FileDownloader(ctx);
                                fileDownloader.cancelDownload(queuedId);
                                startDownloadingNvdb(sb);
                            });
                            builder.setTitle(R.string.nvdb_confirm_retry_download_title);
                            builder.setMessage(R.string.nvdb_confirm_retry_download_message);
                            builder.create().show();
                        } else {
                            startDownloadingNvdb(sb);
                        }
                    }
                }
            });
        } else {
            // Without a county cursor there is nothing to show, so the activity reports the error
            // and closes.
            Toast.makeText(this, R.string.database_error, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Deletes any existing road database file first, so the new download does not sit beside an
     * old copy. The builder's text is the comma-joined county id list, passed to the downloader
     * service as is.
     */
    private void startDownloadingNvdb(StringBuilder sb) {
        String dbPath = SqliteRoadDatabase.getDbFileName(this);
        File dbFile = new File(dbPath);
        if (dbFile.exists()) {
            LogUtility.i(TAG, "Found road db file, deleting...");
            dbFile.delete();
        }
        RoadDbDownloaderService.startRoadDbDownloaderService(this, sb.toString());
        AlertDialog alert = buildInformationAlertDialog(getString(R.string.roadmap_download_request_sent), null);
        alert.show();
    }


    /**
     * Builds a dialog with a title and an optional message. Its single OK button dismisses it and
     * also finishes the activity, so every path that shows one of these dialogs, including a
     * successful request, ends the county screen.
     */
    private AlertDialog buildInformationAlertDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.ok, (dialog, which) -> {
            dialog.dismiss();
            finish();
        });
        builder.setTitle(title);
        if (message != null) {
            builder.setMessage(message);
        }
        return builder.create();
    }
}
