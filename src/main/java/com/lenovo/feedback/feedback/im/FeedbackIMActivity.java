/*
 * Shows one submitted feedback as a chat thread: a header with formatted device details, then a
 * list whose first rows are the feedback's attached images and whose remaining rows are replies.
 * onCreate requires the intent extra "feedback", computes half-screen image bounds, then runs
 * findViews, setListeners and setViews in that order. After the tip dialog is confirmed, setViews
 * sets imageCount and starts a header refresh. Header refreshes go through loadMoreData and
 * queryReplies, whose callback prepends a page of replies, schedules image downloads, drops
 * pending local copies and stores lastReplyId for the next page. sendMessage appends an optimistic
 * local reply, and the adapter reads only imageCount and the displayedReplies snapshot. Image
 * state lives in ImageInfo.type: 1 downloading, 2 downloaded, 3 failed, anything else shows the
 * default picture.
 */
package com.lenovo.feedback.feedback.im;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.feedback.BaseActivity;
import com.lenovo.feedback.state.FeedbackState;
import com.lenovo.feedback.dialog.TipDialogHelper;
import com.lenovo.feedback.feedback.FeedbackFormatter;
import com.lenovo.feedback.feedback.FeedbackManager;
import com.lenovo.feedback.feedback.ModuleEntry;
import com.lenovo.feedback.model.DeviceInfo;
import com.lenovo.feedback.model.DownloadImageTask;
import com.lenovo.feedback.model.FeedbackInfo;
import com.lenovo.feedback.model.ImageInfo;
import com.lenovo.feedback.model.QueryReplyTask;
import com.lenovo.feedback.model.ReplyInfo;
import com.lenovo.feedback.model.ReplyTask;
import com.lenovo.feedback.model.ResultPacket;
import com.lenovo.feedback.setting.ContactsStorage;
import com.lenovo.feedback.util.BitmapUtils;
import com.lenovo.feedback.util.FileUtils;
import com.lenovo.feedback.util.Logger;
import com.lenovo.lenovoabout.system.NetworkChecker;
import com.lenovo.feedback.util.TimeFormatter;
import com.lenovo.feedback.util.ToastUtils;
import com.lenovo.feedback.util.ViewUtils;
import com.lenovo.feedback.bitmapcache.BitmapLoader;
import com.lenovo.feedback.widget.ImageDialog;
import com.lenovo.pulltorefresh.PullToRefreshView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 即时通讯模式的反馈详情活动<br>
 * 展示提交反馈时的内容、设备信息等，并可以对反馈内容进行追问
 */
public class FeedbackIMActivity extends BaseActivity implements DownloadImageTask.DownloadListener, BitmapLoader.BitmapDecoder {
    private final String TAG = FeedbackIMActivity.class.getSimpleName();

    /** 要查看的反馈，用于获取显示信息 */
    private FeedbackInfo feedbackInfo;
    /** 反馈管理器 */
    private FeedbackManager feedbackManager;
    /**
     * Supplies the user id, name, email and phone put into each sent reply; its getOrCreateUserId
     * also defines currentUser.
     */
    private ContactsStorage settingManager;
    private FeedbackAdapter adapter;
    private PullToRefreshView pullRefreshView;
    private ImageView backButton;

    private TextView contentView;

    private TextView appNameView;
    private TextView timeView;
    private TextView versionView;
    private EditText editor;
    private Button sendButton;
    private ListView replyList;
    /**
     * Number of leading image rows in the list; stays 0 until the tip dialog in setViews is
     * confirmed, so attachments are not listed before that.
     */
    private int imageCount;
    /**
     * Half the screen size in pixels, used as decode bounds in decode; e.g. a 1080x1920 display
     * gives 540x960.
     */
    private int imageMaxWidth;
    private int imageMaxHeight;

    /** 用于加载下载的图片 */
    private BitmapLoader imageLoader = new BitmapLoader();
    /**
     * Decoded lazily from resources on first need, shared by every row that shows them, and
     * recycled in onDestroy.
     */
    private Bitmap failedImage, defaultImage;

    /** 当前回复列表 */
    private ArrayList<ReplyInfo> replies = new ArrayList<ReplyInfo>();
    /** 正在提交的留言列表 */
    private ArrayList<Long> pendingIds = new ArrayList<Long>();
    /** 列表首条回复的ID，用于查询更多回复 */
    private String lastReplyId = null;
    /** 当前用户 */
    private String currentUser;

    /**
     * Result of FeedbackFormatter.buildShowInfo; its four fields fill the four header TextViews in
     * setViews.
     */
    private DeviceInfo feedbackDetails;

    /** 用于显示的回复列表 */
    private ArrayList<ReplyInfo> displayedReplies = new ArrayList<ReplyInfo>();

    String titleStr = "";

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Theme is configured right after super.onCreate and before setContentView inflates the
		// layout.
		super.configTheme();

		Logger.log(this.getClass(),
				"进入我的反馈IM界面FeedbackIMActivity  onCreate");
        // The activity cannot start without this extra; the next line throws when it is missing.
        feedbackInfo = (FeedbackInfo) getIntent().getSerializableExtra("feedback");
        if (feedbackInfo == null) throw new IllegalArgumentException("FeedbackInfo is null");

        setContentView(R.layout.fb_activity_feedback_im);
        // Resize mode keeps the editor and send button above the soft keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (FeedbackState.hideActionBar) {
            super.configActionBar(false);
        } else {
            super.configActionBar();
        }
        settingManager = ContactsStorage.getInstance(mContext);
        feedbackManager = FeedbackManager.getInstance(mContext);
        // Cached once; the adapter compares each reply's userId with it to choose the outgoing or
        // incoming layout.
        currentUser = settingManager.getOrCreateUserId();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        imageMaxWidth = metrics.widthPixels * 1 / 2;
        imageMaxHeight = metrics.heightPixels * 1 / 2;

        // The order matters: setListeners dereferences the views found by findViews, and setViews
        // creates the adapter that refreshList and the query callbacks use.
        findViews();
        setListeners();
        setViews();
    }

    @Override
    protected void onDestroy() {
        // Releases loader bitmaps, recycles the placeholder bitmaps (either may still be null) and
        // unregisters this activity from the manager.
        imageLoader.releaseAll();
        BitmapUtils.recycle(failedImage);
        BitmapUtils.recycle(defaultImage);

        feedbackManager.unregisterCallback(this);
        super.onDestroy();
    }

    @Override
    protected void findViews() {
        super.findViews();

        backButton = (ImageView)findViewById(R.id.back);
        editor = (EditText) findViewById(R.id.editor);
        sendButton = (Button) findViewById(R.id.btn_send);
        pullRefreshView = (PullToRefreshView) findViewById(R.id.pull_refresh);
        replyList = (ListView) findViewById(R.id.reply_list);
        contentView = (TextView) findViewById(R.id.feedback_content);
        appNameView = (TextView) findViewById(R.id.feedback_appname);
        timeView = (TextView) findViewById(R.id.feedback_time);
        versionView = (TextView) findViewById(R.id.feedback_version);
    }

    @Override
    protected void setListeners() {
        super.setListeners();
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        editor.addTextChangedListener(new TextWatcher() {
            // Makes the too-long toast appear once per crossing of 140 characters: typing the
            // 140th character shows it, the 141st does not, and deleting back to 139 re-arms it.
            private boolean lengthWarned = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (editor.length() >= 140 && !lengthWarned) {
                    lengthWarned = true;
                    Toast.makeText(mContext, R.string.fb_error_rp_texttolong, Toast.LENGTH_SHORT)
                            .show();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (editor.length() < 140)
                    lengthWarned = false;
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewUtils.hideKeyboard(mContext, v);
                // The trimmed text is used only for the emptiness check; the untrimmed editor text
                // is what gets sent.
                String content = editor.getEditableText().toString().trim();
                if (!TextUtils.isEmpty(content)) {
                    // Sending waits on the same tip-dialog key used in setViews; the network is
                    // checked only at confirmation, and the editor is cleared only when the
                    // message is actually sent.
                    new TipDialogHelper(mContext).showIfNeeded(
                            "isNoWarnFlowMyfeedbackIm",
                            new TipDialogHelper.TipDialogListener() {

                                @Override
                                public void onConfirm() {
                                    if (!new NetworkChecker(mContext).isNetworkConnected()) {
                                        ToastUtils.showNetErrorToast(mContext);

                                    } else {
                                        sendMessage(editor
                                                .getEditableText()
                                                .toString());
                                        editor.setText("");
                                    }
                                }

                                @Override
                                public void onCancel() {
                                }
                            });
                } else {
                    // Empty or whitespace-only input shows an inline error on the editor instead
                    // of sending.
                    editor.requestFocus();
                    editor.setError(mContext.getString(R.string.fb_input_reply));
                }
            }
        });

        // Pull-up loading is disabled and its footer removed, so only the header pull loads data,
        // one page of older replies at a time.
        pullRefreshView.setPullLoadEnabled(false);
        pullRefreshView.removeFooterView();
        pullRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {

            @Override
            public void onHeaderRefresh(PullToRefreshView view) {
                loadMoreData();
            }
        });
    }

    @Override
    protected void setViews() {
        super.setViews();
        // If the feedback has a type, the title is the name of the matching ModuleEntry and the
        // labeled break stops the search at the first match; if none matches, titleStr stays empty
        // and the default title is used; without a type, the feedback's own title is used.
        String type = feedbackInfo.type;
        ArrayList<ModuleEntry> entries = (ArrayList<ModuleEntry>) FeedbackManager
                .getInstance(getApplicationContext()).getBugTypes();
        outside: if (feedbackInfo.type != null && !TextUtils.isEmpty(feedbackInfo.type)) {
            for (ModuleEntry entry : entries) {
                if (type.equals(entry.type)) {
                    titleStr = entry.name;
                    break outside;
                }
            }
        } else {
            titleStr = feedbackInfo.title;
        }
        if (!TextUtils.isEmpty(titleStr)) {
            setTitle(titleStr);
        } else {
            setTitle(R.string.fb_feedback);
        }

        // With the action bar hidden, the activity's own bar and its divider in the layout are
        // hidden as well.
        if (FeedbackState.hideActionBar) {
            super.hideBackButton();
            findViewById(R.id.fbActionBar).setVisibility(View.GONE);
            findViewById(R.id.fbDivider1).setVisibility(View.GONE);
        } else {
            super.showBackButton();
        }

        // The header views receive deviceModel, osVersion, appVersion and locale, in that order.
        feedbackDetails = FeedbackFormatter.buildShowInfo(mContext, feedbackInfo);

        contentView.setText(feedbackDetails.deviceModel);

        appNameView.setText(feedbackDetails.osVersion);

        timeView.setText(feedbackDetails.appVersion);

        versionView.setText(feedbackDetails.locale);
        adapter = new FeedbackAdapter();
        replyList.setAdapter(adapter);

        // Attachments and the first query wait for this dialog; cancelling only resets the
        // pull-to-refresh header.
        new TipDialogHelper(mContext).showIfNeeded(
                "isNoWarnFlowMyfeedbackIm", new TipDialogHelper.TipDialogListener() {
                    @Override
                    public void onConfirm() {

                        if (feedbackInfo.images == null) {
                            imageCount = 0;
                        } else {
                            imageCount = feedbackInfo.images.size();
                        }
                        refreshList(SCROLL_MODE_NONE);
                        updateHeaderTexts(false);
                        // The refresh starts only when connected, so the header is not left
                        // spinning offline.
                        if (new NetworkChecker(mContext).isNetworkConnected()) {
                            pullRefreshView.headerRefreshing();
                        }
                    }

                    @Override
                    public void onCancel() {
                        pullRefreshView.onHeaderRefreshComplete();
                    }
                });

    }

    /**
     * 向服务提交自己的追问，in UI Thread
     */
    public void sendMessage(String content) {
        // The reply is shown immediately; its millisecond timestamp is both its key in pendingIds
        // and the timestamp sent to the server. This lets the matching server copy be found in
        // queryReplies.
        Logger.log(TAG, "onClickSendBtn");
        ReplyInfo item = new ReplyInfo();
        item.content = content;
        item.userName = settingManager.getUserName();
        item.userId = settingManager.getOrCreateUserId();
        item.time = System.currentTimeMillis();
        replies.add(item);
        pendingIds.add(item.time);
        // Scrolls so the newly appended reply comes into view.
        refreshList(SCROLL_MODE_LAST);

        // submit the reply to server
        ReplyTask.ReplyPacket params = new ReplyTask.ReplyPacket();
        params.topicId = feedbackInfo.id;
        params.email = settingManager.getUserEmail();
        params.phone = settingManager.getUserPhone();
        params.content = item.content;
        params.timestamp = item.time;
        params.contact = item.userId;
        params.name = item.userName;
        feedbackManager.replyFeedback(params, new ReplyTask.ReplyListener() {
            @Override
            public void onResult(ResultPacket result) {
                Logger.log(TAG, "onRepliedFeedback");
                // A null result or a non-zero code leaves the local copy on screen; code 0 asks
                // the manager to load the first page again.
                if (result == null)
                    return;
                if (result.code == 0)
                    feedbackManager.loadFirstPage();
            }
        });
    }

    /**
     * 加载更多回复，in UI Thread
     */
    public void loadMoreData() {
        Logger.log(TAG, "onLoadMoreData");
        // Offline, the refresh is ended at once with a toast; otherwise the query continues from
        // lastReplyId, which is null for the first page.
        if (new NetworkChecker(FeedbackIMActivity.this).isNetworkConnected())

        {
            queryReplies(lastReplyId);
        } else

        {
            ToastUtils.showNetErrorToast(FeedbackIMActivity.this);
            pullRefreshView.onHeaderRefreshComplete();
        }
    }

    /**
     * 向服务查询最新的回复，不在UI线程执行，而回调方法onQueriedReply在UI线程执行
     *
     * @param lastReplyId
     *            最后一条回复的ID，null表示首次查询
     */
    private void queryReplies(String lastReplyId) {
        QueryReplyTask.QueryReplyPacket params = new QueryReplyTask.QueryReplyPacket();
        params.topicId = feedbackInfo.id;
        // The page cursor travels in the loginId field of the packet.
        params.loginId = lastReplyId;
        feedbackManager.queryReply(params, new QueryReplyTask.QueryReplyListener() {
            public void onResult(QueryReplyTask.QueryReplyResult result) {
                Logger.log(TAG, "onQueriedReply");
                // The header is reset before any early return, so a failed query never leaves it
                // refreshing.
                pullRefreshView.onHeaderRefreshComplete();
                if (result == null || result.code != 0)
                    return;
                // Status 0 marks the end of the history; pull-to-refresh is then disabled for the
                // rest of this screen.
                if (result.status == 0)// no more reply
                    pullRefreshView.setPullRefreshEnabled(false);

                // Every successful query reassigns each image's local path as
                // imageDir/feedbackId_index.jpg with index counting from 1; e.g. id 42's second
                // image maps to imageDir/42_2.jpg. An existing file becomes type 2. A missing file
                // is downloaded only on Wi-Fi (type 1); otherwise its type is left as it was.
                if (feedbackInfo.images != null && feedbackInfo.images.size() > 0) {

                    String thumbDir = FileUtils.getImageDir();
                    if (!TextUtils.isEmpty(thumbDir)) {
                        // prepare to download images
                        boolean inWifi = new NetworkChecker(getApplicationContext()).isNetworkConnected()
                                && new NetworkChecker(getApplicationContext()).isWifiConnected();
                        int index = 1;
                        for (ImageInfo imageInfo : feedbackInfo.images) {
                            imageInfo.thumbnailUrl = thumbDir + "/" + feedbackInfo.id + "_"
                                    + (index++) + ".jpg";
                            if (new File(imageInfo.thumbnailUrl).exists())
                                imageInfo.type = 2;
                            else if (inWifi) {
                                imageInfo.type = 1;
                                feedbackManager.downloadFile(imageInfo.url, imageInfo.thumbnailUrl, FeedbackIMActivity.this);
                            }
                        }
                    }
                }
                // An empty page shows the no-reply toast only when the server also reports status
                // 0.
                if ((result.replies == null || result.replies.isEmpty())) {// 此时代表没有回复了
                    if (result.status == 0)
                        ToastUtils.showToast(FeedbackIMActivity.this, R.string.fb_no_reply);

                } else {
                    // Header texts switch to the load-more strings only when the first page
                    // arrives.
                    if (FeedbackIMActivity.this.lastReplyId == null)
                        updateHeaderTexts(false);

                    for (ReplyInfo item : result.replies) {
                        replies.add(0, item);
                    }

                    // 移除本地已提交、服务端已返回的留言
                    Iterator<ReplyInfo> iterator = replies.iterator();
                    while (iterator.hasNext()) {
                        ReplyInfo item = iterator.next();
                        if (pendingIds.contains(item.time)) {
                            iterator.remove();
                            pendingIds.remove(item.time);
                        }
                    }

                    refreshList(SCROLL_MODE_NONE);
                    // Pending ids are cleared even if some found no match, so each local send is
                    // matched against at most one page.
                    pendingIds.clear();
                    // The front item is the last reply of the page just inserted and becomes the
                    // cursor for the next query.
                    FeedbackIMActivity.this.lastReplyId = replies.get(0).id;
                }
            }
        });
    }

    /**
     * Type 2 decodes the local file through the loader, with this activity as decoder; type 3
     * shows the failure picture; any other type shows the default picture.
     */
    public Bitmap loadImage(ImageInfo imageInfo) {
        Bitmap result;
        // 2: 已下载, 3: 下载失败, 其他: 默认图片
        if (imageInfo.type == 2) {
            result = imageLoader.loadBitmap(imageInfo.thumbnailUrl, this);

        } else if (imageInfo.type == 3) {
            if (failedImage == null) {
                failedImage = BitmapFactory.decodeResource(getResources(),
                        R.drawable.fb_download_fail);
            }
            result = failedImage;

        } else {
            if (defaultImage == null) {
                defaultImage = BitmapFactory.decodeResource(getResources(),
                        R.drawable.fb_def_image);
            }
            result = defaultImage;
        }

        return result;
    }

    /**
     * Decodes the file sampled to the half-screen bounds; a null result, or one with width or
     * height of 1 pixel or less, is replaced by the shared failure picture.
     */
    @Override
    public Bitmap decode(String data) {
        Bitmap bitmap = null;
        bitmap = BitmapUtils.decodeSampled(data, imageMaxWidth, imageMaxHeight);
        if (null == bitmap || 1 >= bitmap.getWidth() || bitmap.getHeight() <= 1) {
            if (failedImage == null) {
                failedImage = BitmapFactory.decodeResource(getResources(),
                        R.drawable.fb_download_fail);
            }
            bitmap = failedImage;
        }
        return bitmap;
    }

    /**
     * Called when an image has been downloaded.
     *
     * @param success
     *            whether the image has been downloaded successfully
     * @param url
     *            the url of image file
     */
    @Override
    public void onDownloaded(boolean success, String url) {

        // Downloads are started only when images is non-empty, so the list exists here; the first
        // image with a matching url gets type 2 or 3 and the list is redrawn.
        for (ImageInfo image : feedbackInfo.images) {
            if (image.url.equals(url)) {
                if (success)
                    image.type = 2;
                else
                    image.type = 3;

                notifyImageChanged(image);
                break;
            }
        }
    }

    /**
     * true restores the library's default header texts; false sets the pull-to-load strings, and
     * false is the only value passed in this activity.
     */
    public void updateHeaderTexts(boolean isFirstSyn) {
        if (isFirstSyn) {
            pullRefreshView.setDefaultHeaderTexts();
        } else {
            pullRefreshView.setHeaderTexts(mContext.getString(R.string.fb_pull_load),
                    mContext.getString(R.string.fb_release_load), mContext.getString(R.string.fb_loading), null);
        }
    }

    /**
     * The argument is ignored; the whole list is redrawn so every image row re-reads its type.
     */
    public void notifyImageChanged(final ImageInfo imageInfo) {
        adapter.notifyDataSetChanged();
    }

    /**
     * Tells refreshList whether to scroll after notifying the adapter.
     */
    private static final int SCROLL_MODE_NONE = 0;
    private static final int SCROLL_MODE_LAST = 1;

    /**
     * 依据新的留言列表刷新界面显示信息
     */
    private void refreshList(int scrollMode) {
        // Rebuilds the snapshot from replies before notifying the adapter.
        displayedReplies.clear();
        ArrayList<ReplyInfo> children = replies;

        if (children != null && !children.isEmpty()) {
            displayedReplies.addAll(children);
        }

        if (scrollMode == SCROLL_MODE_LAST) {
            adapter.notifyDataSetChanged();
            replyList.smoothScrollToPosition(replyList.getBottom());
        } else
            adapter.notifyDataSetChanged();
    }

	/**
	 * A downloaded image opens in a dialog from its local file and a downloading one (type 1)
	 * ignores taps. Any other type asks through a separate tip-dialog key, then marks the image
	 * downloading so its progress bar appears and starts the download, whose result arrives in
	 * onDownloaded.
	 */
	public void onImageClick(final ImageInfo imageInfo) {
		Logger.log(TAG, "onClickImage");
		if (imageInfo.type == 2) {

			ImageDialog imageDialog = new ImageDialog(
					FeedbackIMActivity.this, imageInfo.thumbnailUrl);
			imageDialog.show();

		} else if (imageInfo.type != 1) {
			new TipDialogHelper(mContext).showIfNeeded(
					"isNoWarnFlowMyfeedback",
					new TipDialogHelper.TipDialogListener() {
						@Override
						public void onConfirm() {
							imageInfo.type = 1;
							notifyImageChanged(imageInfo);
							feedbackManager.downloadFile(
									imageInfo.url,
									imageInfo.thumbnailUrl,
									FeedbackIMActivity.this);
						}

						@Override
						public void onCancel() {

						}
					});
		}
	}


    /**
     * 显示留言列表的适配器，主要用与显示时间、内容、错误信息、消息背景
     */
    private class FeedbackAdapter extends BaseAdapter {
        /**
         * Rows [0, imageCount) are images and the rest are replies offset by imageCount; e.g. with
         * 2 images and 3 replies the count is 5 and position 3 is displayedReplies.get(1).
         */
        private final int TYPE_INCOMING = 0;
        private final int TYPE_OUTGOING = 1;
        private final int TYPE_IMAGE = 2;

        @Override
        public int getCount() {
            if (imageCount > 0) {
                return imageCount + displayedReplies.size();
            } else {
                return displayedReplies.size();
            }
        }

        @Override
        public Object getItem(int position) {
            if ((imageCount > 0) && (position < imageCount)) {
                // Image rows return the whole image list; getView picks the entry by position.
                return feedbackInfo.images;
            } else if (imageCount > 0) {
                return displayedReplies.get(position - imageCount);
            } else {
                return displayedReplies.get(position);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            if ((imageCount > 0) && (position < imageCount)) {
                return TYPE_IMAGE;
            }
            // Local sends carry getOrCreateUserId, so they render as outgoing.
            ReplyInfo item = (ReplyInfo) getItem(position);
            return item.userId.equals(currentUser) ? TYPE_OUTGOING
                    : TYPE_INCOMING;
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of TYPE constants so a recycled view is reused only for a row
            // of the same layout.
            return 3;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final Object item = getItem(position);
            int type = getItemViewType(position);

            ViewHolder holder;
            // A new view is inflated only when none is recycled; its holder caches the child views
            // for the row type.
            if (convertView == null) {
                holder = new ViewHolder();

                if (type == TYPE_IMAGE) {
                    convertView = getLayoutInflater().inflate(
                            R.layout.fb_item_image, null);
                    holder.imageView = (ImageView) convertView
                            .findViewById(R.id.image);
                    holder.progressBar = (ProgressBar) convertView
                            .findViewById(R.id.progress);
                    holder.timeView = (TextView) convertView
                            .findViewById(R.id.nametime);
                } else if (type == TYPE_OUTGOING) {
                    convertView = LinearLayout.inflate(mContext,
                            R.layout.fb_item_outgoing, null);
                    holder.timeView = (TextView) convertView
                            .findViewById(R.id.nametime);
                    holder.contentView = (TextView) convertView
                            .findViewById(R.id.outgoing);
                    // Links, emails and phone numbers in message text become clickable.
                    holder.contentView.setAutoLinkMask(Linkify.ALL);
                } else {
                    convertView = LinearLayout.inflate(mContext,
                            R.layout.fb_item_incoming, null);
                    holder.timeView = (TextView) convertView
                            .findViewById(R.id.nametime);
                    holder.contentView = (TextView) convertView
                            .findViewById(R.id.incoming);
                    holder.contentView.setAutoLinkMask(Linkify.ALL);
                }

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (type == TYPE_IMAGE) {
                final ArrayList<ImageInfo> imageInfoList = (ArrayList<ImageInfo>) item;
                // Image rows come first, so the row position is also the index into the image
                // list.
                final ImageInfo imageInfo = imageInfoList.get(position);
                if (null != imageInfo) {
                    holder.imageView.setImageBitmap(loadImage(imageInfo));
                    if (1 == imageInfo.type) {
                        holder.progressBar.setVisibility(View.VISIBLE);
                    } else {
                        // Outgoing and incoming layouts leave progressBar null in their holders;
                        // this branch checks for null before hiding it.
                        if (holder.progressBar != null)
                            holder.progressBar.setVisibility(View.GONE);
                    }
                    holder.imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
							onImageClick(imageInfo);
                        }
                    });
                }
                // Every image row shows the feedback's submission time, not a per-image time.
                holder.timeView.setText(TimeFormatter.format(feedbackInfo.time));

            } else if (type == TYPE_OUTGOING) {
                ReplyInfo replyInfo = (ReplyInfo) item;
                holder.timeView.setText(TimeFormatter.format(replyInfo.time));
                holder.contentView.setText(replyInfo.content);
            } else {
                ReplyInfo replyInfo = (ReplyInfo) item;
                // Incoming rows show the resolved sender name, a line break, then the reply time.
                holder.timeView
                        .setText(FeedbackFormatter.resolveDisplayName(mContext,
                                replyInfo.userName, replyInfo.userId, replyInfo.role) + "\n"
                                + TimeFormatter.format(replyInfo.time));

                holder.contentView.setText(replyInfo.content);
            }

            return convertView;
        }

        /**
         * Image rows fill imageView, progressBar and timeView; text rows fill contentView and
         * timeView and leave the others null.
         */
        private class ViewHolder {
            ProgressBar progressBar;
            ImageView imageView;
            TextView contentView;
            TextView timeView;
        }
    }
}
