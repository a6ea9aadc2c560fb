/*
 * Serves a read-only list of category folders under AppState.rootPathNative as a cursor with _id,
 * category and path columns. query first calls getCategoryPaths, which fills the static path
 * fields and the parallel name and path arrays on its first call and returns the cached array
 * after that. With no selection, query returns every category; with a selection, it returns the
 * one matching row or null. Folders that don't exist are created as they are returned. delete and
 * update return 0, and insert and getType return null.
 */
package com.lenovo.FileBrowser;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.common.util.AppState;
import com.lenovo.common.util.FileUtils;
import com.lenovo.common.util.StorageUtils;

import java.io.File;

public class FileBrowserProviderPad extends ContentProvider
{
    /**
     * The authority under which the provider is reached; query does not read the URI itself.
     */
    public static final Uri AUTHORITY_URI = Uri.parse("content://com.lenovo.filemanagerpad.provider");

    /**
     * Category names reported in the cursor's category column; a selection is matched against
     * these.
     */
    private static String picturesCategory = "MyPictures";

    private static String videosCategory = "MyVideos";

    private static String musicCategory = "MyMusic";

    private static String audiosCategory = "MyAudios";

    private static String contactsCategory = "MyContacts";

    private static String othersCategory = "MyOthers";

    private static String bluetoothCategory = "MyBluetooth";

    private static String dcimCategory = "MyDCIM";

    private static String documentCategory = "MyDocument";

    private static String downloadCategory = "MyDownload";

    private static String downloadPicturesCategory = "MyDownloadPictures";

    private static String downloadVideosCategory = "MyDownloadVideos";

    private static String downloadAudiosCategory = "MyDownloadAudios";

    private static String downloadApplicationsCategory = "MyDownloadApplications";

    private static String downloadOthersCategory = "MyDownloadOthers";

    private static String[] categories;

    private static String picturesPath = null;

    private static String moviesPath = null;

    private static String musicPath = null;

    private static String audioPath = null;

    private static String contactPath = null;

    private static String documentPath = null;

    private static String dcimPath = null;

    private static String bluetoothPath = null;

    private static String otherPath = null;

    /**
     * The public download paths stay null until getCategoryPaths has run once.
     */
    public static String downloadPath = null;

    public static String downloadPicturesPath = null;

    public static String downloadVideosPath = null;

    public static String downloadAudioPath = null;

    public static String downloadApplicationsPath = null;

    public static String downloadOthersPath = null;

    /**
     * Parallel to defaultTitleResIds: index i names the folder whose title is string resource i.
     */
    public static final String[] defaultNames = new String[] { "Download", "DCIM", "Audio", "Bluetooth", "Contact" };

    public static final int[] defaultTitleResIds = new int[] { R.string.File_MyDownloads, R.string.File_MyDCIM, R.string.File_MyAudios,R.string.File_MyBluetooth,R.string.File_MyContacts};

    private static String[] defaultPaths;

    private static String[] categoryPaths;

    @Override
    public int delete(Uri uri,String selection,String[] selectionArgs){
        return 0;
    }

    @Override
    public String getType(Uri uri){
        return null;
    }

    @Override
    public Uri insert(Uri uri,ContentValues values){
        return null;
    }

    @Override
    public boolean onCreate(){
        // Runs when the provider is created, before it serves any query.
        StorageUtils.initStorage(getContext());
        return true;
    }

    /**
     * Only logged by query, and getCategoryPaths has set it to 1 by then.
     */
    private static int lastOperator = 0;

    public static String[] getCategoryPaths(){
        // Cached after the first call, so a later change to AppState.rootPathNative is not picked
        // up.
        if (categoryPaths != null) {
            return categoryPaths;
        }

        picturesPath = AppState.rootPathNative + "/Pictures";
        moviesPath = AppState.rootPathNative + "/Movies";
        musicPath = AppState.rootPathNative + "/Music";
        audioPath = AppState.rootPathNative + "/Audio";
        contactPath = AppState.rootPathNative + "/Contact";
        documentPath = AppState.rootPathNative + "/Document";
        dcimPath = AppState.rootPathNative + "/DCIM";
        bluetoothPath = AppState.rootPathNative + "/Bluetooth";
        otherPath = AppState.rootPathNative + "/Others";
        downloadPath = AppState.rootPathNative + "/Download";

        // The download subfolders are built from downloadPath and are not among the cursor rows.
        downloadPicturesPath = downloadPath + "/Pictures";
        downloadVideosPath = downloadPath + "/Videos";
        downloadAudioPath = downloadPath + "/Audio";
        downloadApplicationsPath = downloadPath + "/Applications";
        downloadOthersPath = downloadPath + "/Others";

        lastOperator = 1;
        // categories and defaultPaths are parallel, with 10 entries each. Index i of one must
        // match index i of the other, and query returns that index as _id. categories stays
        // sorted case-insensitively: query looks a name up by binary search.
        categories = new String[] { audiosCategory, bluetoothCategory, contactsCategory, dcimCategory, documentCategory,
                downloadCategory, musicCategory,
                othersCategory, picturesCategory, videosCategory };

        defaultPaths = new String[] {
        AppState.rootPathNative + "/Audio", // Audio
                AppState.rootPathNative + "/Bluetooth", // Bluetooth
                AppState.rootPathNative + "/Contact", // Contacts
                AppState.rootPathNative + "/DCIM", // DCIM
                AppState.rootPathNative + "/Document", // Document
                AppState.rootPathNative + "/Download", // Download
                AppState.rootPathNative + "/Music", // Music
                AppState.rootPathNative + "/Others", // Others
                AppState.rootPathNative + "/Pictures", // Pictures
                AppState.rootPathNative + "/Movies" // Videos
        };

        // categoryPaths is the same array as defaultPaths, so query reads the defaults.
        categoryPaths = defaultPaths;
        return categoryPaths;
    }

    @Override
    public Cursor query(Uri uri,String[] projection,String selection,String[] selectionArgs,String sortOrder){
        // categories and categoryPaths are set only by getCategoryPaths.
        getCategoryPaths();
        Log.v("FileManagerProvider","Query operator: "+lastOperator+"; selection: "+selection);

        MatrixCursor c = new MatrixCursor(new String[] { "_id", "category", "path" });
        // A null selection lists all 10 rows in category order, from _id 0 for MyAudios to 9 for
        // MyVideos.
        if (selection == null) {
            for (int i = 0; i < categories.length; i++) {
                File target = new File(categoryPaths[i]);
                if (!target.exists()) {
                    // mkdir makes only the final folder; the row is added whatever mkdir returns.
                    target.mkdir();
                }
                c.addRow(new Object[] { i, categories[i], categoryPaths[i] });
            }
        } else {
            // A found name gives its index, which is used for both arrays; for example, "MyDCIM"
            // gives 3 and rootPathNative + "/DCIM".
            int index = FileUtils.indexOfExtension(categories,selection);
            Log.v("FileManagerProvider","Binary search on category list: "+index);
            if (index >= 0) {
                File target = new File(categoryPaths[index]);
                if (!target.exists()) {
                    target.mkdir();
                }
                c.addRow(new Object[] { index, categories[index], categoryPaths[index] });
            } else {
                // An unknown name returns null rather than an empty cursor, after the unused
                // cursor is closed.
                c.close();
                c = null;
            }
        }
        return c;
    }

    @Override
    public int update(Uri uri,ContentValues values,String selection,String[] selectionArgs){
        return 0;
    }

}
