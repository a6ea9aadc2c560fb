/*
 * Shows a full-screen, swipeable viewer over the shared static list
 * ImagePreviewLauncher.previewList, with a toolbar to delete, send, set as wallpaper or start a
 * slideshow for the current picture. On a normal launch the list is already filled, and the
 * position and delete permission come from intent extras. On an ACTION_VIEW launch a
 * FileListLoaderThread turns the URI into a file path and rebuilds the list from the images in
 * that file's folder. It then posts back the opened picture's index. Background work (FileDeleter,
 * WallpaperSetterThread, FileListLoaderThread) reports through the single Handler built in
 * onViewCreated, using Bundle string keys, and loadAdapter rebuilds the gallery whenever the list
 * or position changes.
 */
package com.lenovo.imageview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.common.ui.AlertDialogHelper;
import com.lenovo.common.ui.LinearLayoutEx;
import com.lenovo.common.ui.SimpleProgressDialog;
import com.lenovo.common.util.AnimationController;
import com.lenovo.common.util.AppState;
import com.lenovo.common.util.FileDeleter;
import com.lenovo.common.util.FileIcons;
import com.lenovo.common.util.FileItem;
import com.lenovo.common.util.FileUtils;
import com.lenovo.common.util.ProgressWorker;
import com.lenovo.common.util.ProgressWorkerThread;
import com.lenovo.common.util.StorageUtils;
import com.lenovo.lps.reaper.sdk.AnalyticsTracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ImageViewFragment extends Fragment implements GalleryAdapter.IconListener {

    /**
     * Host activity, stored in onAttach and used as the Context by every method and worker thread
     * started here.
     */
    public Activity activity;
    private Handler handler;
    private View headView = null;
    private View optionMenu = null;
    private ImageView backButton = null;
    private TextView titleView = null;
    private TextView numberView = null;
    private LinearLayoutEx wallpaperMenu;
    private TextView wallpaperText;
    private LinearLayoutEx deleteMenu;
    private TextView deleteText;
    private LinearLayout sendMenu;
    private TextView sendText;
    private LinearLayoutEx slideMenu;
    private TextView slideText;

    private ProgressDialog progressDialog = null;
    /**
     * prepareShareItem refills this with a clone of the current picture before each toolbar
     * action; send, wallpaper and delete all read element 0.
     */
    public List<FileItem> selectedItems = new ArrayList<FileItem>();

    private GalleryEx pictureGallery;
    private GalleryAdapter imageAdapter;
    /**
     * Current toolbar visibility, compared in toggleToolbar so the show or hide animation runs
     * only on a real change.
     */
    private boolean toolbarShown = false;
    /**
     * Set by onDestroy; once true, the handler drops every message a background thread still
     * delivers.
     */
    private boolean destroyed = false;
    private boolean fromViewIntent = false;
    private Uri imageUri = null;
    /**
     * Index of the shown picture in previewList, kept in step by the gallery's selection listener,
     * intent extras and the loader's result.
     */
    private int selPos = 0;
    private boolean canDelete = true;

    /////////////////////////////////////////////////////////////////
    // deleteProgress
    private SimpleProgressDialog deleteProgress;
    /**
     * Delete workers in flight: the update_over message pops the last one, and the progress
     * dialog's cancel stops the first.
     */
    private List<ProgressWorker> workers = new ArrayList<ProgressWorker>();
    private FileDeleter deleteWorker;
    /**
     * Time of the last accepted toolbar click, used by menuClickListener to drop rapid repeats; 0
     * means no recent click.
     */
    private long lastClickTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("FileBrowser", "ImageViewFragment onCreate ");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;

        // A VIEW launch names the picture through its data URI, so a VIEW intent without data
        // leaves nothing to show and closes the activity.
        if (Intent.ACTION_VIEW.equals(this.activity.getIntent().getAction())) {
            fromViewIntent = true;
            imageUri = this.activity.getIntent().getData();
            if (imageUri == null) {
                this.activity.finish();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.imageview_fragment, null);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // imageAdapter is null until loadAdapter has run; otherwise the adapter is told again
        // which position is current whenever the fragment resumes.
        if (imageAdapter != null)
            imageAdapter.onItemSelected(selPos);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The extra bottom bar view is shown with its background only on API 19+ devices that
        // report a navigation bar.
        if (Build.VERSION.SDK_INT >= 19 && StorageUtils.hasNavigationBar(activity)) {
            view.findViewById(R.id.file_navigation_bar).setBackgroundResource(R.drawable.native_image_bottom_bg);
            view.findViewById(R.id.file_navigation_bar).setVisibility(View.VISIBLE);
        }
        Intent iMain = activity.getIntent();
        // Extras from a normal launch; missing extras fall back to the first picture and to
        // allowing deletion.
        selPos = iMain.getIntExtra("image_sel_pos", 0);
        canDelete = iMain.getBooleanExtra("image_can_delete", true);

        pictureGallery = (GalleryEx) view.findViewById(R.id.pic_gallery);
        pictureGallery.setVerticalFadingEdgeEnabled(false);
        pictureGallery.setHorizontalFadingEdgeEnabled(false);
        // Taps and double taps on the gallery reach MySimpleGesture through this detector.
        pictureGallery.setDetector(new GestureDetector(getActivity(), new MySimpleGesture()));
        pictureGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Each swipe to a new picture hides the toolbar and notifies the adapter of the
                // new position.
                selPos = position;
                toggleToolbar(false);
                imageAdapter.onItemSelected(selPos);
                Log.v("FileBrowser", "ImageViewFragment onItemSelected mSelPos = " + selPos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        headView = view.findViewById(R.id.imageview_headview);
        optionMenu = view.findViewById(R.id.imageview_optionmenu);
        titleView = (TextView) view.findViewById(R.id.imageview_title);
        numberView = (TextView) view.findViewById(R.id.imageview_num);
        backButton = (ImageView) view.findViewById(R.id.imageview_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                activity.finish();
            }
        });

        wallpaperMenu = (LinearLayoutEx) view.findViewById(R.id.imageview_menu_wallpaper);
        // The integer tags are read back in menuClickListener's switch: 18 runs setWallpaper, 8
        // confirmDelete, 12 sendImage and 19 openSlider.
        wallpaperMenu.setTag(18);
        wallpaperMenu.setOnClickListener(menuClickListener);
        wallpaperText = (TextView) view.findViewById(R.id.imageview_menu_wallpaperText);

        deleteMenu = (LinearLayoutEx) view.findViewById(R.id.imageview_menu_delete);
        deleteMenu.setTag(8);
        deleteMenu.setOnClickListener(menuClickListener);
        deleteText = (TextView) view.findViewById(R.id.imageview_menu_deleteText);

        sendMenu = (LinearLayout) view.findViewById(R.id.imageview_menu_send);
        sendMenu.setTag(12);
        sendMenu.setOnClickListener(menuClickListener);
        sendText = (TextView) view.findViewById(R.id.imageview_menu_sendText);

        slideMenu = (LinearLayoutEx) view.findViewById(R.id.imageview_menu_slideview);
        slideMenu.setTag(19);
        slideMenu.setOnClickListener(menuClickListener);
        slideText = (TextView) view.findViewById(R.id.imageview_menu_slideviewText);
        // A slideshow needs at least two pictures; loadAdapter recomputes this visibility every
        // time the list changes.
        if (ImagePreviewLauncher.previewList.size() <= 1) {
            slideMenu.setVisibility(View.GONE);
        }
        // Created on the main thread, so messages from the worker threads are handled on the UI
        // thread; each Bundle carries one key, and the first matching branch wins.
        handler = new Handler(){
            public void handleMessage(Message paramMessage) {
                String str;
                Bundle localBundle = paramMessage.getData();
                if(!destroyed){
                    if ((str = localBundle.getString("update_msg")) != null) {
                        deleteProgress.setProgressText(str,0);
                    } else if((str = localBundle.getString("copy_error")) != null) {
                        StorageUtils.ToastHelper.show(activity,R.string.File_PasteError);
                    } else if ((str = localBundle.getString("update_max")) != null) {
                        // Progress values arrive as decimal strings and are parsed to long before
                        // reaching the delete dialog.
                        long maxValue = Long.parseLong(str);
                        if (deleteProgress != null) {
                            deleteProgress.setMaxValue(maxValue);
                        }
                    } else if ((str = localBundle.getString("update_value")) != null) {
                        long value = Long.parseLong(str);

                        if (deleteProgress != null) {
                            deleteProgress.setProgress(value);
                        }
                    } else if (localBundle.getString("update_over") != null) {
                        // The deletion has finished: the dialog closes and the gallery is rebuilt
                        // from previewList, which removeCurrentItem already shortened when the
                        // delete started.
                        Log.v("FileBrowser","handleMessage UPDATE_OVER");
                        if(deleteProgress != null)
                            deleteProgress.dismissDialog(false);
                        loadAdapter();
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        if(workers.size() > 0)
                            workers.remove(workers.size() - 1);
                    } else if ((str = localBundle.getString("set_wallpaper")) != null) {
                        if(progressDialog != null){
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        // The toast is the result word, a space, then the lowercased action label;
                        // if the strings were "Success" and "Set Wallpaper" it would read "Success
                        // set wallpaper".
                        String wallpaper = " " + activity.getResources().getString(R.string.File_SetWallPaper).toLowerCase();
                        if (str.equals("success"))
                            wallpaper = activity.getResources().getString(R.string.File_Success) + wallpaper;
                        else
                            wallpaper = activity.getResources().getString(R.string.File_Fail) + wallpaper;
                        StorageUtils.ToastHelper.showText(activity, wallpaper);
                    } else if ((str = localBundle.getString("update_imageview_list_over")) != null) {
                        // The loader sends the opened picture's index in the rebuilt list; it
                        // becomes selPos before loadAdapter, so the gallery opens on that picture.
                        int pos = Integer.valueOf(str);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        selPos = pos;
                        loadAdapter();
                    }
                }
            }
        };
        // A normal launch shows the prefilled list at once; a VIEW launch shows a non-cancelable
        // loading dialog until update_imageview_list_over arrives.
        if (fromViewIntent == false) {
            loadAdapter();
        } else if (imageUri != null) {
            new FileListLoaderThread(activity, handler, imageUri).start();
            progressDialog = ProgressDialog.show(activity, "", getString(R.string.File_Loading), true, false);
        }
    }

    /**
     * Rebuilds the gallery and title after a configuration change so the pictures are laid out for
     * the new screen.
     */
    public void refreshOnConfigChange(Configuration config) {
        loadAdapter();
        updateTitle();
    }

    /**
     * Repeats the launch handling of onAttach and onViewCreated for a newly delivered intent; the
     * extras are read only for a non-VIEW intent, and a VIEW intent without data finishes the
     * activity.
     */
    public void reloadFromIntent(Intent intent) {
        if (intent != null) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                fromViewIntent = true;
                imageUri = intent.getData();
                if (imageUri == null) {
                    activity.finish();
                    return;
                }
            } else {
                fromViewIntent = false;
            }
            if (imageAdapter != null) {
                imageAdapter.release();
                imageAdapter.recycle();
                imageAdapter = null;
            }
            // The gallery stays deactivated until loadAdapter sets it active again with the new
            // adapter.
            pictureGallery.setActivated(false);
            if (fromViewIntent == false) {
                selPos = intent.getIntExtra("image_sel_pos", 0);
                canDelete = intent.getBooleanExtra("image_can_delete", true);
                loadAdapter();
            } else {
                new FileListLoaderThread(activity, handler, imageUri).start();
                progressDialog = ProgressDialog.show(activity, "", getString(R.string.File_Loading), true, false);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////
    // internal function
    ////////////////////////////////////////////////////////////////////
    private class MySimpleGesture extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent paramMotionEvent) {
            Log.v("FileBrowser", "MySimpleGesture onDoubleTap enter");

            View clVSelected = pictureGallery.getSelectedView();
            // The event counts as consumed even when no zoomable ImageViewEx is selected, so
            // nothing else reacts to the double tap.
            if (null == clVSelected)
                return true;
            View clVFollowingVImageV = clVSelected.findViewById(R.id.myImageView);
            if (null == clVFollowingVImageV
                    || false == (clVFollowingVImageV instanceof ImageViewEx))
                return true;
            toggleToolbar(false);

            ImageViewEx mImageView = (ImageViewEx) clVFollowingVImageV;

            if (mImageView.getScale() > mImageView.getMiniZoom()) {
                mImageView.zoomTo(mImageView.getMiniZoom());
            } else {
                mImageView.zoomTo(mImageView.getMaxZoom());
            }
            return true;
        }

        /**
         * GestureDetector calls this only when no second tap follows, so a double tap never flips
         * the toolbar here.
         */
        public boolean onSingleTapConfirmed(MotionEvent paramMotionEvent) {
            Log.v("FileBrowser", "MySimpleGesture onSingleTapConfirmed enter");

            toggleToolbar(!toolbarShown);

            return true;
        }
    }

    /**
     * Replaces the gallery adapter with a fresh one over previewList, restores selPos and
     * refreshes the menu states; a null or empty list finishes the activity instead, e.g. after
     * deleting the last picture.
     */
    private void loadAdapter() {
        if (ImagePreviewLauncher.previewList != null
                && ImagePreviewLauncher.previewList.size() > 0) {
            // The old adapter is released and recycled before a new one replaces it, as in
            // onDestroy and reloadFromIntent.
            if (imageAdapter != null) {
                imageAdapter.release();
                imageAdapter.recycle();
                imageAdapter = null;
            }
            imageAdapter = new GalleryAdapter(getActivity());
            imageAdapter.setItems(ImagePreviewLauncher.previewList);
            imageAdapter.setListener(this);
            pictureGallery.setAdapter(imageAdapter);
            // selPos has already been clamped by removeCurrentItem or set by the loader, so it
            // points into the new list.
            pictureGallery.setSelection(selPos);
            pictureGallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
            {
                @Override
                public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
                {
                    // Returning false leaves long presses unconsumed.
                    return false;
                }
            });
            pictureGallery.setActivated(true);
            deleteMenu.setEnabledEx(canDelete);
            // Recomputed on every load, so a deletion that leaves one picture hides the slideshow
            // entry.
            slideMenu.setVisibility(ImagePreviewLauncher.previewList.size() <= 1 ? View.GONE : View.VISIBLE);
        } else activity.finish();
    }

    @Override
    public void onDestroy() {
        Log.v("FileBrowser", "ImageViewFragment onDestroy ");
        if (imageAdapter != null) {
            imageAdapter.release();
            imageAdapter.recycle();
            imageAdapter = null;
        }
        // Set after the adapter is released, so late messages from worker threads find the flag
        // and are ignored.
        this.destroyed = true;
        super.onDestroy();
    }

    /**
     * Posted 5000 ms after the toolbar is shown, so it hides itself when left untouched.
     */
    Runnable hideToolbarTask = new Runnable() {
        @Override
        public void run() {
            toggleToolbar(false);
        }
    };

    private void toggleToolbar(boolean showToolbar) {
        // Every call cancels any pending auto-hide, so showing the toolbar again restarts the 5 s
        // timer, and hiding it drops the timer.
        handler.removeCallbacks(hideToolbarTask);
        if (toolbarShown != showToolbar) {
            toolbarShown = showToolbar;
            Log.v("FileBrowser",
                    "ImageViewFragment showToolbar mToolbarShow = "
                            + toolbarShown);
            if (showToolbar) {
                // Title and counter are refreshed before the header slides in, so they match the
                // current picture.
                updateTitle();
                AnimationController animationController = new AnimationController();
                animationController.show(headView,
                        ImagePreviewLauncher.animationDuration, 0L);
                animationController.show(optionMenu,
                        ImagePreviewLauncher.animationDuration, 0L);
                handler.postDelayed(hideToolbarTask, 5000);
            } else {
                AnimationController animationController = new AnimationController();
                animationController.hide(headView,
                        ImagePreviewLauncher.animationDuration, 0L);
                animationController.hide(optionMenu,
                        ImagePreviewLauncher.animationDuration, 0L);
            }
        }
    }

    /**
     * Title is the file name without its extension, and the counter is 1-based: selPos 2 in a list
     * of 10 shows "3/10". An out-of-range selPos leaves both views unchanged.
     */
    private void updateTitle() {
        if (ImagePreviewLauncher.previewList != null && selPos >= 0
                && selPos < ImagePreviewLauncher.previewList.size()) {
            FileItem item = ImagePreviewLauncher.previewList.get(selPos);
            String title = FileUtils.getNameWithoutExtension(item.getText());
            if (titleView != null)
                titleView.setText(title);
            if (numberView != null)
                numberView.setText((selPos + 1) + "/"
                        + ImagePreviewLauncher.previewList.size());
        }
    }

    /**
     * Holds a clone of the current picture; any exception, such as an index outside an empty list,
     * leaves selectedItems empty.
     */
    private void prepareShareItem() {
        selectedItems.clear();
        try {
            FileItem originItem = ImagePreviewLauncher.previewList.get(selPos);
            FileItem newItem = (FileItem) originItem.clone();
            selectedItems.add(newItem);
        }
        catch (Exception cle) {
        }
    }

    /**
     * Removes the shown picture from the shared list under its lock, then clamps selPos. With 3
     * items and selPos 2, the list drops to 2 items and selPos becomes 1; an emptied list leaves
     * selPos at -1.
     */
    private void removeCurrentItem() {
        if (ImagePreviewLauncher.previewList != null) {
            synchronized (ImagePreviewLauncher.previewList) {
                if (selPos >= 0) {
                    if (selPos < ImagePreviewLauncher.previewList.size())
                        ImagePreviewLauncher.previewList.remove(selPos);
                    if (selPos >= ImagePreviewLauncher.previewList.size())
                        selPos = ImagePreviewLauncher.previewList.size() - 1;
                }
            }
        }
    }

    /**
     * Tries three routes in order: an activity for the ThirdWallpaperSupport action, then one for
     * the crop action, both given the file URI string under "path"; if neither resolves, the
     * wallpaper is set directly on a background thread.
     */
    private void setWallpaper() {
        Intent tools = new Intent();
        tools.setAction("android.intent.action.ThirdWallpaperSupport");
        ResolveInfo info = activity.getPackageManager().resolveActivity(tools,
                0);
        if (info != null) {
            tools.putExtra("path", Uri.fromFile(
                    new File(selectedItems.get(0).getPath())).toString());
            activity.startActivity(tools);

        } else {
            Intent toolInner = new Intent();
            toolInner.setAction("com.lenovo.themecenter.wallpaper.crop");
            ResolveInfo innerInfo = activity.getPackageManager().resolveActivity(
                    toolInner, 0);
            if (innerInfo != null) {
                toolInner.putExtra(
                        "path",
                        Uri.fromFile(new File(selectedItems.get(0).getPath()))
                                .toString());
                toolInner.putExtra("wallpreviewtype", "wallpaper");
                activity.startActivity(toolInner);

            } else {
                // A bounds-only decode reads the image size without loading pixels; a picture over
                // 4096 pixels on either side is refused with a toast.
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(selectedItems.get(0).getPath(), opt);
                if(opt.outHeight > 4096 || opt.outWidth > 4096)
                {
                    StorageUtils.ToastHelper.show(activity, R.string.File_LargeImageToast);
                } else {
                    // The thread reports back through set_wallpaper; any earlier progress dialog
                    // is closed before the new one is shown, so only one is tracked.
                    new WallpaperSetterThread(activity, handler, selectedItems.get(0).getPath()).start();
                    if (AppState.trackingEnabled)
                        AnalyticsTracker.getInstance().trackEvent("NativeImageView","setwallpaper",null,0);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    progressDialog = ProgressDialog.show(activity, "", getString(R.string.File_SetWallPapering), true, false);
                }
            }
        }
    }

    /**
     * A directory path is refused with a toast; a file is sent with ACTION_SEND using its MIME
     * type and file URI, and a failure to start the chooser is silently ignored.
     */
    private void sendImage() {
        boolean forbid = false;
        Intent sendIntent = new Intent();
        String pathName = new String(selectedItems.get(0).getPath());
        File file = new File(pathName);

        if (file.isDirectory()) {
            StorageUtils.ToastHelper.show(activity, R.string.File_SendFail_nofile);
        } else {
            Uri nuri = Uri.fromFile(file);
            String mimeType = FileUtils.getMimeType(activity,pathName);
            if (!forbid) {
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType(mimeType);
                sendIntent.putExtra(Intent.EXTRA_STREAM, nuri);
                try {
                    startActivity(sendIntent);
                } catch (Exception exception) {
                }
            } else {
                StorageUtils.ToastHelper.show(activity, R.string.drm_forwardforbidden_message);
            }
        }
    }

    /**
     * Opens the slideshow at the current position; a failure to start the activity only shows a
     * toast.
     */
    protected void openSlider(){
        Intent mIntent = new Intent(activity, ImageViewSliderActivity.class);
        mIntent.putExtra("image_sel_pos", selPos);
        try {
            startActivityForResult(mIntent, 100);
        } catch (Exception e) {
            StorageUtils.ToastHelper.show(activity, R.string.File_NoSuitableProgramToOpen);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The gallery is rebuilt from previewList after any returning activity, whatever the
        // request or result code.
        loadAdapter();
    }

    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // ignore a second click within 200 ms
            if(lastClickTime != 0 && System.currentTimeMillis() - lastClickTime < 200){
                // Resetting to 0 means the click after a dropped one is always accepted, however
                // fast it comes.
                lastClickTime = 0;
                return;
            }
            lastClickTime = System.currentTimeMillis();

            // prepareShareItem runs before every action, so each one works on the picture shown at
            // click time.
            if (view instanceof LinearLayout) {
                int buttonNum = (Integer) ((LinearLayout) view).getTag();
                prepareShareItem();
                switch (buttonNum) {
                    case 8:
                        confirmDelete();
                        break;
                    case 12:
                        sendImage();
                        break;
                    case 18:
                        setWallpaper();
                        break;
                    case 19:
                        openSlider();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Only the first registered worker is cancelled; the rest keep running.
     */
    private SimpleProgressDialog.CancelListener cancelListener = new SimpleProgressDialog.CancelListener() {
        @Override
        public void onCancel() {
            if (workers != null && workers.size() > 0) {
                ProgressWorker worker = workers.get(0);
                if (worker != null)
                    worker.cancel();
            }
        }
    };

    /**
     * The analytics event is recorded when the dialog opens, before the user confirms; OK runs
     * deleteImage and Cancel does nothing.
     */
    private void confirmDelete() {
        AlertDialogHelper myAlertDiagCom = new AlertDialogHelper(activity);
        if (AppState.trackingEnabled)
            AnalyticsTracker.getInstance().trackEvent("NativeImageView","Delete",null,0);
        myAlertDiagCom.setTextResources(R.string.File_deleteaskTitle,
                R.string.File_deleteaskCon, android.R.string.ok, android.R.string.cancel);
        myAlertDiagCom.setButtonListeners(confirmListener, cancelDialogListener);
        myAlertDiagCom.show();
    }

    private DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface arg0, int arg1) {
            deleteImage();
        }
    };

    private DialogInterface.OnClickListener cancelDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface arg0, int arg1) {
        }
    };

    /**
     * The order matters: the worker gets selectedItems and the handler before it is registered and
     * started, the progress dialog is shown first, and the picture is removed from previewList at
     * once while the file deletion runs; the gallery is rebuilt only when update_over arrives.
     */
    public void deleteImage() {
        deleteWorker = new FileDeleter();
        deleteWorker.setItems(selectedItems);
        deleteWorker.setHandler(handler);
        workers.add(deleteWorker);
        deleteProgress = new SimpleProgressDialog(activity, getString(R.string.File_delete));
        deleteProgress.setCancelListener(cancelListener);
        deleteProgress.show();
        new ProgressWorkerThread(activity, deleteWorker).start();
        removeCurrentItem();
    }

    @Override
    public void onLoadState(boolean arg) {
        if (wallpaperMenu != null) {
            wallpaperMenu.setEnabledEx(!arg);
        }
    }
    ////////////////////////////////////////////////////////////////////
    // set wall paper task
    ////////////////////////////////////////////////////////////////////
    public static class WallpaperSetterThread extends Thread {
        private Context context = null;
        private Handler handler = null;
        private Bitmap bitmap = null;
        private String path;

        public WallpaperSetterThread(Context c, Handler h, String mPath) {
            this.context = c;
            this.handler = h;
            this.path = mPath;
        }

        public void run() {
            super.run();
            // Defaults to "fail", so a null path or any exception in opening or setting the stream
            // still posts a failure.
            String strStatus = "fail";

            if (path != null) {
                try {
                    WallpaperManager wallpaperManager = WallpaperManager
                            .getInstance(context);
                    if (wallpaperManager != null) {
                        InputStream in = new FileInputStream(path);
                        try {
                            wallpaperManager.setStream(in);
                            strStatus = "success";
                        } finally {
                            // The stream is closed even when setStream throws; that exception then
                            // reaches the outer catch.
                            in.close();
                        }
                        Log.v("FileBrowser",
                                "FBSetWWallpaperThread wallpaperManager setBitmap");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    strStatus = "fail";
                    Log.v("FileBrowser",
                            "FBSetWWallpaperThread wallpaperManager setBitmap fail");
                }
            }

            Bundle b = new Bundle();
            b.putString("set_wallpaper", strStatus);
            Message m = handler.obtainMessage();
            m.setData(b);
            handler.sendMessage(m);
        }

        public void start() {
            super.start();
        }
    }//End Class WallpaperSetterThread

    /**
     * File list loading thread.
     */

    private class FileListLoaderThread extends Thread {

        private Context context;
        private Handler handler;
        private Uri uri;
        private boolean cancelled = false;

        public FileListLoaderThread(Context paramContext, Handler handler, Uri uri){
            this.uri = uri;
            this.context = paramContext;
            this.handler = handler;
        }

        /**
         * Resolves the URI to a path: a file URI gives its decoded path, any other scheme is
         * queried for the first row's DATA column. The folder is then scanned in listFiles order,
         * keeping image types: opening c.png in a folder of a.txt, b.jpg and c.png builds [b.jpg,
         * c.png] with filePos 1.
         */
        public void run()
        {
            super.run();
            String selfilename = null;

            if(uri.getScheme().equals("file")){
                // the decoded path: %20 and other escapes become the file's own characters
                selfilename = uri.getPath();
            } else {
                String[] proj = { MediaStore.Images.Media.DATA };
                Cursor actualimagecursor = context.getContentResolver().query(uri,proj,null,null,null);
                if(actualimagecursor != null) {
                    try {
                        int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        if (actualimagecursor.moveToFirst())
                            selfilename = actualimagecursor.getString(actual_image_column_index);
                    } catch (Exception e) {
                        // Any cursor failure leaves the path null, so the list stays empty and
                        // loadAdapter closes the viewer.
                        selfilename = null;
                    } finally {
                        actualimagecursor.close();
                    }
                }
            }
            // previewList is replaced on this worker thread before update_imageview_list_over is
            // posted, so the handler's loadAdapter sees the new list. With no file or folder found
            // it stays empty and loadAdapter closes the viewer.
            ImagePreviewLauncher.previewList = new ArrayList<FileItem>();
            // Stays 0 when no listed path equals the resolved path exactly, so the gallery then
            // opens on the first image.
            int filePos = 0;
            if (!TextUtils.isEmpty(selfilename)) {
                File file = new File(selfilename);
                File[] files = null;

                try {
                    // A path without a parent makes new File(null) throw, which is caught, leaving
                    // files null and the list empty.
                    file = new File(file.getParent());
                    files = file.listFiles();
                }catch (Exception e){
                }
                if(files != null) {
                    for (int i = 0; i < files.length; i++) {
                        String np = files[i].getAbsolutePath();
                        String mimeType = FileUtils.getMimeType(context, np);
                        if(FileUtils.isImage(mimeType)) {
                            FileItem item = new FileItem(np, FileIcons.imageGridDefault);
                            item.setText(files[i].getName());
                            ImagePreviewLauncher.previewList.add(item);
                            if (np.equals(selfilename)) {
                                filePos = ImagePreviewLauncher.previewList.size() - 1;
                            }
                        }
                    }
                }
            }
            // The result is posted only while the thread is not cancelled.
            if (!cancelled) {
                Bundle b = new Bundle();
                b.putString("update_imageview_list_over", String.valueOf(filePos));
                Message m = handler.obtainMessage();
                m.setData(b);
                handler.sendMessage(m);
            }
        }

        public void start() {
            super.start();
        }
    }
    ////////////////////////////////////////////////////////////////////
}
