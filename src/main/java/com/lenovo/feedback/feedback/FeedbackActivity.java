/*
 * Drives the feedback form screen. It reads the target app and entry point from the launching
 * intent, then lets the user type text against a counter, attach up to five photos, and optionally
 * include a captured log and a picked big log; everything is sent as one CommitPacket through
 * FeedbackManager. onCreate runs initExtras, prepareData, findViews, setListeners, setViews,
 * setupPhotos and setupLog in that order, because each later step reads fields filled by earlier
 * ones. The photos list, logPath and bigLogPath are shared state: updateDataUsage reads them to
 * show the upload size, and onSubmitClick reads them to fill the packet. A submission passes
 * through a chain of dialogs before submitPacket, and the outcome comes back through the
 * CommitListener methods onResult and isCancelled.
 */
package com.lenovo.feedback.feedback;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.feedback.BaseActivity;
import com.lenovo.feedback.FeedbackConfig;
import com.lenovo.feedback.bean.ModuleBean;
import com.lenovo.feedback.state.FeedbackState;
import com.lenovo.feedback.data.FeedbackDatabase;
import com.lenovo.feedback.dialog.TipDialogHelper;
import com.lenovo.feedback.editimage.ImageEditActivity;
import com.lenovo.feedback.log.LogState;
import com.lenovo.feedback.model.CommitTask;
import com.lenovo.feedback.model.CommitTask.CommitPacket;
import com.lenovo.feedback.model.ResultPacket;
import com.lenovo.feedback.setting.ContactsStorage;
import com.lenovo.feedback.setting.SettingsActivity;
import com.lenovo.feedback.util.BitmapUtils;
import com.lenovo.feedback.util.FileUtils;
import com.lenovo.feedback.util.LogFileTask;
import com.lenovo.feedback.util.Logger;
import com.lenovo.lenovoabout.system.NetworkChecker;
import com.lenovo.feedback.util.PackageUtils;
import com.lenovo.feedback.util.ToastUtils;
import com.lenovo.feedback.util.UriUtil;
import com.lenovo.feedback.util.ViewUtils;
import com.lenovo.feedback.widget.ImageDialog;
import com.lenovo.feedback.widget.ListenMenuEditText;
import com.lenovo.feedback.widget.UnscrollGridView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own CommitTask.CommitListener. commitFeedback receives this activity, reports back
 * through onResult, and can read the committing flag through isCancelled.
 */
public class FeedbackActivity extends BaseActivity implements CommitTask.CommitListener {
    private final String tag = FeedbackActivity.class.getSimpleName();

    // for imagelist
    private final int maxPhotos = 10;
    private final int photoRemoveIndex = 5;
    /**
     * Limit for the remaining-character counter and the too-long toasts; the counter shows this
     * minus the current length, clamped at 0.
     */
    private final int maxTextLength = 140;

    /**
     * Byte total last shown by updateDataUsage; it is rebuilt from zero on every call, not
     * adjusted incrementally.
     */
    private long dataSize = 0;
    /**
     * Set once a usable log path exists, either taken from LogState or when MainHandler receives
     * the capture result.
     */
    private boolean logReady = false;
    /**
     * Mirrors LogState's caught-log flag; when true, the existing log is reused instead of
     * starting LogFileTask, and the log still counts when no SD card is mounted.
     */
    private boolean logCaught = false;
    /**
     * Value returned by isCancelled. submitPacket clears it before each send; the progress
     * dialog's cancel button sets it, and so does onResult when it dismisses the dialog.
     */
    private boolean committing;
    /**
     * Add-tile image; its decoded width and height are kept because addPhoto samples picked photos
     * down to twice these dimensions.
     */
    private Bitmap addPicBitmap;
    private int addPicWidth;
    private int addPicHeight;
    /**
     * Delete badge drawn on each photo tile; its width and height set the padding around the photo
     * in PhotoAdapter.
     */
    private Bitmap delBitmap;
    private int delWidth;
    private int delHeight;
    /**
     * Backing list of the photo grid: photo items followed by a TYPE_ADD tile at the end. The add
     * tile is dropped once five photos are present and is put back by removePhoto.
     */
    private ArrayList<PhotoItem> photos = new ArrayList<PhotoItem>();
    private final int maxPhotoSlots = 10;
    private String pkgName; // required
    /**
     * The -1 comes from the getIntExtra default in initExtras, and prepareData replaces it with
     * the installed package's versionCode.
     */
    private int versionCode; // required -1代表not set
    private String versionName; // optional
    private String appName; // optional
    private String updateTime; // optional
    private String versionType; // optional
    private String entry; // optional
    /**
     * Problem type passed in by the caller; its name labels the form and fills the packet text
     * when the edit box is empty, and a "suggest" type starts with the log checkbox unchecked.
     */
    private ModuleEntry bugType;
    /**
     * Image path resolved from the launching intent; when non-empty, setupPhotos adds it as the
     * first photo.
     */
    String initialImagePath;
    /**
     * Small log file path, taken from LogState or from createLogPath, and replaced by MainHandler
     * when the capture reports a file path.
     */
    private String logPath;
    /**
     * File picked through the file browser (request 10). It is counted in the data size whether or
     * not the log box is checked, sent as crashLogPath, and cleared after a successful submit that
     * keeps the form open.
     */
    private String bigLogPath;
    /**
     * True only for the "about" entry; it shows the back button and the my-feedback and
     * my-information items, and it makes onCreateOptionsMenu inflate the feedback menu.
     */
    public boolean aboutMode = false;
    /**
     * One packet instance is reused across attempts: onSubmitClick fills the attachment paths,
     * submitPacket fills the rest, and the settings result (request 20) resubmits this same
     * object.
     */
    private CommitPacket packet = new CommitPacket();
    FeedbackManager feedbackManager;
    private String appSource = "";// current app source
    /**
     * Kept as the string "true" or "false"; it stays "false" when the source package's info cannot
     * be found.
     */
    private String builtIn = "false";// if app source is built-in
    /**
     * When non-empty, this value takes precedence over bugType.type for packet.type.
     */
    private String bugModuleType;// module type need filtered
    /**
     * Created lazily in setupLog and handed to LogFileTask through LogCompleteListener.getHandler.
     */
    private MainHandler mainHandler;
    List<ModuleBean> moduleList = null;
    /**
     * Start and end times are used only to log how long the commit took.
     */
    long commitStartTime;
    long commitEndTime;

    // View
    private TextView dataUsageView;
    private ListenMenuEditText suggestEdit;
    private CheckBox logCheck;
    private UnscrollGridView photoGrid;
    private PhotoAdapter photoAdapter;
    private Button submitButton;
    private Button fileSubmitButton;
    private TextView textCountView;
    private ProgressBar logProgress;
    private ProgressDialog progressDialog;
    private Bitmap bitmap;
    // receiver
    private MediaReceiver sdReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init
        FeedbackDatabase.init(this);
        // The theme extra is stored in the shared FeedbackConfig before configTheme and
        // setContentView; submitPacket later reads it again to choose the progress dialog theme.
        FeedbackConfig.text = getIntent().getStringExtra("theme");
        super.configTheme();
        setContentView(R.layout.fb_activity_feedback);
        super.configActionBar();
        Logger.d(getClass(), "进入意见反馈界面FeedbackActivity");
        // ADJUST_RESIZE shrinks the window when the soft keyboard opens, so the edit box and
        // buttons are not hidden behind it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        committing = false;
        feedbackManager = FeedbackManager.getInstance(this);
        // prepareData reads entry, pkgName, appName, versionCode and versionName as set by
        // initExtras, and setListeners and setViews need the views found by findViews, so this
        // order must be kept.
        initExtras();
        prepareData();
        findViews();
        setListeners();
        setViews();
        // For the "up" entry the settings screen opens on top the first time only; the flag saved
        // through FeedbackManager stops later launches from opening it again.
        if ("up".equals(entry)) {
            boolean opened = feedbackManager.isOpenSetting();
            if (!opened) {
                feedbackManager.setOpenSetting(true);
                Intent intent = new Intent(FeedbackActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        }
        // setupPhotos needs the photoAdapter created in setListeners. setupLog runs last, so
        // during onCreate the logCaught check in setListeners still sees the field's default
        // false.
        setupPhotos();
        setupLog();
    }

    /**
     * Turns the entry extra into mode flags and fills missing app metadata from the installed
     * package: intent values win, and PackageManager fills only the gaps. For example, with no
     * pkgname extra, pkgName becomes this app's own package, and appName, versionName and a -1
     * versionCode come from its PackageInfo.
     */
    @Override
    protected void prepareData() {
        super.prepareData();
        if ("notificationcenter".equals(entry)) {
            // Notification-center mode hides the back button in setViews and blocks back through
            // FeedbackState; onDestroy resets notificationCenter.
            FeedbackState.notificationCenter = true;
            FeedbackState.backButtonAllowed = false;
        } else if ("about".equals(entry)) {
            aboutMode = true;
        }
        if (TextUtils.isEmpty(pkgName)) {
            pkgName = getPackageName();
        }
        // If the package is not installed, the failure is only logged and the intent values,
        // including a -1 versionCode, stay as they are.
        try {
            PackageInfo pkg = getPackageManager().getPackageInfo(pkgName, 0);
            if (TextUtils.isEmpty(appName)) {
                appName = getPackageManager().getApplicationLabel(pkg.applicationInfo).toString();
            }
            if (versionCode == -1) {
                versionCode = pkg.versionCode;
            }
            if (TextUtils.isEmpty(versionName)) {
                versionName = pkg.versionName;
            }
        } catch (Exception e) {
            Logger.e(getClass(), e.toString());
        }

        appSource = PackageUtils.getSourcePackage(mContext);
        Logger.d(getClass(), "current packagename(source)：" + appSource);
        PackageManager pm = mContext.getPackageManager();
        try {
            // GET_UNINSTALLED_PACKAGES lets the lookup also find packages that were uninstalled
            // but kept their data.
            PackageInfo packageInfo = pm.getPackageInfo(appSource, PackageManager.GET_UNINSTALLED_PACKAGES);
            boolean flag = PackageUtils.isSystemApp(packageInfo);
            builtIn = flag + "";
            Logger.d(getClass(), "the app is bulit-in system application:" + builtIn);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
            Logger.e(getClass(), "cannot find the app PackageInfo", e);
        }

    }

    /**
     * Reads only the launching intent; missing string extras stay null and version_code defaults
     * to -1.
     */
    @Override
    protected void initExtras() {
        super.initExtras();
        // A path resolved from the launching intent's data, which lets an image shared into this
        // screen become the first attachment.
        initialImagePath = UriUtil.getPath(getApplicationContext(), getIntent());
        pkgName = getIntent().getStringExtra("pkgname");
        bugType = (ModuleEntry) getIntent().getSerializableExtra("bugType");
        appName = getIntent().getStringExtra("appName");
        versionCode = getIntent().getIntExtra("version_code", -1);
        versionName = getIntent().getStringExtra("version_name");
        updateTime = getIntent().getStringExtra("update_time");
        versionType = getIntent().getStringExtra("version_type");
        entry = getIntent().getStringExtra("entry");
        bugModuleType = getIntent().getStringExtra("bugModuleType");
    }

    @Override
    protected void findViews() {
        super.findViews();
        logProgress = (ProgressBar) findViewById(R.id.log_progress);
        dataUsageView = (TextView) findViewById(R.id.data_usage);
        textCountView = (TextView) findViewById(R.id.text_count);
        suggestEdit = (ListenMenuEditText) findViewById(R.id.lenovo_suggest_edit);
        photoGrid = (UnscrollGridView) findViewById(R.id.photo_list);
        submitButton = (Button) findViewById(R.id.lenovo_suggest_btn);
        fileSubmitButton = (Button) findViewById(R.id.fileSubmitBtn);
        logCheck = (CheckBox) findViewById(R.id.log_check);
    }

    /**
     * Called for context-menu actions on the edit box; when the text is already at or past
     * maxTextLength and the action is paste, the too-long toast is shown.
     */
    private ListenMenuEditText.TextContextMenuItemListener textMenuListener = new ListenMenuEditText.TextContextMenuItemListener() {

        @Override
        public void onTextContextMenuItem(int id) {
            if (suggestEdit.length() >= maxTextLength) {
                if (android.R.id.paste == id) {
                    Toast.makeText(FeedbackActivity.this, R.string.fb_error_fb_texttolong, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Keeps the counter, the size label and the submit button in step with the text.
     * textLimitWarned makes the too-long toast appear once per crossing of the limit and resets
     * when the length drops below maxTextLength.
     */
    TextWatcher textWatcher = new TextWatcher() {
        private boolean textLimitWarned = false;

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            // Both the before and the on-change callbacks refresh the counter and the size, but
            // only onTextChanged sees the new text.
            updateTextCount();
            updateDataUsage();
        }

        @Override
        public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
            updateTextCount();
            updateDataUsage();
            // Example: typing the 140th character shows one toast; typing more shows nothing until
            // deletions bring the length back to 139, which resets the flag.
            if (suggestEdit.length() >= maxTextLength && !textLimitWarned) {
                textLimitWarned = true;
                Toast.makeText(FeedbackActivity.this, R.string.fb_error_fb_texttolong, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The submit button is only updated after the change has been applied, so
            // trimmed-empty text disables it.
            updateSubmitState();
            if (suggestEdit.length() < maxTextLength) {
                textLimitWarned = false;
            }
        }
    };

    @Override
    protected void setListeners() {
        super.setListeners();
        // The media receiver is registered here and unregistered in onDestroy when sdReceiver is
        // non-null.
        registerSdReceiver();
        IntentFilter intent = new IntentFilter();
        intent.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        submitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before the submit checks, which may open dialogs.
                ViewUtils.hideKeyboard(mContext, v);
                onSubmitClick();
            }
        });
        fileSubmitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilePicker();
            }
        });
        suggestEdit.addTextChangedListener(textWatcher);
        suggestEdit.setOnTextContextMenuItemListener(textMenuListener);
        // Caps the edit box at a third of the screen height, e.g. 640 px on a 1920 px tall
        // display.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        suggestEdit.setMaxHeight(dm.heightPixels / 3);
        // Initial log checkbox state: checked when a log was already caught. Otherwise it is
        // unchecked for a "suggest" bug type or a missing SD card, and checked in every other
        // case. The progress bar is hidden in every branch.
        if (logCaught) {
            logCheck.setChecked(true);
        } else {
            boolean sdfound = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            // suggest类型不附日志
            if ((bugType != null && bugType.type.equals("suggest")) || !sdfound) {
                logCheck.setChecked(false);
                logProgress.setVisibility(View.GONE);
            } else {
                logCheck.setChecked(true);
                if (logReady) {
                    logProgress.setVisibility(View.GONE);
                } else {
                    logProgress.setVisibility(View.GONE);
                }
            }
        }
        // Checking the box reuses a caught log or starts a capture. With no SD card it reverts the
        // box and shows a toast. Each change ends with a size recalculation.
        logCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (logCaught) {
                        updateDataUsage();
                        return;
                    } else {
                        boolean sdfound = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
                        if (sdfound) {
                            // A null logPath means no capture was started (for example,
                            // createLogPath found no SD card), so checking the box starts one
                            // through setupLog.
                            if (logPath == null) {
                                logProgress.setVisibility(View.GONE);
                                setupLog();
                            }
                        } else {
                            // Unchecking inside the listener calls it again with isChecked false,
                            // and that call hides the progress bar and recomputes the size.
                            logCheck.setChecked(false);
                            Toast.makeText(FeedbackActivity.this, getString(R.string.fb_error_sdnotfound), Toast.LENGTH_SHORT).show();
                        }
                    }

                }
                if (logProgress.getVisibility() == View.VISIBLE && !isChecked) {
                    logProgress.setVisibility(View.GONE);
                }

                updateDataUsage();
            }
        });
        photoAdapter = new PhotoAdapter();
        photoGrid.setAdapter(photoAdapter);
        // position indexes photos directly because the adapter reads the same list; any exception
        // is only logged.
        photoGrid.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    PhotoItem item = (PhotoItem) photos.get(position);
                    onPhotoClick(item, position);
                } catch (Exception e) {
                    Logger.e(tag, "onItemClick", e);
                }

            }
        });
        // Every notifyDataSetChanged after a photo is added, replaced or removed refreshes the
        // size label.
        photoAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateDataUsage();
            }
        });
    }

    /**
     * add menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only notification-center and about modes inflate the fb_feedback menu; other entries
        // defer to the base class.
        if (!FeedbackState.notificationCenter && !aboutMode) {
            return super.onCreateOptionsMenu(menu);
        } else {
            getMenuInflater().inflate(R.menu.fb_feedback, menu);
        }
        return true;
    }

    @Override
    protected void setViews() {
        super.setViews();
        setTitle(R.string.fb_feedback);
        // Notification-center mode hides the back button; about mode shows it; both also show the
        // my-feedback and my-information entries.
        if (FeedbackState.notificationCenter) {
            hideBackButton();
            showMyFeedback();
            showMyInformation();
        } else if (aboutMode) {
            showBackButton();
            showMyFeedback();
            showMyInformation();
        } else {
            showBackButton();
        }
        if (bugType != null) {
            TextView typeTextView = (TextView) findViewById(R.id.buginfo);
            typeTextView.setVisibility(View.VISIBLE);
            typeTextView.setText(getString(R.string.fb_type) + ":" + bugType.name);
        }
        // The app card appears only when both the name and the package are known; the icon falls
        // back to fb_ic_launcher if the package cannot be found.
        if (!TextUtils.isEmpty(appName) && !TextUtils.isEmpty(pkgName)) {
            View appInfoView = findViewById(R.id.appinfo);
            appInfoView.setVisibility(View.VISIBLE);
            ImageView iconView = (ImageView) appInfoView.findViewById(R.id.icon);
            PackageManager pm = getPackageManager();
            Drawable drawable = getResources().getDrawable(R.drawable.fb_ic_launcher);
            try {
                PackageInfo info = getPackageManager().getPackageInfo(pkgName, 0);
                drawable = info.applicationInfo.loadIcon(pm);
            } catch (NameNotFoundException e) {
                e.printStackTrace();
            }
            iconView.setImageDrawable(drawable);

            TextView appNameView = (TextView) appInfoView.findViewById(R.id.listitem_name);
            appNameView.setText(appName);
            if (!TextUtils.isEmpty(versionName)) {
                TextView versionNameView = (TextView) appInfoView.findViewById(R.id.listitem_version);
                versionNameView.setText(getString(R.string.fb_version_name) + ":" + versionName);
            }
            if (!TextUtils.isEmpty(updateTime)) {
                TextView timeView = (TextView) appInfoView.findViewById(R.id.listitem_updatetime);
                timeView.setVisibility(View.VISIBLE);
                timeView.setText(getString(R.string.fb_udpate_time) + ":" + updateTime);
            }
        }
        // Sets the initial state: submit is disabled while the text is empty, and the size label
        // shows the starting total.
        updateSubmitState();
        updateDataUsage();
    }

    /**
     * Decodes the add and delete icons, recording their sizes through BitmapFactory.Options, then
     * seeds the list with the add tile. This must run before addPhoto, which would otherwise
     * sample images against zero dimensions.
     */
    private void setupPhotos() {
        BitmapFactory.Options options = new BitmapFactory.Options();

        addPicBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.fb_ic_add_pic_normal_light, options);
        addPicWidth = options.outWidth;
        addPicHeight = options.outHeight;

        BitmapFactory.Options options1 = new BitmapFactory.Options();

        delBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.fb_ic_del, options1);
        delWidth = options1.outWidth;
        delHeight = options1.outHeight;
        photos.add(new PhotoItem(PhotoItem.TYPE_ADD));
        // if opended with a photo
        if (!TextUtils.isEmpty(initialImagePath)) {
            addPhoto(initialImagePath);
        }
    }

    /**
     * Reuses a log LogState already caught if it has a path; otherwise it creates a fresh log path
     * and starts LogFileTask, whose result reaches MainHandler.
     */
    private void setupLog() {
        if (mainHandler == null) {
            mainHandler = new MainHandler(this);
        }
        LogState logInfo = LogState.getInstance();
        logCaught = logInfo.isHasCaughtRealLog();
        if (logCaught) {
            logPath = logInfo.getLogPath();
            if (logPath != null && !TextUtils.isEmpty(logPath)) {
                logReady = true;
                Logger.d("FeedBack", "Start to get log, log path is " + logPath);
                return;
            } else {
                // The caught flag is set but there is no path, so the flag is cleared and a new
                // capture is started below.
                logInfo.setHasCaughtRealLog(false);
            }
        }
        logReady = false;
        // createLogPath returns null when no SD card is mounted; then no task starts and logPath
        // stays null, so the size and the packet leave the log out.
        logPath = createLogPath();
        if (!TextUtils.isEmpty(logPath)) {
            new LogFileTask(logPath, new LogCompleteListener()).start();
        }
        Logger.d("FeedBack", "Start to get log, log path is " + logPath);
    }

    /**
     * Media mount broadcasts carry file: data, so the filter needs the "file" scheme or it will
     * not match them.
     */
    private void registerSdReceiver() {
        IntentFilter sdCarMonitorFilter = new IntentFilter();
        sdCarMonitorFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        sdCarMonitorFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        sdCarMonitorFilter.addDataScheme("file");
        sdReceiver = new MediaReceiver();
        registerReceiver(sdReceiver, sdCarMonitorFilter);
    }

    /**
     * 计算文本大小+所有图片大小+log大小+大log
     */
    private void updateDataUsage() {
        // Recomputes the upload size as text bytes plus attachment file sizes and writes it to the
        // label in B or KB.
        boolean sdfound = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        // String.getBytes uses the default charset (UTF-8 on Android), so "ab中" counts as 5 bytes,
        // not 3.
        dataSize = suggestEdit.getText().toString().getBytes().length;
        if (sdfound) {
            // count images
            int count = photoAdapter.getCount();
            // Only items with a bitmap (photos, not the add tile) are counted, using the original
            // file's length on disk, not the downsampled bitmap.
            for (int index = 0; index < count; index++) {
                PhotoItem item = (PhotoItem) photoAdapter.getItem(index);
                if (item != null && item.bitmap != null) {
                    File map = new File(item.filePath);
                    if (map != null && map.exists()) {
                        dataSize += map.length();
                    }
                }
            }
            // count Log
            Logger.d(getClass(), "feedback image size:" + dataSize);
            if (logCheck.isChecked() && logPath != null && !TextUtils.isEmpty(logPath)) {
                File logFile = new File(logPath);
                if (logFile != null && logFile.exists()) {
                    dataSize += logFile.length();
                    Logger.d(getClass(), "feedback Log size:" + logFile.length());
                }
            }
            // count big log
            if (bigLogPath != null && !TextUtils.isEmpty(bigLogPath)) {
                File bigLogFile = new File(bigLogPath);
                if (bigLogFile != null && bigLogFile.exists()) {
                    dataSize += bigLogFile.length();
                }
            }
        } else if (logCaught && logCheck.isChecked() && logPath != null && !TextUtils.isEmpty(logPath)) {
            File logFile = new File(logPath);
            if (logFile != null && logFile.exists()) {
                dataSize += logFile.length();
            }
        }

        // Example: 500 bytes gives 0.49, which is ≤ 1, so the label shows "500.0" with the B
        // suffix; 3000 bytes shows "2.93" with the KB suffix.
        double data = dataSize / (1024.0);
        if (data <= 1) {
            data = dataSize;
            dataUsageView.setText(getString(R.string.fb_commit_datausage) + String.valueOf(data)
                    + getString(R.string.fb_commit_datausageforB));
            Logger.d(getClass(), "feedback Attachment total size:" + data + " B");
        } else {
            dataUsageView.setText(getString(R.string.fb_commit_datausage) + String.format("%.2f", data)
                    + getString(R.string.fb_commit_datausageforKB));
            Logger.d(getClass(), "feedback Attachment total size:" + data + " kB");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.d(tag, "onActivityResult:" + requestCode + "--" + resultCode);
        switch (requestCode) {
            // Request 10: the file browser returned a big log file.
            case 10:
                if (resultCode == RESULT_OK && data != null) {
                    handleBigLogResult(data);
                    updateDataUsage();
                }
                break;
            // Request 6473: an image was picked; its path is resolved with the KitKat helper on
            // API 19 and above, then it opens in the editor as a new photo.
            case 6473:
                if (resultCode == RESULT_OK && data != null) {
                    boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
                    String path = isKitKat ? UriUtil.getPathKitKat(mContext, data) : UriUtil.getPath(this, data);
                    openImageEditor(path);
                }
                break;
            // Request 200, editor result. RESULT_OK with imageId replaces that grid slot, or
            // appends when the id is -1; a cancel that still carries a path appends the image as a
            // new photo.
            case 200:
                if (resultCode == RESULT_OK) {
                    String path = data.getStringExtra("imagePath");
                    if (!TextUtils.isEmpty(path)) {
                        int id = data.getIntExtra("imageId", -1);
                        if (addPhoto(path, id)) {
                            photoAdapter.notifyDataSetChanged();
                        }
                    }
                } else if (resultCode == RESULT_CANCELED && data != null) {
                    String path = data.getStringExtra("imagePath");
                    if (!TextUtils.isEmpty(path) && addPhoto(path)) {
                        photoAdapter.notifyDataSetChanged();
                    }
                }
                break;
            // Request 20, settings screen: only a "saved" answer submits the stored packet;
            // otherwise nothing is sent.
            case 20:
                if (data != null) {
                    String saved = data.getStringExtra("saved");
                    if ("saved".equals(saved)) {
                        submitPacket(packet);
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Whitespace-only text keeps submit disabled.
     */
    private void updateSubmitState() {
        boolean isEditEmpty = TextUtils.isEmpty(suggestEdit.getText().toString().trim());
        if (isEditEmpty) {
            submitButton.setEnabled(false);
        } else {
            submitButton.setEnabled(true);
        }
    }

    /**
     * Launches the file browser through an implicit action; if nothing handles it, the exception
     * is caught and a not-installed toast is shown.
     */
    private void openFilePicker() {
        try {
            String action = "com.lenovo.filebrowser.ADD_FILE";
            Intent intent = new Intent(action);
            startActivityForResult(intent, 10);
        } catch (Exception e) {
            ToastUtils.showToast(mContext, R.string.fb_not_install_file_brower);
        }
    }

    /**
     * Keeps the returned path only while the SD card is mounted; otherwise it drops any earlier
     * big log and warns the user.
     */
    private void handleBigLogResult(Intent data) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            bigLogPath = UriUtil.getPath(this, data);

        } else {
            // 大log在需要上传时提醒“SD卡不存在”
            bigLogPath = null;
            Toast.makeText(this, getString(R.string.fb_error_sdnotfound), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Releases the icon bitmaps, the FeedbackManager callback and the media receiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d(tag, "onDestroy");
        BitmapUtils.recycle(addPicBitmap);
        BitmapUtils.recycle(delBitmap);
        BitmapUtils.recycle(bitmap);
        feedbackManager.unregisterCallback(this);
        if (sdReceiver != null) {
            unregisterReceiver(sdReceiver);
        }
        // The static flag is reset so that a later launch from another entry does not start in
        // notification-center mode.
        FeedbackState.notificationCenter = false;
        // A dialog still showing while the activity is destroyed would leak its window, so it is
        // dismissed here.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Appends a new photo before the add tile.
     */
    private boolean addPhoto(String path) {
        return addPhoto(path, -1);
    }

    /**
     * Returns true only when a new bitmap was decoded and placed. An empty path, a path already in
     * the list, or a failed decode leaves photos unchanged and returns false.
     */
    private boolean addPhoto(String path, int id) {
        boolean added = false;
        if (!TextUtils.isEmpty(path)) {
            if (photos != null && !photos.isEmpty()) {
                for (PhotoItem item : photos) {
                    if (path.equals(item.filePath)) {
                        ToastUtils.showToast(this, R.string.fb_same_photo);
                        return added;
                    }
                }
            }
            // Decoded to roughly twice the add tile's size, then passed through
            // BitmapUtils.compress; a null result adds nothing.
            Bitmap temp = BitmapUtils.decodeSampled(path, addPicWidth * 2, addPicHeight * 2);
            temp = BitmapUtils.compress(temp, 10);
            if (temp != null) {
                PhotoItem item = new PhotoItem(PhotoItem.TYPE_ITEM, temp, path);
                // Append trace: [P1..P4, ADD] has size 5; inserting before the last item gives
                // size 6, and removing index 5 drops the ADD tile, so no more photos can be added.
                if (id == -1) {
                    photos.add(photos.size() - 1, item);
                    if (photos.size() == 6) {
                        photos.remove(5);
                    }

                } else {
                    // Replace: the new item goes in at id and pushes the old one to id + 1, which
                    // is then removed, so the list size stays the same.
                    photos.add(id, item);
                    photos.remove(id + 1);
                    if (photos.size() == 6) {
                        photos.remove(5);
                    }

                }
                added = true;
            }
        }
        return added;
    }

    /**
     * Checks network and text, copies attachment paths into packet, warns when attachments need a
     * missing SD card, then continues through showNoWarnTip.
     */
    private void onSubmitClick() {
        Logger.d(tag, "onClickSubmitBtn");
        if (!new NetworkChecker(this).isNetworkConnected()) {
            ToastUtils.showNetErrorToast(this);
        } else if ((TextUtils.isEmpty(suggestEdit.getEditableText().toString()) ||
                TextUtils.isEmpty(suggestEdit.getEditableText().toString().trim()))) {
            Toast.makeText(getApplicationContext(), R.string.fb_submit_empty, Toast.LENGTH_SHORT).show();
        } else {
            boolean sdfound = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            if (sdfound) {
                if (logCheck.isChecked() && !TextUtils.isEmpty(logPath)) {
                    packet.logPath = logPath;
                } else {
                    packet.logPath = null;
                }
                // A fresh list of photo paths in grid order, skipping the add tile.
                packet.imagePaths = new ArrayList<String>();
                for (PhotoItem item : photos) {
                    if (item.type == PhotoItem.TYPE_ITEM) {
                        packet.imagePaths.add(item.filePath);
                    }
                }
                if (!TextUtils.isEmpty(bigLogPath)) {
                    packet.crashLogPath = bigLogPath;
                } else {
                    packet.crashLogPath = null;
                }
                showNoWarnTip(packet);
            } else {
                // 小log自动添加，不需要上传“SD卡不存在”
                if (logCaught && logCheck.isChecked() && !TextUtils.isEmpty(logPath)) {
                    packet.logPath = logPath;
                } else {
                    packet.logPath = null;
                }
                // Without an SD card: logPrepare is true if a checked log path or a big log
                // exists, and photoPrepare is true if any photo is attached.
                boolean logPrepare = logCheck.isChecked() && !TextUtils.isEmpty(logPath) ||
                        !TextUtils.isEmpty(bigLogPath);
                boolean photoPrepare = false;
                // More than one item means at least one photo; a single item is a photo only when
                // the ADD tile was dropped. For example, [ADD] gives false and [P1, ADD] gives
                // true.
                if (photos.size() > 1) {
                    photoPrepare = true;
                } else {
                    PhotoItem item = photos.get(0);
                    if (item.type == PhotoItem.TYPE_ITEM) {
                        photoPrepare = true;
                    }
                }
                if (logPrepare || photoPrepare) {
                    // 图片或者log都会提醒“SD卡不存在”
                    if (logCheck.isChecked()) {
                        logCheck.setChecked(false);
                    }
                    AlertDialog.Builder builder = new TipDialogHelper(mContext).createBuilder();
                    builder.setPositiveButton(R.string.fb_sure, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showNoWarnTip(packet);
                        }
                    });
                    builder.setNegativeButton(R.string.fb_cancel, null);
                    builder.setMessage(R.string.fb_error_sdnotfound_incommit);
                    builder.show();
                } else {
                    showNoWarnTip(packet);
                }
            }
        }
    }


    /**
     * Fills the rest of the packet from stored contacts, the edit text, app identity and the
     * device build. It then shows the progress dialog and hands the packet to FeedbackManager,
     * which answers through onResult.
     */
    void submitPacket(CommitPacket packet) {
        commitStartTime = System.currentTimeMillis();

        ContactsStorage userModel = ContactsStorage.getInstance(this);
        packet.content = userModel.getOrCreateUserId();
        packet.contact = userModel.getUserName();
        packet.phone = userModel.getUserEmail();
        packet.name = userModel.getUserPhone();
        packet.topicId = suggestEdit.getEditableText().toString();
        // An empty edit text falls back to the bug type name, or to a default string when there is
        // no bug type.
        if (TextUtils.isEmpty(packet.topicId)) {
            // 如果不输入，则提交问题类型
            if (bugType == null) {
                packet.topicId = getString(R.string.fb_def_submit_content);
            } else {
                packet.topicId = bugType.name;
            }
        }

        if (!TextUtils.isEmpty(bugModuleType)) {
            // 指定模块类型，填入指定模块类型
            packet.type = bugModuleType;
        } else {
            // 未指定模块类型，填入指定问题类型
            if (bugType != null) {
                packet.type = bugType.type;
            }
        }

        packet.email = pkgName;
        packet.category = appName;
        packet.appIdCode = versionCode;
        packet.appName = versionName;
        // The device model and build display string come from android.os.Build.
        packet.versionCode = android.os.Build.MODEL;
        packet.versionName = android.os.Build.DISPLAY;

        packet.timestamp = System.currentTimeMillis();
        packet.resolution = entry;
        packet.buildVersion = appSource;
        // app is bulit-in to rom or not
        packet.verName = builtIn;
        packet.extras = new HashMap<String, String>();
        if (!TextUtils.isEmpty(versionType)) {
            packet.extras.put("vertype", versionType);
        }

        // prepare progress dialog
        if (progressDialog == null) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if ("dark".equals(FeedbackConfig.text)) {
                    progressDialog = new ProgressDialog(this, AlertDialog.THEME_HOLO_DARK);
                } else {
                    progressDialog = new ProgressDialog(this, AlertDialog.THEME_HOLO_LIGHT);
                }
            } else {
                progressDialog = new ProgressDialog(this);
            }
            progressDialog.setMessage(getString(R.string.fb_submiting));
        }
        // Cleared before each send, so a cancel from an earlier attempt does not cancel this one.
        committing = false;
        progressDialog.setCanceledOnTouchOutside(false);
        // The cancel button only raises the flag that isCancelled reports; the button click itself
        // dismisses the dialog.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.fb_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                committing = true;
            }
        });
        progressDialog.show();
        feedbackManager.commitFeedback(packet, this);
    }

    /**
     * Shows the tip dialog keyed "isNoWarnFlow". Only onConfirm continues to checkUserInfo;
     * onCancel drops the submission, and packet keeps its paths.
     */
    private void showNoWarnTip(final CommitPacket packet) {
        new TipDialogHelper(mContext).showDialog("isNoWarnFlow", new TipDialogHelper.TipDialogListener() {

            @Override
            public void onConfirm() {
                checkUserInfo(packet);
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * The first time all four contact fields are empty, asks the user to add contact info. Adding
     * info goes to settings (request 20), choosing anonymous submits at once, and every other case
     * submits directly.
     */
    private void checkUserInfo(final CommitPacket packet) {
        ContactsStorage userModel = ContactsStorage.getInstance(this);
        String userName = userModel.getUserName();
        String userPhone = userModel.getUserPhone();
        String userEmail = userModel.getUserEmail();
        String userQQ = userModel.getUserQQ();
        if (!userModel.isAddinfoWarned() && TextUtils.isEmpty(userName) &&
                TextUtils.isEmpty(userPhone) && TextUtils.isEmpty(userEmail) && TextUtils.isEmpty(userQQ)) {
            AlertDialog.Builder builder = new TipDialogHelper(mContext).createBuilder();
            builder.setMessage(R.string.fb_addinfo_tip);
            builder.setNegativeButton(R.string.fb_addinfo, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(FeedbackActivity.this, SettingsActivity.class);
                    intent.putExtra("ADD_CONTACTS", "1");
                    startActivityForResult(intent, 20);
                }
            });
            builder.setPositiveButton(R.string.fb_anonymity,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            submitPacket(packet);
                        }
                    });
            builder.show();
            // Marked as warned as soon as the prompt shows, so later submissions skip it whatever
            // the user chooses.
            userModel.markAddinfoWarned();
        } else {
            submitPacket(packet);
        }
    }

    /**
     * The add tile opens the image picker through UriUtil. A photo opens a preview, and a long
     * press there opens the editor with the photo's index, so the edited result replaces that
     * slot.
     */
    private void onPhotoClick(final PhotoItem item, final int id) {
        Logger.d(tag, "onClickPhoto");
        if (item.type == PhotoItem.TYPE_ADD) {
            UriUtil.pickImage(this);
        } else if (item.type == PhotoItem.TYPE_ITEM) {
            final ImageDialog imageDialog = new ImageDialog(this, item.filePath);
            imageDialog.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    openImageEditor(item.filePath, id);
                    imageDialog.dismiss();
                    return true;
                }
            });
            imageDialog.show();
        }
    }

    /**
     * Removes a photo and makes sure an add tile ends the list. Example: [P1..P5] minus P3 gives
     * [P1, P2, P4, P5], whose last item is a photo, so ADD is appended.
     */
    private void removePhoto(final PhotoItem item) {
        Logger.d(tag, "onDelPhoto");
        photos.remove(item);
        // keep the add button at the end of the list
        if (photos.size() == 0 || photos.get(photos.size() - 1).type != 0) {
            photos.add(new PhotoItem(PhotoItem.TYPE_ADD));
        }
        photoAdapter.notifyDataSetChanged();
    }

    /**
     * Handles the commit outcome: it dismisses progress, and on code 0 either resets the form or
     * closes the tracked activities, then clears the log state and the cache.
     */
    @Override
    public void onResult(ResultPacket packet) {
        commitEndTime = System.currentTimeMillis();
        Logger.d(tag, "onCommitedFeedback, take time：" + (commitEndTime - commitStartTime) + "ms");

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            // Once the dialog is dismissed, isCancelled reports true.
            committing = true;
        }
        if (packet != null && packet.code == 0) {
            // 上传成功
            Toast.makeText(this, R.string.fb_submit_ok, Toast.LENGTH_SHORT).show();
            feedbackManager.loadFirstPage();
            // These entries keep the screen open for another report, so the big log, text and
            // photos are reset to a single add tile.
            if ("feedback-Apps".equals(entry)
                    || "feedback-BugType".equals(entry)) {
                bigLogPath = null;
                suggestEdit.setText("");
                photos.clear();
                photos.add(new PhotoItem(PhotoItem.TYPE_ADD));
                photoAdapter.notifyDataSetChanged();
            } else {
                // Other entries finish every activity the application tracks, then this one.
                List<Activity> activities = mFeedbackApplication.getActivities();
                for (Activity act : activities) {
                    act.finish();
                }
                finish();
            }

            // 清空已存入的log
            LogState.getInstance().setHasCaughtRealLog(false);
            if (logPath != null && !logPath.isEmpty()) {
                File file = new File(logPath);
                if (file != null && file.exists()) {
                    // deleteOnExit only schedules deletion for when the VM exits; the file stays
                    // for now.
                    file.deleteOnExit();
                }
            }

        } else {
            // 上传失败
            Toast.makeText(this, R.string.fb_submit_fail, Toast.LENGTH_SHORT).show();
        }
        // The cache is cleared after both success and failure.
        FileUtils.clearCache();
    }

    @Override
    public boolean isCancelled() {
        return committing;
    }

    /**
     * onGetLogComplete only logs; the path and ready state are updated by MainHandler, which
     * getHandler supplies to LogFileTask.
     */
    private final class LogCompleteListener implements LogFileTask.FileListener {

        @Override
        public void onGetLogComplete(String filePath) {
            Logger.d(tag, "onGetLogComplete");

        }

        @Override
        public Handler getHandler() {
            return mainHandler;
        }
    }

    /**
     * A static class with a weak reference, so pending messages do not keep a destroyed activity
     * in memory.
     */
    static class MainHandler extends Handler {
        WeakReference<FeedbackActivity> activityRef;

        public MainHandler(FeedbackActivity activity) {
            activityRef = new WeakReference<FeedbackActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message 1 carries the captured file under "filepath"; an empty value keeps the
                // path from createLogPath. Then the progress bar is hidden, the log is marked
                // ready and the size is refreshed.
                case 1:
                    if (activityRef != null) {
                        FeedbackActivity self = activityRef.get();
                        if (self != null) {
                            String filepath = msg.getData().getString("filepath");
                            if (filepath != null && !filepath.isEmpty()) {
                                self.logPath = filepath;
                            }
                            if (self.logProgress != null) {
                                self.logProgress.setVisibility(View.GONE);
                            }
                            self.logReady = true;
                            self.updateDataUsage();
                            break;
                        }
                    }
                    // weakly referenced activity has disappeared
                    return;
            }
            // Messages with other codes fall through to default Handler handling.
            super.handleMessage(msg);
        }
    }

    /**
     * Returns dir + "/catchlog" under FileUtils.getLogDir, or null when no SD card is mounted
     * (also unchecking the log box) or the directory is empty.
     */
    private String createLogPath() {
        // create logPath
        String logPath = null;
        boolean sdfound = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (!sdfound) {
            Logger.d(tag, "SD card not found");
            Toast.makeText(this, getString(R.string.fb_error_sdnotfound), Toast.LENGTH_SHORT).show();
            if (logCheck != null) {
                logCheck.setChecked(false);
            }
        } else {
            String dir = FileUtils.getLogDir();
            if (!TextUtils.isEmpty(dir)) {
                logPath = dir + "/catchlog";
                File file = new File(logPath);
                // An existing file is deleted so the new capture starts fresh and the size does
                // not count an old log.
                if (file.exists()) {
                    file.delete();
                }
            }
        }
        return logPath;
    }

    /**
     * Example: with 150 characters, 140 - 150 = -10, clamped to show 0.
     */
    private void updateTextCount() {
        int count = maxTextLength - suggestEdit.length();
        if (count < 0) {
            count = 0;
        }
        textCountView.setText(String.valueOf(count));
    }

    /**
     * An id of -1 tells the request-200 result to append the edited image rather than replace a
     * slot.
     */
    private void openImageEditor(String imagePath) {
        Intent intent = new Intent(this, ImageEditActivity.class);
        intent.putExtra("imagePath", imagePath);
        intent.putExtra("imageId", -1);
        startActivityForResult(intent, 200);
    }

    private void openImageEditor(String imagePath, int Id) {
        Intent intent = new Intent(this, ImageEditActivity.class);
        intent.putExtra("imagePath", imagePath);
        intent.putExtra("imageId", Id);
        startActivityForResult(intent, 200);
    }

    /**
     * Closes at once when there is no text and at most one grid item; otherwise asks for
     * confirmation before discarding. With [ADD] only it closes; with [P1, ADD] it asks.
     */
    @Override
    public void onBackPressed() {
        String content = suggestEdit.getEditableText().toString();
        if (TextUtils.isEmpty(content) && photos.size() <= 1) {
            finish();
        } else {
            AlertDialog.Builder builder = new TipDialogHelper(mContext).createBuilder();
            builder.setMessage(R.string.fb_abandon_edit);
            builder.setPositiveButton(R.string.fb_sure, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                    FeedbackActivity.super.onBackPressed();
                }
            });
            builder.setNegativeButton(R.string.fb_cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    /**
     * On unmount it unchecks a log that is not yet caught. Every broadcast refreshes the size,
     * since file sizes are only counted while media is mounted.
     */
    class MediaReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction())) {
                if (logCheck.isChecked() && !logCaught) {
                    logCheck.setChecked(false);
                }
                updateDataUsage();
            } else {
                updateDataUsage();
            }
        }
    }

    /**
     * A grid entry: TYPE_ADD has no bitmap or path, and TYPE_ITEM holds a downsampled bitmap and
     * the original file path.
     */
    private class PhotoItem {
        static final int TYPE_ADD = 0;
        static final int TYPE_ITEM = 1;

        int type;
        Bitmap bitmap;
        String filePath;

        PhotoItem(int type) {
            this(type, null, null);
        }

        PhotoItem(int type, Bitmap bitmap, String filePath) {
            this.type = type;
            this.bitmap = bitmap;
            this.filePath = filePath;
        }
    }

    /**
     * Reads photos directly, so callers must call notifyDataSetChanged after changing the list;
     * the item id is the position.
     */
    private class PhotoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final PhotoItem item = (PhotoItem) getItem(position);
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LinearLayout.inflate(FeedbackActivity.this, R.layout.fb_item_photo, null);

                viewHolder = new ViewHolder();
                viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
                viewHolder.background = (ImageView) convertView.findViewById(R.id.imageViewBackground);
                viewHolder.deleteButton = (ImageView) convertView.findViewById(R.id.del);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // A non-null bitmap marks a photo tile; the add tile shows only its background image.
            if (item.bitmap != null) {
                viewHolder.deleteButton.setVisibility(View.VISIBLE);
                viewHolder.deleteButton.setImageBitmap(delBitmap);
                // The delete listener is set again on every bind because a recycled view would
                // otherwise keep the previous item's listener.
                viewHolder.deleteButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        removePhoto(item);
                    }
                });

                viewHolder.background.setVisibility(View.GONE);
                viewHolder.image.setVisibility(View.VISIBLE);
                viewHolder.image.setImageBitmap(item.bitmap);
                // The photo is inset by a quarter of the delete badge's size; e.g. a 48x48 badge
                // gives 12 px of padding on each side.
                int hpadding = delWidth / 4;
                int vpadding = delHeight / 4;
                viewHolder.image.setPadding(hpadding, vpadding, hpadding, vpadding);

            } else {
                viewHolder.deleteButton.setVisibility(View.GONE);
                viewHolder.image.setVisibility(View.GONE);

                viewHolder.background.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        /**
         * Caches the three image views so recycled rows skip findViewById.
         */
        private class ViewHolder {
            ImageView image;
            ImageView background;
            ImageView deleteButton;
        }
    }
}
