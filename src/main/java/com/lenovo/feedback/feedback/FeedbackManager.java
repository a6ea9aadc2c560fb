/*
 * Serves as the single entry point for the feedback screens. It starts network tasks that commit
 * feedback, query topics and replies, post replies and download images, and it relays each result
 * back to the caller through a callback registry keyed by random UUIDs. Each request registers the
 * caller's listener and wraps it in an inner listener. The inner listener does any local
 * bookkeeping, then takes the caller's listener out of the registry and forwards the result, so a
 * caller that unregisters in between simply gets nothing. Topic query results are filtered against
 * installed packages, stored through FeedbackDao and appended to a JSON cache file in the app's
 * files directory, which readFeedbacksFromFile and parseFeedbacks read back. Flags such as the
 * commit state, refresh times and topic lists live in shared preferences, and the module catalog
 * is parsed from a raw JSON resource with names chosen by locale.
 */
package com.lenovo.feedback.feedback;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.text.TextUtils;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.feedback.FeedbackConfig;
import com.lenovo.feedback.bean.ModuleBean;
import com.lenovo.feedback.data.FeedbackDao;
import com.lenovo.feedback.model.CommitTask;
import com.lenovo.feedback.model.DownloadImageTask;
import com.lenovo.feedback.model.FeedbackInfo;
import com.lenovo.feedback.model.ImageInfo;
import com.lenovo.feedback.model.QueryReplyTask;
import com.lenovo.feedback.model.QueryTopicTask;
import com.lenovo.feedback.model.ReplyTask;
import com.lenovo.feedback.model.ResultPacket;
import com.lenovo.feedback.observer.EventDispatcher;
import com.lenovo.feedback.setting.ContactsStorage;
import com.lenovo.feedback.util.FileUtils;
import com.lenovo.feedback.util.Logger;
import com.lenovo.feedback.util.PackageUtils;
import com.lenovo.feedback.util.PrefsUtils;
import com.lenovo.feedback.util.StreamUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Business logic about Feedback module.
 */
public class FeedbackManager {

    /**
     * Process-wide instance, created lazily by getInstance.
     */
    private static FeedbackManager instance;

    private Context context;

    /**
     * Pending listeners keyed by the UUID string from registerCallback; an entry lives from the
     * start of a request until takeCallback removes it when the result arrives, or until
     * unregisterCallback drops it.
     */
    private ConcurrentHashMap<String, Object> callbacks = new ConcurrentHashMap<String, Object>();
    /**
     * Dispatcher that loadFirstPage notifies; created once in the constructor.
     */
    private EventDispatcher requestHelper;

    /**
     * In-memory set of topic ids; removeTopic writes it back to preferences via saveTopics, while
     * hasTopic reads only this set.
     */
    private HashSet<String> topics = new HashSet<String>();

    /**
     * Suffix of the preference key under which saveTopics stores the topic list, so each value
     * gets a separate entry.
     */
    private String userId;//用于更新主题记录对应的用户

    private FeedbackManager(Context context) {
        this.context = context;
        requestHelper = new EventDispatcher();
    }

    /**
     * The context passed on the first call is the one kept; later calls return the same instance
     * and ignore their argument.
     */
    public static FeedbackManager getInstance(Context context) {
        if (instance == null) {
            instance = new FeedbackManager(context);
        }
        return instance;
    }

    /**
     * Starts a CommitTask and relays its result; on a result with code 0 the persisted commit flag
     * is set to true before the caller's listener runs. A null request starts nothing and the
     * listener is never called. Cancellation is read straight from the caller's listener, not from
     * the registry.
     */
    public void commitFeedback(final CommitTask.CommitPacket req, final CommitTask.CommitListener listener) {
        // Recorded before the null check, so the duration logged in onResult is measured from the
        // most recent call.
        lastRequestTime = System.currentTimeMillis();
        if (req != null) {
            final String id = registerCallback(listener);
            new CommitTask(req, new CommitTask.CommitListener() {
                @Override
                public void onResult(ResultPacket packet) {
                    if (packet != null && packet.code == 0) {
                        setCommitted(true);
                    }
                    // Removing the entry here means each listener receives at most one result; if
                    // unregisterCallback already removed it, cb is null and the result is dropped.
                    CommitTask.CommitListener cb = (CommitTask.CommitListener) takeCallback(id);
                    if (cb != null) {
                        cb.onResult(packet);
                    }
                    // The logged duration is lastCommitTime minus lastRequestTime, e.g. a request
                    // at 1000 ms answered at 1450 ms logs 450ms.
                    lastCommitTime = System.currentTimeMillis();
                    Logger.log(FeedbackManager.class, "onCommitedFeedback takes time：" + (lastCommitTime - lastRequestTime) + "ms");
                }

                @Override
                public boolean isCancelled() {
                    return listener.isCancelled();
                }
            }).commitFeedback();
        }

    }

    /**
     * Millisecond timestamps used for the timing log in commitFeedback.
     */
    long lastRequestTime = 0;
    long lastCommitTime = 0;

    /**
     * Queries topics and post-processes only successful results (code 0) before forwarding; null
     * or failed results reach the listener unchanged. A non-empty req.topicId marks the request as
     * the user's own feedback, and that is passed as the isMyFeedback flag to the DAO calls.
     */
    public void checkUpdate(final QueryTopicTask.QueryTopicPacket req, final QueryTopicTask.QueryTopicListener listener) {

        if (req != null) {
            final String id = registerCallback(listener);

            new QueryTopicTask(req, new QueryTopicTask.QueryTopicListener() {
                @Override
                public void onResult(QueryTopicTask.QueryTopicResult replyPacket) {
                    if (replyPacket != null && replyPacket.code == 0) {

                        boolean isMyFeedback = !TextUtils.isEmpty(req.topicId);

                        // do filter
                        if (replyPacket.topics != null && replyPacket.topics.size() > 0) {
                            // Builds a new list that keeps only topics whose package is installed
                            // on this device; topics with no package name or an uninstalled
                            // package are dropped.
                            ArrayList<FeedbackInfo> list = new ArrayList<FeedbackInfo>();
                            for (FeedbackInfo info : replyPacket.topics) {

                                if (!TextUtils.isEmpty(info.packageName)) {
                                    PackageInfo pkgInfo = PackageUtils.getPackageInfo(context, info.packageName);

                                    if (pkgInfo != null) {

                                        // With FeedbackConfig.enabled, a topic is also dropped
                                        // when it was reported on a newer version than the one
                                        // installed. A versionCode of 0 means no code was sent, so
                                        // the version names are compared instead. When the flag is
                                        // off, every topic for an installed package is kept.
                                        if(FeedbackConfig.enabled) {
                                            if (info.versionCode == 0) {
                                                if (isVersionNotNewer(info.versionName, pkgInfo.versionName)) {
                                                    list.add(info);
                                                }
                                            } else {
                                                // E.g. a topic with versionCode 42 and an installed
                                                // versionCode of 40 is dropped; 40 or lower is kept.
                                                if (info.versionCode <= pkgInfo.versionCode) {
                                                    list.add(info);
                                                }
                                            }
                                        } else {
                                            list.add(info);
                                        }
                                    }
                                }
                            }
                            replyPacket.topics = list;
                        }

                        // Only the 'myfeedback' category is persisted locally; other categories
                        // are filtered and returned but not stored.
                        if (req.category != null && "myfeedback".equals(req.category)) {

                            // An empty pageIndex means the first page. The stored topics of this
                            // kind are cleared, the cache file is deleted and the refresh time is
                            // set to now, so later pages append to a fresh set; the commit flag is
                            // cleared only for own feedback.
                            if (TextUtils.isEmpty(req.pageIndex)) {
                                // The refresh time key is suffixed with req.topicId, so each id
                                // keeps its own timestamp.
                                setRefreshTime(System.currentTimeMillis(), req.topicId);
                                setMyFeedbackState(isMyFeedback);
                                // Deleted before the append below so that the file restarts with
                                // this page's topics only.
                                new File(context.getFilesDir(), ".fb_message.json").delete();
                                if (isMyFeedback) {
                                    setCommitted(false);
                                }
                            }

                            //存数据库
                            saveFeedbacks(replyPacket.topics, isMyFeedback);

                            // The cache is appended: existing entries are read, the new page is
                            // added after them, and the whole file is rewritten as UTF-8 JSON. Any
                            // failure is logged and leaves the database save above in place.
                            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                                try {
                                    ArrayList<FeedbackInfo> list = readFeedbacksFromFile(".fb_message.json");
                                    list.addAll(replyPacket.topics);
                                    FileUtils.writeBytes(feedbacksToJson(list).getBytes("UTF-8"),
                                            new File(context.getFilesDir(), ".fb_message.json").getPath());
                                } catch (Exception e){
                                    e.printStackTrace();
                                    Logger.logError(getClass(), "changeFeedbacksToJson()", e);

                                }

                            }

                        }

                        // votedSelf is filled from the local vote record for every returned topic,
                        // including those from categories that are not stored.
                        if (replyPacket.topics != null && replyPacket.topics.size() > 0) {
                            for (FeedbackInfo info : replyPacket.topics) {
                                info.votedSelf = FeedbackDao.isVoted(info.id);
                            }
                        }
                    }
                    //回调
                    QueryTopicTask.QueryTopicListener cb = (QueryTopicTask.QueryTopicListener) takeCallback(id);
                    // The caller's listener is taken out of the registry and runs once, whether or
                    // not the query succeeded.
                    if (cb != null) {
                        cb.onResult(replyPacket);
                    }
                }
            }).queryTopic();

        }
    }

    /**
     * Returns true when leftVersion is at most rightVersion. A non-numeric last segment is cut off
     * first, then every dot is replaced by the digit 0 so that the whole string parses as one int.
     * For '1.2.3' against '1.2.10' that gives 10203 and 1020010, so the result is true; '2.1.beta'
     * first becomes '2.1' and then 201. A null input, or a string that still does not parse, gives
     * false.
     */
    private boolean isVersionNotNewer(String leftVersion, String rightVersion) {
        boolean result = false;
        if (leftVersion == null || rightVersion == null) {
            return result;
        }
        try {
            String chk = leftVersion.substring(leftVersion.lastIndexOf(".") + 1);
            Integer.parseInt(chk);
        } catch (NumberFormatException e) {
            // Keeps everything before the last dot; with no dot at all, Math.max makes this the
            // empty string, which fails to parse below and makes the result false.
            leftVersion = leftVersion.substring(0, Math.max(0, leftVersion.lastIndexOf(".")));
        }

        try {
            String chk = rightVersion.substring(rightVersion.lastIndexOf(".") + 1);
            Integer.parseInt(chk);
        } catch (NumberFormatException e) {
            rightVersion = rightVersion.substring(0, Math.max(0, rightVersion.lastIndexOf(".")));
        }
        leftVersion = leftVersion.replace(".", "0");
        rightVersion = rightVersion.replace(".", "0");

        // A version string too long for an int also raises NumberFormatException here, which
        // leaves the result false.
        try {
            if (Integer.parseInt(leftVersion) <= Integer.parseInt(rightVersion)) {
                result = true;
            }
        } catch (NumberFormatException e) {
        }

        return result;
    }


    /**
     * Sends a reply through ReplyTask and forwards the result unchanged; no local state is
     * touched. A null request starts nothing.
     */
    public void replyFeedback(final ReplyTask.ReplyPacket req, final ReplyTask.ReplyListener listener) {
        if (req != null) {

            final String id = registerCallback(listener);
            new ReplyTask(req, new ReplyTask.ReplyListener() {
                @Override
                public void onResult(ResultPacket packet) {

                    ReplyTask.ReplyListener cb = (ReplyTask.ReplyListener) takeCallback(id);
                    if (cb != null) {
                        cb.onResult(packet);
                    }

                }
            }).sendReply();

        }
    }


    /**
     * Follows the same relay pattern as replyFeedback, here for fetching replies: the result
     * passes untouched to the listener if it is still registered.
     */
    public void queryReply(final QueryReplyTask.QueryReplyPacket req, final QueryReplyTask.QueryReplyListener listener) {

        if (req != null) {
            final String id = registerCallback(listener);
            new QueryReplyTask(req, new QueryReplyTask.QueryReplyListener() {
                @Override
                public void onResult(QueryReplyTask.QueryReplyResult packet) {
                    QueryReplyTask.QueryReplyListener cb = (QueryReplyTask.QueryReplyListener) takeCallback(id);
                    if (cb != null) {
                        cb.onResult(packet);
                    }
                }
            }).queryReply();
        }
    }


    /**
     * Starts an image download to savePath and forwards the success flag and path. There is no
     * null check here, so the task is always started; with a null listener the result is dropped,
     * because registerCallback returns a null key.
     */
    public void downloadFile(String url, String savePath, final DownloadImageTask.DownloadListener listener) {

        final String id = registerCallback(listener);
        new DownloadImageTask(url, savePath, new DownloadImageTask.DownloadListener() {
            @Override
            public void onDownloaded(boolean result, String path) {
                DownloadImageTask.DownloadListener cb = (DownloadImageTask.DownloadListener) takeCallback(id);
                if (cb != null) {
                    cb.onDownloaded(result, path);
                }
            }

        }).startDownload();
    }


    /**
     * 获取反馈消息列表
     *
     * @param offset
     * @param myfeedback
     * @return ArrayList<FeedbackInfo>
     */
    public ArrayList<FeedbackInfo> getFeedbackList(int offset, boolean myfeedback) {

        // The user id is looked up only for own feedback; for the shared list uid stays null.
        String uid = null;
        if (myfeedback) {
            uid = ContactsStorage.getInstance(context).getOrCreateUserId();
        }

        return FeedbackDao.loadTopics(context, offset, uid, myfeedback);
    }

    /**
     * Clears the stored topics of the given kind through FeedbackDao rather than storing a flag;
     * checkUpdate calls it before saving a first page.
     */
    public void setMyFeedbackState(boolean isMyFeedback) {
        FeedbackDao.deleteTopics(isMyFeedback);
    }

    /**
     * Inserts the list in one batch under the given kind; checkUpdate passes it the topics after
     * filtering.
     */
    public void saveFeedbacks(ArrayList<FeedbackInfo> list, boolean isMyFeedback) {
        FeedbackDao.batchInsert(list, isMyFeedback);
    }

    /**
     * Written synchronously under the 'commit' key. It is set after a successful commit and
     * cleared when the first page of own feedback is refreshed.
     */
    public void setCommitted(boolean committed) {
        PrefsUtils.getEditor(context).putBoolean("commit", committed).commit();
    }

    /**
     * Reads false when nothing was ever stored.
     */
    public boolean isCommitted() {
        return PrefsUtils.getPreferences(context).getBoolean("commit", false);
    }

    /**
     * Returns a fresh random UUID key for a non-null listener and null for a null one; a null key
     * makes takeCallback return null, so no result is delivered.
     */
    private String registerCallback(Object callback) {
        String key = null;
        if (callback == null) {
            return key;
        } else {
            key = UUID.randomUUID().toString();
            callbacks.put(key, callback);
        }
        return key;
    }

    /**
     * Removes and returns the listener, so a second call with the same key returns null.
     */
    private Object takeCallback(String key) {
        if (key == null) {
            return null;
        } else {
            return callbacks.remove(key);
        }
    }

    /**
     * Compares by identity and removes every key that maps to this listener, so a listener
     * registered for several requests stops receiving all of them. Removing while iterating is
     * allowed because ConcurrentHashMap iterators do not throw ConcurrentModificationException.
     */
    public void unregisterCallback(Object callback) {
        if (callback != null) {
            for (Iterator<String> it = callbacks.keySet().iterator(); it.hasNext(); ) {
                String key = it.next();
                if (callback == callbacks.get(key)) {
                    callbacks.remove(key);
                }
            }
        }

    }


    /**
     * Builds a new list on each call, holding nine fixed bug categories in display order; each one
     * pairs a stable id with a localized label, and all of them use the same icon.
     */
    public List<ModuleEntry> getBugTypes() {

        ArrayList<ModuleEntry> mBugTypes = new ArrayList<ModuleEntry>();

        mBugTypes.add(new ModuleEntry("data_lose", context.getString(R.string.fb_bug_data_lose), R.drawable.fb_ic_launcher));
        mBugTypes.add(new ModuleEntry("exception", context.getString(R.string.fb_bug_exception), R.drawable.fb_ic_launcher));
        mBugTypes.add(new ModuleEntry("not_call", context.getString(R.string.fb_bug_not_call), R.drawable.fb_ic_launcher));
        mBugTypes.add(new ModuleEntry("not_net", context.getString(R.string.fb_bug_not_net), R.drawable.fb_ic_launcher));
        mBugTypes.add(new ModuleEntry("power_much", context.getString(R.string.fb_bug_power_much), R.drawable.fb_ic_launcher));
        mBugTypes.add(new ModuleEntry("reboot", context.getString(R.string.fb_bug_reboot), R.drawable.fb_ic_launcher));
        mBugTypes.add(new ModuleEntry("other_error", context.getString(R.string.fb_bug_other_error), R.drawable.fb_ic_launcher));
        mBugTypes.add(new ModuleEntry("suggest", context.getString(R.string.fb_bug_suggest), R.drawable.fb_ic_launcher));
        mBugTypes.add(new ModuleEntry("real", context.getString(R.string.fb_bug_real), R.drawable.fb_ic_launcher));

        return mBugTypes;
    }

    /**
     * Sends event 0 with no payload to requestHelper's observers.
     */
    public void loadFirstPage() {
        requestHelper.notifyObservers(0, null);
    }

    /**
     * Preference key names; commitKey matches the literal used by setCommitted and isCommitted.
     */
    private final String afcTag = "afc";
    private final String firstEnterKey = "first_enter_all_feedback";
    private final String commitKey = "commit";
    private final String refreshTimeKey = "refresh_my_feedback_time";
    private final String refreshUserIdKey = "refresh_my_feedback_userid";
    private final String updateTopicsKey = "update_topics";
    private final String allFeedbackPkgKey = "all_feedback_pkg";
    private final String openSettingKey = "open_setting";

    //记录刷新时间
    public void setRefreshTime(long time, String userStorageId) {
        // Stored as 'refresh_my_feedback_time_' plus the id, e.g. id 'abc' gives
        // 'refresh_my_feedback_time_abc'; a null id yields the suffix 'null' through string
        // concatenation.
        PrefsUtils.getEditor(context).putLong(refreshTimeKey + "_" + userStorageId, time).commit();
    }

    /**
     * Drops the id from the in-memory set and immediately rewrites the whole stored list.
     */
    public void removeTopic(String refid) {
        topics.remove(refid);
        saveTopics();
    }

    public boolean hasTopic(String refid) {
        return topics.contains(refid);
    }

    /**
     * Joins the set with commas in the set's iteration order, which HashSet does not define. An
     * empty set stores an empty string rather than removing the key. The key is 'update_topics_'
     * plus userId.
     */
    private void saveTopics() {
        //用逗号分割
        StringBuilder sb = null;
        if (topics != null && topics.size() > 0) {
            for (String topic : topics) {
                // sb doubles as a marker for the first element: a comma goes only before the
                // second and later ids, e.g. {a, b} becomes 'a,b'.
                if (sb == null) {
                    sb = new StringBuilder();
                } else {
                    sb.append(",");
                }
                sb.append(topic);
            }
        }
        if (sb != null) {
            PrefsUtils.getEditor(context).putString(updateTopicsKey + "_" + userId, sb.toString()).commit();
        } else {
            PrefsUtils.getEditor(context).putString(updateTopicsKey + "_" + userId, "").commit();
        }


    }

    /**
     * Sets a one-shot flag: any key passed here reads as true from isKeyDone afterwards, and unset
     * keys read false.
     */
    public void markKeyDone(String key) {
        PrefsUtils.getEditor(context).putBoolean(key, true).commit();
    }

    public boolean isKeyDone(String key) {
        return PrefsUtils.getPreferences(context).getBoolean(key, false);
    }

    /**
     * Reads the raw modules resource as a string and parses it. If reading fails, the string stays
     * empty and the result is an empty list. The stream is closed in finally in every case.
     */
    public List<ModuleBean> loadModulesFromRaw() {
        Logger.log(getClass(), "parseModuleFromRaw()");
        InputStream inputStream = context.getResources().openRawResource(R.raw.modules);
        String resultString = "";

        try {
            resultString = StreamUtils.readAsString(inputStream);

        } catch (IOException e) {
            e.printStackTrace();
            Logger.logError(getClass(), "parseModuleFromRaw()", e);

        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
        return parseModules(resultString);
    }

    /**
     * 解析数据
     */
    public ArrayList<ModuleBean> parseModules(String result) {
        ArrayList<ModuleBean> moduleList = new ArrayList<ModuleBean>();
        // Picks the display name: country TW takes name_tw whatever the language, any non-Chinese
        // language takes name_en, and other Chinese locales keep the plain 'name' field, not
        // name_zh.
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        String country = locale.getCountry();
        boolean isTW = country.equalsIgnoreCase("TW");
        boolean isCN = language.equalsIgnoreCase("zh");
        try {

            boolean isEN = !isCN;
            if (!TextUtils.isEmpty(result)) {
                // Expects an object with data.version and data.catalogs, where each catalog has a
                // name and a modules array.
                JSONObject jsonParser = new JSONObject(result);
                JSONObject jsonDatas = jsonParser.getJSONObject("data");
                String version = jsonDatas.getString("version");
                JSONArray jsonArray = jsonDatas.getJSONArray("catalogs");
                for (int i = 0; i < jsonArray.length(); ++i) {

                    JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
                    String catalogs = jsonObject.getString("name");
                    JSONArray modules = jsonObject.getJSONArray("modules");
                    // Each module becomes one ModuleBean carrying its catalog name and the shared
                    // version, so the returned list is flat across catalogs.
                    for (int j = 0; j < modules.length(); ++j) {

                        ModuleBean moduleTypeBean = new ModuleBean();
                        JSONObject module = (JSONObject) modules.opt(j);
                        moduleTypeBean.version = version;
                        moduleTypeBean.catalog = catalogs;
                        moduleTypeBean.name = module.getString("name");
                        moduleTypeBean.nameZh = module.getString("name_zh");
                        moduleTypeBean.nameTw = module.getString("name_tw");
                        moduleTypeBean.nameEn = module.getString("name_en");
                        if (isTW) {
                            moduleTypeBean.name = moduleTypeBean.nameTw;
                        } else if (isEN) {
                            moduleTypeBean.name = moduleTypeBean.nameEn;
                        }
                        moduleTypeBean.component = module.getString("component");
                        // Only the first package name is kept; an empty array gives an empty
                        // string.
                        JSONArray packageNames = module.getJSONArray("packageName");
                        if (packageNames != null && packageNames.length() > 0) {
                            moduleTypeBean.packageName = packageNames.getString(0);
                        } else {
                            moduleTypeBean.packageName = "";
                        }
                        moduleList.add(moduleTypeBean);
                    }
                }
            }

        } catch (JSONException e) {
            // A missing field stops parsing; modules added before the error are still returned.
            e.printStackTrace();
            Logger.logError(getClass(), "parseResponseJsonException", e);
        }
        return moduleList;
    }

    /**
     * Returns data.version when ret is 0, an empty string for any other ret, and null for empty
     * input or malformed JSON.
     */
    public String parseVersion(String result) {
        String version = null;
        try {
            if (!TextUtils.isEmpty(result)) {
                JSONObject jsonParser = new JSONObject(result);
                int ret = jsonParser.getInt("ret");
                if (ret == 0) {
                    JSONObject data = jsonParser.getJSONObject("data");
                    version = data.getString("version");
                } else {
                    version = "";
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.logError(getClass(), "getVersionException", e);
        }
        return version;
    }

    /**
     * Serializes topics to the {"messages": [...]} layout that parseFeedbacks reads. Null strings
     * are written as empty strings so every key is always present, which parseFeedbacks needs
     * because org.json getters throw on a missing key.
     */
    private String feedbacksToJson(ArrayList<FeedbackInfo> mFeedbackList) throws Exception {

        JSONObject Json = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < mFeedbackList.size(); i++) {

            JSONObject jsonObject = new JSONObject();
            JSONArray imgJsonArray = new JSONArray();
            jsonObject.put("fid", mFeedbackList.get(i).id == null ? "" : mFeedbackList.get(i).id);
            jsonObject.put("fuid", mFeedbackList.get(i).userId == null ? "" : mFeedbackList.get(i).userId);
            jsonObject.put("ftime", mFeedbackList.get(i).time);
            jsonObject.put("fmsg", mFeedbackList.get(i).message == null ? "" : mFeedbackList.get(i).message);
            jsonObject.put("ftype", mFeedbackList.get(i).type == null ? "" : mFeedbackList.get(i).type);

            jsonObject.put("fname", mFeedbackList.get(i).name == null ? "" : mFeedbackList.get(i).name);
            jsonObject.put("fphone", mFeedbackList.get(i).phone == null ? "" : mFeedbackList.get(i).phone);
            jsonObject.put("femail", mFeedbackList.get(i).email == null ? "" : mFeedbackList.get(i).email);

            jsonObject.put("appName", mFeedbackList.get(i).appName == null ? "" : mFeedbackList.get(i).appName);
            jsonObject.put("pkgName", mFeedbackList.get(i).packageName == null ? "" : mFeedbackList.get(i).packageName);
            jsonObject.put("versionCode", mFeedbackList.get(i).versionCode);
            jsonObject.put("versionName", mFeedbackList.get(i).versionName == null ? "" : mFeedbackList.get(i).versionName);
            jsonObject.put("model", mFeedbackList.get(i).model == null ? "" : mFeedbackList.get(i).model);
            jsonObject.put("hardwareVersion", mFeedbackList.get(i).hardwareVersion == null ? "" : mFeedbackList.get(i).hardwareVersion);
            jsonObject.put("log", mFeedbackList.get(i).log == null ? "" : mFeedbackList.get(i).log);
            jsonObject.put("source", mFeedbackList.get(i).source == null ? "" : mFeedbackList.get(i).source);
            jsonObject.put("isBuiltIn", mFeedbackList.get(i).isBuiltIn == null ? "" : mFeedbackList.get(i).isBuiltIn);

            if (mFeedbackList.get(i).images != null) {
                for (ImageInfo imgInfo : mFeedbackList.get(i).images) {
                    JSONObject temp = new JSONObject();
                    // Image fields are renamed on the way out: url goes to 'image', thumbnailUrl
                    // to 'path' and type to 'status'; parseFeedbacks maps them back.
                    temp.put("image", imgInfo.url == null ? "" : imgInfo.url);
                    temp.put("path", imgInfo.thumbnailUrl == null ? "" : imgInfo.thumbnailUrl);
                    temp.put("status", imgInfo.type);
                    imgJsonArray.put(temp);
                }
            }

            // Always written, as an empty array when the topic has no images.
            jsonObject.put("images", imgJsonArray);
            jsonObject.put("resolution", mFeedbackList.get(i).resolution == null ? "" : mFeedbackList.get(i).resolution);
            jsonObject.put("softwareVersion", mFeedbackList.get(i).softwareVersion == null ? "" : mFeedbackList.get(i).softwareVersion);
            jsonObject.put("fLoginType", mFeedbackList.get(i).loginType == null ? "" : mFeedbackList.get(i).loginType);
            jsonObject.put("fVersionName", mFeedbackList.get(i).feedbackVersionName == null ? "" : mFeedbackList.get(i).feedbackVersionName);
            jsonObject.put("latestReplyTime", mFeedbackList.get(i).latestReplyTime);
            jsonObject.put("vote", mFeedbackList.get(i).vote);
            jsonObject.put("bVoteSelf", mFeedbackList.get(i).votedSelf);

            jsonArray.put(jsonObject);

        }
        Json.put("messages", jsonArray);
        String str = Json.toString();
        return str;
    }


    /**
     * 从文件中获取数据
     */
    public ArrayList<FeedbackInfo> readFeedbacksFromFile(String fileName) {
        // Returns an empty list when the file is missing or its contents come back null, so
        // callers can append to the result without a null check.
        ArrayList<FeedbackInfo> mFeedbackTopics = new ArrayList<FeedbackInfo>();

        File file = new File(context.getFilesDir(), fileName);
        if (!file.exists()) {
            Logger.log(getClass(), "FEEDBACK_MESSAGES_JSON_FILE is not exist");
            return mFeedbackTopics;
        }

        String fileStream = FileUtils.readFile(file);
        if (fileStream != null) {
            mFeedbackTopics = parseFeedbacks(fileStream);

        }
        return mFeedbackTopics;
    }

    /**
     * 解析数据
     */
    public ArrayList<FeedbackInfo> parseFeedbacks(String fileStream) {

        // Reverses feedbacksToJson. Every key it writes is required here, and a missing or
        // mistyped key stops parsing; topics completed before the error are still returned. Empty
        // strings stay empty rather than turning back into null.
        ArrayList<FeedbackInfo> mFeedbackTopics = new ArrayList<FeedbackInfo>();
        if (fileStream != null) {

            try {
                JSONObject jsonparser = new JSONObject(fileStream);
                JSONArray messages = jsonparser.getJSONArray("messages");
                for (int i = 0; i < messages.length(); ++i) {
                    FeedbackInfo feedbackInfo = new FeedbackInfo();
                    JSONObject message = (JSONObject) messages.opt(i);
                    feedbackInfo.id = message.getString("fid");
                    feedbackInfo.userId = message.getString("fuid");
                    feedbackInfo.time = message.getLong("ftime");
                    feedbackInfo.message = message.getString("fmsg");
                    feedbackInfo.type = message.getString("ftype");
                    feedbackInfo.name = message.getString("fname");
                    feedbackInfo.phone = message.getString("fphone");
                    feedbackInfo.email = message.getString("femail");
                    feedbackInfo.appName = message.getString("appName");
                    feedbackInfo.packageName = message.getString("pkgName");
                    feedbackInfo.versionCode = message.getInt("versionCode");
                    feedbackInfo.versionName = message.getString("versionName");
                    feedbackInfo.model = message.getString("model");
                    feedbackInfo.hardwareVersion = message.getString("hardwareVersion");
                    feedbackInfo.log = message.getString("log");
                    feedbackInfo.source = message.getString("source");
                    feedbackInfo.isBuiltIn = message.getString("isBuiltIn");
                    JSONArray imgList = message.getJSONArray("images");

                    ArrayList<ImageInfo> images = new ArrayList<ImageInfo>();
                    if (imgList != null) {
                        for (int j = 0; j < imgList.length(); ++j) {
                            ImageInfo imgInfo = new ImageInfo();
                            JSONObject img = (JSONObject) imgList.opt(j);
                            imgInfo.url = img.getString("image");
                            imgInfo.thumbnailUrl = img.getString("path");
                            imgInfo.type = img.getInt("status");
                            images.add(imgInfo);
                        }
                    }
                    feedbackInfo.images = images;
                    feedbackInfo.resolution = message.getString("resolution");
                    feedbackInfo.softwareVersion = message.getString("softwareVersion");
                    feedbackInfo.loginType = message.getString("fLoginType");
                    feedbackInfo.feedbackVersionName = message.getString("fVersionName");
                    feedbackInfo.latestReplyTime = message.getLong("latestReplyTime");
                    feedbackInfo.vote = message.getInt("vote");
                    feedbackInfo.votedSelf = message.getBoolean("bVoteSelf");
                    mFeedbackTopics.add(feedbackInfo);

                }
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.logError(getClass(), "parseFeedbacksJsonException", e);

            }

        }
        return mFeedbackTopics;
    }


    public void setOpenSetting(boolean isFirstStart) {
        // Opens the 'feedback' preferences file directly in private mode (0) instead of going
        // through PrefsUtils, and stores the argument as-is under open_setting; isOpenSetting
        // reads the same file and key.
        SharedPreferences updateConfig = context.getSharedPreferences("feedback", 0);
        SharedPreferences.Editor editor = updateConfig.edit();
        editor.putBoolean(openSettingKey, isFirstStart);
        editor.commit();
    }

    //默认为false
    public boolean isOpenSetting() {
        SharedPreferences updateConfig = context.getSharedPreferences("feedback", 0);
        boolean isOpenSetting = updateConfig.getBoolean(openSettingKey, false);

        return isOpenSetting;
    }
}
