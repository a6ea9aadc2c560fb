package com.lenovo.FileBrowser.activities;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.common.util.CoreTestSupport;
import com.lenovo.common.util.FileItem;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Starts the browser's launcher entry on a mounted storage and drives its views. */
public final class BrowserTestSupport {

    public interface Check {
        boolean ok() throws Exception;
    }

    private static ActivityController<FileBrowserActivity> current;

    public static File root() {
        return Environment.getExternalStorageDirectory();
    }

    /** Mounts the primary storage (the run makes its own files) and starts the launcher entry. */
    public static ActivityController<FileBrowserActivity> start() throws Exception {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    public static ActivityController<FileBrowserActivity> start(Intent intent) throws Exception {
        return start(intent, null);
    }

    /** card, when given, is mounted as a removable SD card beside the primary storage. */
    public static ActivityController<FileBrowserActivity> start(Intent intent, File card) throws Exception {
        CoreTestSupport.mountStorage(card);
        return launch(intent);
    }

    /** Starts the launcher entry on the storage as mounted now. */
    public static ActivityController<FileBrowserActivity> launch(Intent intent) throws Exception {
        ActivityController<FileBrowserActivity> controller = Robolectric.buildActivity(
                FileBrowserActivity.class, intent).setup().visible();
        current = controller;
        waitFor(new Check() {
            public boolean ok() {
                return controller.get().isFinishing() || !names(list(controller.get())).isEmpty();
            }
        });
        return controller;
    }

    /** Ends the started activity, so the process-wide holders it took are released. */
    public static void stop() throws Exception {
        if (current != null) {
            settle();
            current.pause().stop().destroy();
            current = null;
            settle();
        }
    }

    /** Runs the main looper while the background workers post to it, until check holds (at most 30 s). */
    public static void waitFor(Check check) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (check.ok()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("timed out", check.ok());
    }

    /** Lets posted work and the 200 ms double-tap guard pass. */
    public static void settle() throws Exception {
        for (int i = 0; i < 15; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    public static FileDetailListFragment detail(FileBrowserMain activity) {
        return (FileDetailListFragment) activity.getFragmentManager().findFragmentById(R.id.details);
    }

    public static ListView list(FileBrowserMain activity) {
        return (ListView) activity.findViewById(R.id.myList);
    }

    public static List<String> names(AdapterView<?> view) {
        List<String> names = new ArrayList<String>();
        Adapter adapter = view.getAdapter();
        if (adapter == null) {
            return names;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof FileItem) {
                names.add(((FileItem) item).getText());
            }
        }
        return names;
    }

    /** Taps the row showing name, as a finger would (list rows follow the search header). */
    public static void tap(AdapterView<?> view, String name) throws Exception {
        Adapter adapter = view.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof FileItem && name.equals(((FileItem) item).getText())) {
                view.performItemClick(adapter.getView(i, null, (ViewGroup) view), i, adapter.getItemId(i));
                settle();
                return;
            }
        }
        throw new AssertionError(name + " not in " + names(view));
    }

    public static void click(FileBrowserMain activity, int id) throws Exception {
        View view = activity.findViewById(id);
        assertTrue("view " + activity.getResources().getResourceEntryName(id) + " shown", view.isShown());
        view.performClick();
        settle();
    }

    /** The Back key as the device sends it: down, then up. */
    public static void back(FileBrowserMain activity) throws Exception {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    public static String text(FileBrowserMain activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }
}
