/*
 * Shows the user's past feedback entries in a pull-to-refresh list and keeps that list in sync
 * with a local cache file, the local database and the server. The first page comes from the cache
 * file or the database through loadLocalFeedbacks. A header pull asks the server for the first
 * page again, and a footer pull appends the next page, from local storage first and from the
 * server once local data runs out. Tapping an entry opens its conversation, and a long press
 * shares its text and images. The activity tracks its place in the list with the master list
 * feedbacks, a copy in displayedFeedbacks that the adapter reads, and startId, which is the id of
 * the last loaded entry and is sent as the server page cursor.
 */
package com.lenovo.feedback.feedback.query;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.feedback.BaseActivityGroup;
import com.lenovo.feedback.FeedbackConfig;
import com.lenovo.feedback.data.FeedbackDatabase;
import com.lenovo.feedback.dialog.TipDialogHelper;
import com.lenovo.feedback.feedback.FeedbackFormatter;
import com.lenovo.feedback.feedback.FeedbackManager;
import com.lenovo.feedback.feedback.ModuleEntry;
import com.lenovo.feedback.feedback.im.FeedbackIMActivity;
import com.lenovo.feedback.model.FeedbackInfo;
import com.lenovo.feedback.model.ImageInfo;
import com.lenovo.feedback.model.DownloadImageTask.DownloadListener;
import com.lenovo.feedback.model.QueryTopicTask.QueryTopicListener;
import com.lenovo.feedback.model.QueryTopicTask.QueryTopicPacket;
import com.lenovo.feedback.model.QueryTopicTask.QueryTopicResult;
import com.lenovo.feedback.setting.ContactsStorage;
import com.lenovo.feedback.state.FeedbackState;
import com.lenovo.feedback.util.BitmapUtils;
import com.lenovo.feedback.util.FileUtils;
import com.lenovo.feedback.util.IntentUtils;
import com.lenovo.feedback.util.Logger;
import com.lenovo.lenovoabout.system.NetworkChecker;
import com.lenovo.feedback.util.ShareUtils;
import com.lenovo.feedback.util.TimeFormatter;
import com.lenovo.feedback.util.ToastUtils;
import com.lenovo.feedback.util.ViewUtils;
import com.lenovo.feedback.util.api.TopicApi;
import com.lenovo.pulltorefresh.PullToRefreshView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Show and query feedbacks
 */
public class MyFeedbackActivity extends BaseActivityGroup {
    private ListView listView;
    private PullToRefreshView pullRefreshView;
    private LinearLayout imContainer;
    private TextView emptyView;
    private FeedbackManager feedbackManager;
    /**
     * Master list of every entry loaded so far, from any source; positions from list clicks index
     * into it, so it must stay in the same order as displayedFeedbacks.
     */
    private ArrayList<FeedbackInfo> feedbacks = new ArrayList<FeedbackInfo>();

    /**
     * Id of the last entry in feedbacks, or null when the list is empty; loadNextPage passes it to
     * queryPage as the page cursor.
     */
    private String startId;

    public boolean isAboutEntry = false;
    public boolean isIndependentEntry = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FeedbackDatabase.init(this);

        // The theme extra must be stored before configTheme runs, and the theme must be set before
        // setContentView inflates the layout.
        FeedbackConfig.text = getIntent().getStringExtra("theme");
        super.configTheme();

        setContentView(R.layout.fb_activity_myfeedback);

        super.configActionBar();

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        Logger.log(getClass(), "进入我的反馈界面MyFeedbackActivity");
        feedbackManager = FeedbackManager.getInstance(this);

        // Order matters: initExtras looks up the views that findViews wires listeners to, and
        // setListeners then builds the adapter and starts the first load, which needs those views.
        prepareData();
        initExtras();
        findViews();
        setListeners();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.log(getClass(), "进入我的反馈界面onNewIntent");
        // The adapter is created in setListeners during onCreate; resetting the selection to -1
        // clears the highlighted row when the activity is reopened.
        if (adapter != null) {
            adapter.setSelectedPosition(-1);
        }
    }
    String pkgName;
    private ModuleEntry bugType;

    /**
     * Reads the package name, entry source and module type from the launching intent; the package
     * name and module type are later sent with each server query.
     */
    @Override
    protected void prepareData() {
        super.prepareData();
        pkgName = IntentUtils.getString(getIntent(), "pkgname");
        String mEntry = getIntent().getStringExtra("entry");
        bugType = (ModuleEntry) IntentUtils.getSerializable(getIntent(),
                "bugType");

        // 如果是通知栏打开
        if ("notificationcenter_long".equals(mEntry)) {
            // These flags are static, so they outlast this instance; onDestroy resets
            // fromNotification, while normalMode stays false.
            FeedbackState.fromNotification = true;
            FeedbackState.normalMode = false;
            // 如果是About进来的
        } else if ("about".equals(mEntry)) {
            isAboutEntry = true;
            // 如果是独立应用进来的
        } else if ("independent_application".equals(mEntry)) {
            isIndependentEntry = true;
        }
    }

    @Override
    protected void initExtras() {
        super.initExtras();
        pullRefreshView = (PullToRefreshView) findViewById(R.id.pull_refresh);
        listView = (ListView) findViewById(R.id.myFeedbackListView);
        // Null when the layout has no fb_im_lyt container; a non-null container means detail is
        // shown side by side inside this activity, and a null one means each detail opens as a
        // separate FeedbackIMActivity.
        imContainer = (LinearLayout) findViewById(R.id.fb_im_lyt);
        emptyView = (TextView) findViewById(R.id.emptyTv);
    }

    @Override
    protected void findViews() {
        super.findViews();

        pullRefreshView
                .setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
                    @Override
                    public void onHeaderRefresh(
                            PullToRefreshView view) {
                        Logger.log(getClass(), "onRefreshData");
                        if (new NetworkChecker(MyFeedbackActivity.this).isNetworkConnected()) {
                            // The dialog is keyed by "isNoWarnFlowMyfeedback" and may be skipped;
                            // confirming asks the server for the first page, because a null cursor
                            // means start over.
                            new TipDialogHelper(mContext).showIfNeeded(
                                    "isNoWarnFlowMyfeedback",
                                    new TipDialogHelper.TipDialogListener() {

                                        @Override
                                        public void onConfirm() {
                                            queryPage(null);
                                        }

                                        @Override
                                        public void onCancel() {
                                            // Without this call the header spinner would keep
                                            // running after the user declines.
                                            pullRefreshView
                                                    .onHeaderRefreshComplete();
                                        }
                                    });
                        } else {
                            ToastUtils
                                    .showNetErrorToast(MyFeedbackActivity.this);
                            pullRefreshView.onHeaderRefreshComplete();
                        }
                    }
                });
        pullRefreshView
                .setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {

                    @Override
                    public void onFooterRefresh(
                            PullToRefreshView view) {
                        Logger.log(getClass(), "onLoadMoreData");
                        if (new NetworkChecker(MyFeedbackActivity.this).isNetworkConnected()) {
                            // Uses the same dialog key as the header pull, so one answer covers
                            // both pull directions.
                            new TipDialogHelper(mContext).showIfNeeded(
                                    "isNoWarnFlowMyfeedback",
                                    new TipDialogHelper.TipDialogListener() {

                                        @Override
                                        public void onConfirm() {
                                            loadNextPage();
                                        }

                                        @Override
                                        public void onCancel() {
                                            pullRefreshView
                                                    .onFooterRefreshComplete();
                                        }
                                    });
                        } else {
                            ToastUtils
                                    .showNetErrorToast(MyFeedbackActivity.this);
                            pullRefreshView.onFooterRefreshComplete();
                        }
                    }
                });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                Logger.log(getClass(), "onClickFeedbackItem:" + position);
                try {
                    // Reads from feedbacks rather than the adapter; an out-of-range position lands
                    // in the catch below and is only logged.
                    FeedbackInfo info = feedbacks.get(position);
                    if (imContainer != null) {
                        ViewUtils.highlightView(mContext, view);
                        // Only two-pane mode highlights the chosen row, because the adapter
                        // colours rows by selectedPosition only when imContainer exists.
                        adapter.setSelectedPosition(position);
                        showFeedbackDetail(info);
                    } else {
                        Intent intent = new Intent(MyFeedbackActivity.this,
                                FeedbackIMActivity.class);
                        intent.putExtra("feedback", info);
                        startActivity(intent);
                    }
                    // A pending topic is what the adapter shows as the "new" marker; removing it
                    // and refreshing the list hides the marker once the entry has been opened.
                    if (feedbackManager.hasTopic(info.id)) {
                        feedbackManager.removeTopic(info.id);
                        updateFeedbackList(feedbacks);
                    }
                } catch (Exception e) {
                    Logger.logError(getClass(), "onClickFeedbackItem", e);
                }
            }
        });
        // 长点 分享
        listView.setOnItemLongClickListener(new FeedbackLongClickListener());
    }

    /**
     * Shares an entry's detail text and, when it has images, one merged image built from them,
     * after the same data-usage dialog used by the refresh pulls.
     */
    private final class FeedbackLongClickListener implements
            AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                final int position, long id) {
            Logger.log(getClass(), "onLongClickFeedbackItem:" + position);
            // The position is copied into a final local so the dialog callback can read it later.
            final int index = position;

            new TipDialogHelper(mContext).showIfNeeded(
                    "isNoWarnFlowMyfeedback",
                    new TipDialogHelper.TipDialogListener() {
                        @Override
                        public void onConfirm() {
                            try {
                                FeedbackInfo info = feedbacks.get(index);
                                String allInfo = FeedbackFormatter
                                        .buildDetailText(MyFeedbackActivity.this,
                                                info);
                                String mPath = FileUtils.getImageDir();
                                List<Bitmap> bitmaps = new ArrayList<Bitmap>();
                                List<String> images = new ArrayList<String>();
                                // Images are only downloaded over Wi-Fi; on mobile data, only
                                // files already on disk are used.
                                boolean isDownload = false;

                                if (new NetworkChecker(getApplicationContext()).isNetworkConnected()) {

                                    if (new NetworkChecker(MyFeedbackActivity.this).isWifiConnected()) {
                                        isDownload = true;
                                    }

                                }

                                if (info.images != null && info.images.size() > 0) {
                                    // This counter is separate from the captured list index. It
                                    // numbers images from 1, so entry id "42" with two images
                                    // gives the paths dir/42_1.jpg and dir/42_2.jpg.
                                    int index = 1;
                                    for (ImageInfo imgInfo : info.images) {
                                        imgInfo.thumbnailUrl = mPath + "/"
                                                + info.id + "_" + (index++)
                                                + ".jpg";
                                        if (new File(imgInfo.thumbnailUrl)
                                                .exists()) {
                                            // Type 2 marks an image already cached on disk, and
                                            // type 1 marks one whose download has been started
                                            // here.
                                            imgInfo.type = 2;
                                        } else if (isDownload) {
                                            imgInfo.type = 1;
                                            feedbackManager.downloadFile(
                                                    imgInfo.url,
                                                    imgInfo.thumbnailUrl,
                                                    new DownloadListener() {

                                                        @Override
                                                        public void onDownloaded(
                                                                boolean result,
                                                                String path) {

                                                        }
                                                    });

                                        }
                                        Bitmap bm = BitmapFactory
                                                .decodeFile(imgInfo.thumbnailUrl);
                                        bitmaps.add(bm);

                                    }
                                    // The decoded images are joined side by side and saved as
                                    // dir/<id>_merge.jpg, and only that one merged file is passed
                                    // to the share call.
                                    Bitmap mergedBitmap = BitmapUtils
                                            .mergeBitmaps(
                                                    bitmaps,
                                                    BitmapUtils.MergeMode.MERGE_HORIZONTAL);
                                    String mergedFileName = mPath
                                            + "/" + info.id
                                            + "_merge"
                                            + ".jpg";

                                    BitmapUtils.saveBitmap(mergedBitmap,
                                            mergedFileName);
                                    images.add(mergedFileName);

                                }
                                ShareUtils.shareFeedback(MyFeedbackActivity.this,
                                        allInfo, images);
                            } catch (Exception e) {
                                Logger.logError(getClass(), "onClickFeedbackItem", e);
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
            // Returning true consumes the long press, so the item click listener does not also
            // fire for the same touch.
            return true;
        }
    }
    @Override
    protected void setListeners() {
        super.setListeners();

        setTitle(R.string.fb_my_feedback);

        // Entries opened from the notification hide the back button. Entries opened from the
        // notification or from About both get the extra menu actions, which onCreateOptionsMenu
        // matches.
        if (FeedbackState.fromNotification) {
            showMyInformation();
            showMyFeedback();
            hideBackButton();
        } else if (isAboutEntry) { // 显示菜单图标
            showMyInformation();
            showMyFeedback();
            showBackButton();
        } else {
            showBackButton();
        }

        adapter = new FeedbackAdapter();
        listView.setAdapter(adapter);
        loadInitialFeedbacks();
    }

    /**
     * Shows the first local page at once, then either starts a server refresh or, in two-pane
     * mode, opens the first entry's detail.
     */
    private void loadInitialFeedbacks() {
        loadLocalFeedbacks(0);
        updateFeedbackList(feedbacks);
        // 已提交或本地无数据时从服务器刷新
        if (feedbackManager.isCommitted() || feedbacks.isEmpty()) {
            // A server refresh runs when the manager reports a commit or when nothing is cached
            // locally, so a just-submitted entry appears and an empty first screen gets filled.
            pullRefreshView.headerRefreshing();
        } else {

            if (imContainer != null && !feedbacks.isEmpty()) {
                // Setting needRefresh before the embedded detail starts is a flag shared through
                // FeedbackState.
                FeedbackState.needRefresh = true;
                FeedbackInfo info = feedbacks.get(0);
                adapter.setSelectedPosition(0);
                showFeedbackDetail(info);
            }
        }
    }

    /**
     * Created in setListeners; code that runs before then must check it for null, as onNewIntent
     * does.
     */
    private FeedbackAdapter adapter;

    /**
     * Only valid in two-pane mode, because it uses imContainer without a null check. It removes
     * the previous detail view and embeds a FeedbackIMActivity under the fixed id "FeedbackIM",
     * with the clear-top flag, so the new entry's activity takes the place of the one shown
     * before.
     */
    private void showFeedbackDetail(FeedbackInfo info) {
        imContainer.removeAllViews();
        Intent intent = new Intent(this, FeedbackIMActivity.class);
        intent.putExtra("feedback", info);
        imContainer
                .addView(getLocalActivityManager()
                        .startActivity(
                                "FeedbackIM",
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                        .getDecorView());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = true;
        // The options menu matches the entry sources that setListeners gives the extra menu
        // actions; all other sources fall back to the base menu.
        if (FeedbackState.fromNotification || isAboutEntry) {
            getMenuInflater().inflate(R.menu.fb_my_feedbacks, menu);
            result = true;
        } else {
            result = super.onCreateOptionsMenu(menu);
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static notification flag is reset here so a later normal launch does not keep the
        // notification layout.
        FeedbackState.fromNotification = false;
        feedbackManager.unregisterCallback(this);
    }

    /**
     * Appends one page of local entries starting at offset, taken from the cached JSON file while
     * it has entries past offset and from the database otherwise. It returns true when nothing was
     * added. Any exception is only logged, and the page then counts as empty. startId is updated
     * from the master list after every call.
     */
    private boolean loadLocalFeedbacks(int offset) {
        boolean isEmpty = true;
        List<FeedbackInfo> infos = new ArrayList<FeedbackInfo>();
        try {
            List<FeedbackInfo> infosTmp = feedbackManager
                    .readFeedbacksFromFile(".fb_message.json");
            int len = infosTmp.size();
            if ((!infosTmp.isEmpty()) && (offset < len)) {// 获取缓存文件中的数据
                Logger.log(getClass(), "共享文件我的反馈不为空，offset：" + offset);
                // Pages the cached file by offset and page size; for example 25 entries, a page
                // size of 10 and offset 20 give end 30, clipped to 25, so entries 20 to 24 are
                // taken. Once offset reaches the file length, paging falls through to the local
                // database.
                int end = offset + TopicApi.getInstance(mContext).getPageSize();
                end = len < end ? len : end;
                // subList returns a view backed by infosTmp; its entries are copied into feedbacks
                // through addAll below.
                infos = infosTmp.subList(offset, end);// 值过滤需要的数据
            } else { // 获取本地数据
                Logger.log(getClass(), "共享文件我的反馈为空，offset：" + offset);
                infos = feedbackManager.getFeedbackList(offset, true);
            }

        } catch (Exception e) {
            Logger.logError(getClass(), "获取本地数据异常！", e);
        }
        if (infos == null || infos.isEmpty()) {
            isEmpty = true;
        } else {
            isEmpty = false;
        }
        if (!isEmpty) {
            feedbacks.addAll(infos);
        }
        if (feedbacks.isEmpty()) {
            startId = null;
        } else {
            // Even when this page is empty, startId still points at the last entry already loaded,
            // so a server query can continue after it.
            startId = feedbacks.get(feedbacks.size() - 1).id;
        }

        return isEmpty;
    }

    /**
     * The next offset is the current count; with 10 entries loaded, local paging starts at index
     * 10. When local storage has nothing more, the server is asked for the page after startId.
     * Otherwise the new local page is shown and the footer spinner stops.
     */
    private void loadNextPage() {
        Logger.log(getClass(), "queryNextPage");
        if (loadLocalFeedbacks(feedbacks.size())) {
            queryPage(startId);
        } else {
            updateFeedbackList(feedbacks);
            pullRefreshView.onFooterRefreshComplete();
        }
    }

    /**
     * Sends a topic query for the page after pageIndex, where null means the first page. The
     * callback merges the result into feedbacks and always stops the pull spinner that is running,
     * even when the result is null or carries a non-zero code.
     */
    private void queryPage(final String pageIndex) {
        if (startId == null) {
            // With nothing loaded, the list is made visible in place of the empty view, so the
            // refresh spinner can be seen while the query runs.
            emptyView.setVisibility(View.GONE);
            pullRefreshView.setVisibility(View.VISIBLE);
            Logger
                    .log(getClass(), "queryPage, mStartId:null");
        } else {
            Logger.log(getClass(), "queryPage, mStartId:"
                    + startId);
        }

        QueryTopicPacket packet = new QueryTopicPacket();
        packet.pageIndex = pageIndex;
        // The user id from ContactsStorage goes into the topicId field; the package name and
        // module type are added only when the launching intent supplied them.
        packet.topicId = ContactsStorage.getInstance(this)
                .getOrCreateUserId();
        if(!TextUtils.isEmpty(pkgName)){
            packet.loginId = pkgName;
        }
        if(bugType!=null){
            packet.loginIdType=bugType.type;
        }

        packet.category = "myfeedback";
        feedbackManager.checkUpdate(packet, new QueryTopicListener() {

            @Override
            public void onResult(QueryTopicResult packet) {
                Logger.log(getClass(), "onQueriedFeedback");
                if (packet != null && packet.code == 0) {
                    // A status of 0 turns off footer loading, which ends paging; any other status
                    // allows further pulls.
                    if (packet.status == 0) {
                        pullRefreshView.setPullLoadEnabled(false);
                    } else {
                        pullRefreshView.setPullLoadEnabled(true);
                    }
                    if (packet.topics != null && !packet.topics.isEmpty()) {
                        // A header refresh replaces the list and a footer load appends to it. A
                        // successful reply with no topics leaves the list unchanged.
                        if (pullRefreshView.isRefreshing()) {
                            feedbacks.clear();
                        }
                        feedbacks.addAll(packet.topics);
                        updateFeedbackList(feedbacks);
                    }
                    if(feedbacks.isEmpty()){
                        startId=null;
                        emptyView.setVisibility(View.VISIBLE);
                        pullRefreshView.setVisibility(View.GONE);
                    }else{
                        startId = feedbacks.get(feedbacks.size() - 1).id;
                        emptyView.setVisibility(View.GONE);
                        pullRefreshView.setVisibility(View.VISIBLE);
                    }

                    // In two-pane mode every successful reply selects and opens the first entry,
                    // including after a footer load.
                    if (imContainer != null && !feedbacks.isEmpty()) {
                        FeedbackState.needRefresh = true;
                        FeedbackInfo info = feedbacks.get(0);
                        adapter.setSelectedPosition(0);
                        showFeedbackDetail(info);
                    }
                }
                // isRefreshing is used to tell which spinner is running: when it is true, the
                // header spinner is stopped; otherwise, the footer spinner is stopped.
                if (pullRefreshView.isRefreshing()) {
                    pullRefreshView.onHeaderRefreshComplete();
                } else {
                    pullRefreshView.onFooterRefreshComplete();
                }
            }
        });

    }

    /**
     * Copy of feedbacks that the adapter reads; updateFeedbackList rebuilds it, so changes to
     * feedbacks only show after that call.
     */
    private ArrayList<FeedbackInfo> displayedFeedbacks = new ArrayList<FeedbackInfo>();

    /**
     * Replaces the displayed copy with the given list, where null counts as empty, switches
     * between the empty view and the list, and redraws the rows.
     */
    public void updateFeedbackList(ArrayList<FeedbackInfo> feedbacksTmp) {
        displayedFeedbacks.clear();
        if (null != feedbacksTmp && (feedbacksTmp.size() > 0)) {
            displayedFeedbacks.addAll(feedbacksTmp);
        }
        if (displayedFeedbacks.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            pullRefreshView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            pullRefreshView.setVisibility(View.VISIBLE);

        }
        adapter.notifyDataSetChanged();
        if(displayedFeedbacks.isEmpty())
        {
            // When the list is empty, the last-updated label is reset to the value formatted from
            // time 0.
            pullRefreshView.setLastUpdated(TimeFormatter.formatUpdateTime(0L));
        }
    }


    /**
     * Row adapter over displayedFeedbacks. It marks entries that have a pending topic and, in
     * two-pane mode, colours the selected row.
     */
    private class FeedbackAdapter extends BaseAdapter {
        /**
         * -1 means no row is selected; onNewIntent sets this value to clear the highlight.
         */
        int selectedPosition = -1;

        @Override
        public int getCount() {
            return displayedFeedbacks.size();
        }

        @Override
        public Object getItem(int position) {
            return displayedFeedbacks.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the row id, so ids follow list order rather than feedback
            // ids.
            return position;
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FeedbackInfo item = (FeedbackInfo) getItem(position);
            ViewHolder holder;
            // Rows are recycled; a reused view keeps its ViewHolder in the tag, so each field
            // below must be set in both branches to clear the previous row's state.
            if (convertView == null) {
                convertView = LinearLayout.inflate(
                        mContext, R.layout.fb_myfeedback_item, null);
                holder = new ViewHolder();
                holder.timeView = (TextView) convertView
                        .findViewById(R.id.feedback_time);
                holder.textView = (TextView) convertView
                        .findViewById(R.id.feedback_text);
                holder.newImageView = (ImageView) convertView.findViewById(R.id.newImgView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Entries with no positive time hide the time line instead of showing a formatted
            // zero.
            if (item.time > 0) {
                holder.timeView.setVisibility(View.VISIBLE);
                holder.timeView.setText(TimeFormatter.formatTime(item.time));
            } else {
                holder.timeView.setVisibility(View.GONE);
            }
            holder.textView.setText(item.message);
            FeedbackManager feedbackManager = FeedbackManager.getInstance(mContext);
            if (feedbackManager.hasTopic(item.id)) {
                holder.newImageView.setVisibility(View.VISIBLE);
            } else {
                holder.newImageView.setVisibility(View.GONE);
            }
            if (imContainer != null) {
                // Both colour branches set both text views, so a recycled row never keeps the
                // selected colour. The unselected colours come from the theme attributes
                // fbListItemTextColor and fbListItemTextTimeColor, resolved on each bind.
                if (selectedPosition == position) {
                    holder.textView.setTextColor(getResources().getColor(
                            R.color.fb_list_item_text_selected));
                    holder.timeView.setTextColor(getResources().getColor(
                            R.color.fb_list_item_text_selected));
                } else {
                    TypedValue tv = new TypedValue();
                    getTheme().resolveAttribute(R.attr.fbListItemTextColor, tv,true);                   
                    holder.textView
                            .setTextColor(getResources().getColorStateList(tv.resourceId));
                    TypedValue tvTime = new TypedValue();
                    getTheme().resolveAttribute(R.attr.fbListItemTextTimeColor, tvTime,true);
                    holder.timeView.setTextColor(getResources().getColorStateList(
                            tvTime.resourceId));
                }
            }

            return convertView;
        }

        class ViewHolder {
            TextView timeView;
            TextView textView;
            ImageView  newImageView;
        }
    }

}
