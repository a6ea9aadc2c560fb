/*
 * Wraps the RPSFeedback SDK as a process-wide singleton for posting feedback topics and replies
 * and for paging through them. A send builds a label string from app metadata, copies picture
 * attachments to temporary files, hands the message to the SDK and files the returned message id
 * with the caller's listener and temp paths. The single SDK send listener installed in the
 * constructor later looks that id up on the main thread, deletes the temp files and fires the
 * listener. Sends that get no id are failed at once through reportNotSent. Every getInstance call
 * pushes the stored contact details to the SDK first.
 */
package com.lenovo.feedback.util.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lenovo.RPSFeedback.sdk.api.RPSFeedback;
import com.lenovo.RPSFeedback.sdk.callbacklistener.OnQueryMessageListener;
import com.lenovo.RPSFeedback.sdk.callbacklistener.OnSendMessageListener;
import com.lenovo.RPSFeedback.sdk.model.local.FetchFilter;
import com.lenovo.RPSFeedback.sdk.model.local.FileAttachment;
import com.lenovo.RPSFeedback.sdk.model.local.QueryMessageResult;
import com.lenovo.RPSFeedback.sdk.model.local.UserInfo;
import com.lenovo.feedback.setting.ContactsStorage;
import com.lenovo.feedback.util.BitmapUtils;
import com.lenovo.feedback.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TopicApi {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static TopicApi instance;
    /**
     * Application context, so the singleton keeps no activity alive.
     */
    private Context context;
    /**
     * These maps are filled by the send methods on the caller's thread and drained on the main
     * thread by the send callbacks. HashMap is not synchronized: the sends hold the TopicApi lock,
     * and a callback holds it while it reads and removes, so a send from a worker thread is seen
     * complete.
     */
    private HashMap<String, TopicListener> sendListeners = new HashMap<String, TopicListener>();
    private HashMap<String, ReplyListener> replyListeners = new HashMap<String, ReplyListener>();
    private HashMap<String, TopicListener> otherCallbacks = new HashMap<String, TopicListener>();
    /**
     * Temp picture copies per message id, removed and deleted by deleteTempPics when the send
     * result for that id arrives.
     */
    private HashMap<String, List<String>> attachmentPaths = new HashMap<String, List<String>>();
    /**
     * Limit passed to the SDK for each topic query page; replyPageSize plays the same role for
     * reply queries.
     */
    private int pageSize = 13;
    private int replyPageSize = 13;

    /**
     * Synchronized on the class so two first calls cannot create two instances. syncUserInfo runs
     * on every call, not just the first, so contact details changed in ContactsStorage reach the
     * SDK the next time any caller fetches the instance.
     */
    public static synchronized TopicApi getInstance(Context context) {
        if (instance == null) {
            instance = new TopicApi(context.getApplicationContext());
        }
        instance.syncUserInfo();
        return instance;
    }

    private TopicApi(Context context) {
        this.context = context;
        try {
            // Installs the one send listener for the whole app; every id returned by sendTopic or
            // sendReply is resolved through it.
            RPSFeedback.setOnSendMessageListener(this.context,
                    createSendListener());
        } catch (Exception e) {
            Logger.log(getClass(), "AvatarApi", e);
        }
    }

    public int getPageSize() {
        return pageSize;
    }

    /**
     * Each result hops to the main looper, frees the temp pictures for its id and goes to the
     * first map that holds that id. The entry is removed, so a listener fires at most once. An id
     * found in no map only gets its temp files removed.
     */
    private OnSendMessageListener createSendListener() {
        return new OnSendMessageListener() {

            @Override
            public void onSuccess(final String arg0) {
                Logger.log(TopicApi.class, "send onSuccess:" + arg0);
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        // Holds the lock that sends take, so a send still running on another
                        // thread has registered its listener under this id, and no send changes
                        // the maps meanwhile.
                        synchronized (TopicApi.this) {
                            // Runs before the lookup, so temp copies are deleted even when no
                            // listener was registered for this id.
                            deleteTempPics(arg0);
                            if (sendListeners.containsKey(arg0)) {
                                sendListeners.remove(arg0).onSuccess(arg0);
                            } else if (replyListeners.containsKey(arg0)) {
                                replyListeners.remove(arg0).onSuccess(arg0);
                            } else if (otherCallbacks.containsKey(arg0)) {
                                otherCallbacks.remove(arg0).onSuccess(arg0);
                            }
                        }
                    }
                });
            }

            @Override
            public void onFail(final String arg0, final int arg1) {
                Logger.log(TopicApi.class, "send onFail:" + arg0 + "-" + arg1);
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        // Holds the lock that sends take, as in onSuccess.
                        synchronized (TopicApi.this) {
                            deleteTempPics(arg0);
                            if (sendListeners.containsKey(arg0)) {
                                sendListeners.remove(arg0).onFail(arg0, arg1);
                            } else if (replyListeners.containsKey(arg0)) {
                                replyListeners.remove(arg0).onFail(arg0, arg1);
                            } else if (otherCallbacks.containsKey(arg0)) {
                                otherCallbacks.remove(arg0).onFail(arg0, arg1);
                            }
                        }
                    }
                });
            }
        };
    }

    /**
     * Joins the non-empty fields as key(value) cells separated by "/ /", in a fixed order: pkg,
     * type, appName, versionCode, versionName, source, isBuiltIn, then the extra pairs. Example:
     * pkg "com.a", type "crash" and versionCode 3, with the rest empty or -1, gives "pkg(com.a)/
     * /type(crash)/ /versionCode(3)". Returns null, not an empty string, when nothing was
     * appended.
     */
    private String buildLabel(String pkg, String exceptionType,
            String appLabel, int versionCode, String versionName,
            String downloadSource, String fromSystem,
            HashMap<String, String> others) {
        // Set once any cell is written; every later cell checks it to decide whether a separator
        // goes first, so the string never starts with "/ /".
        boolean isHasValue = false;
        StringBuilder stringBuilder = new StringBuilder();

        if (!TextUtils.isEmpty(pkg)) {
            isHasValue = true;
            stringBuilder.append(formatPair("pkg", pkg));
        }

        if (!TextUtils.isEmpty(exceptionType)) {
            if (isHasValue) {
                stringBuilder.append("/ /");
            }
            isHasValue = true;
            stringBuilder.append(formatPair("type", exceptionType));
        }

        if (!TextUtils.isEmpty(appLabel)) {
            if (isHasValue) {
                stringBuilder.append("/ /");
            }
            isHasValue = true;
            stringBuilder.append(formatPair("appName", appLabel));
        }

        // -1 means no version code; 0 and every other value is written.
        if (versionCode != -1) {
            if (isHasValue) {
                stringBuilder.append("/ /");
            }
            isHasValue = true;
            stringBuilder.append(formatIntPair("versionCode", versionCode));
        }

        if (!TextUtils.isEmpty(versionName)) {
            if (isHasValue) {
                stringBuilder.append("/ /");
            }
            isHasValue = true;
            stringBuilder.append(formatPair("versionName", versionName));
        }

        if (!TextUtils.isEmpty(downloadSource)) {
            if (isHasValue) {
                stringBuilder.append("/ /");
            }
            isHasValue = true;
            stringBuilder.append(formatPair("source", downloadSource));
        }

        if (!TextUtils.isEmpty(fromSystem)) {
            if (isHasValue) {
                stringBuilder.append("/ /");
            }
            isHasValue = true;
            stringBuilder.append(formatPair("isBuiltIn", fromSystem));
        }

        // The extra pairs arrive already joined by toLabel, which yields null when the map has no
        // usable pair.
        String othersStr = toLabel(others);
        if (!TextUtils.isEmpty(othersStr)) {
            if (isHasValue) {
                stringBuilder.append("/ /");
            }
            isHasValue = true;
            stringBuilder.append(othersStr);
        }
        return isHasValue ? stringBuilder.toString() : null;
    }

    /**
     * Label holding only the pkg and type cells, used as the match value for topic queries; null
     * when both are empty. Example: ("com.a", null) gives "pkg(com.a)".
     */
    private String buildMatchLabel(String pkg, String exceptionType) {
        return buildLabel(pkg, exceptionType, null, -1, null, null, null, null);
    }

    /**
     * Public so callers can encode extra pairs in the same format. Pairs with an empty key or
     * value are dropped. Order follows HashMap iteration, not insertion order. Returns null when
     * the map is null, empty or has no usable pair.
     */
    public static String toLabel(HashMap<String, String> others) {
        boolean isHasValue = false;
        StringBuilder stringBuilder = new StringBuilder();
        if (others != null && others.size() > 0) {
            String value;
            Iterator<String> iterator = others.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                value = others.get(key);
                if ((!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value))) {
                    if (isHasValue) {
                        stringBuilder.append("/ /");
                    }
                    isHasValue = true;
                    stringBuilder.append(formatPair(key, value));
                }
            }
        }
        return isHasValue ? stringBuilder.toString() : null;
    }

    /**
     * Reverses the label format by splitting on "/ /" and reading each cell as key(value), with
     * both sides trimmed. Cells that do not match, or that leave an empty side, are skipped, and
     * later duplicate keys overwrite earlier ones. Built-in cells such as pkg and versionCode come
     * back as ordinary entries. An empty label yields an empty map, never null.
     */
    public static HashMap<String, String> parseLabel(String label) {
        HashMap<String, String> others = new HashMap<String, String>();
        if (!TextUtils.isEmpty(label)) {
            String[] cells = label.split("/ /");
            if (cells != null && cells.length > 0) {
                String cell;
                String key;
                String value;
                for (String str : cells) {
                    if (!TextUtils.isEmpty(str)) {
                        cell = str;
                        value = null;
                        // The cell must end with ")"; for "pkg(com.a)", group 1 is "pkg" and group
                        // 2 is "com.a".
                        String pattern = "^(.+)\\((.+)\\)$";
                        Pattern p = Pattern.compile(pattern);
                        Matcher matcher = p.matcher(cell.trim());
                        if (matcher.find()) {
                            MatchResult result = matcher.toMatchResult();
                            key = result.group(1).trim();
                            value = result.group(2).trim();
                            if ((!TextUtils.isEmpty(key) && !TextUtils
                                    .isEmpty(value))) {
                                others.put(key, value);
                            }
                        }
                    }
                }
            }
        }
        return others;
    }

    private static String formatPair(String key, String value) {
        return key + "(" + value + ")";
    }

    private static String formatIntPair(String key, int value) {
        return key + "(" + value + ")";
    }

    /**
     * Replaces each picture attachment's path with a temporary copy, changing the caller's
     * FileAttachment objects, and returns the copy paths so they can be deleted later. A picture
     * whose copy yields an empty path keeps its original path and is not tracked. Non-picture
     * attachments are left alone. Returns an empty list, never null.
     */
    private List<String> copyPicAttachments(List<FileAttachment> attachments) {
        List<String> tmpPaths = new ArrayList<String>();
        if (attachments != null && attachments.size() > 0) {
            for (FileAttachment fileAttachment : attachments) {
                if (fileAttachment.getType() == FileAttachment.FileType.PIC) {
                    String tmpPath = BitmapUtils.copyToTemp(context, fileAttachment.getFilePath());
                    if (!TextUtils.isEmpty(tmpPath)) {
                        fileAttachment.setFilePath(tmpPath);
                        tmpPaths.add(tmpPath);
                    }
                }
            }
        }
        return tmpPaths;
    }

    /**
     * Removes the entry as it deletes, so a second result for the same id finds nothing. Delete
     * results are not checked.
     */
    private void deleteTempPics(String messageId) {
        List<String> tmpPaths = attachmentPaths.remove(messageId);
        if (tmpPaths != null) {
            for (String path : tmpPaths) {
                new File(path).delete();
            }
        }
    }

    /**
     * Synchronized on the instance, which the send callbacks also lock, so the id and its listener
     * are registered as one step before any callback for that id can read the maps. Returns the
     * SDK message id, or null when the send threw or returned no id. In that case the listener
     * gets onFail(null, code) on the main thread instead of a later send result.
     */
    public synchronized String sendTopic(String title, String pkg, String exceptionType,
            String appLabel, int versionCode, String versionName,
            String downloadSource, String fromSystem,
            HashMap<String, String> others, List<FileAttachment> attachments,
            TopicListener listener) {
        String id = null;
        String labelStr = buildLabel(pkg, exceptionType, appLabel, versionCode,
                versionName, downloadSource, fromSystem, others);
        Logger.log(getClass(), "sendTopic:" + title
                + (labelStr != null ? "--" + labelStr : ""));
        try {
            if (attachments != null && !attachments.isEmpty()) {
                // Copies are made before the send so the SDK is handed the temp paths.
                List<String> tmpFiles = copyPicAttachments(attachments);
                // The empty second argument sits where sendReply passes a topic id.
                id = RPSFeedback.sendMessage(context, "", title, labelStr,
                        attachments);
                // Temp paths are filed only when an id exists; without an id no send result will
                // ever reach deleteTempPics, and reportNotSent's cleanup applies instead.
                if (tmpFiles != null && tmpFiles.size() > 0) {
                    if (!TextUtils.isEmpty(id)) {
                        attachmentPaths.put(id, tmpFiles);
                    }
                }
            } else {
                id = RPSFeedback.sendMessage(context, "", title, labelStr);
            }
            // Registered after sendMessage returns. The send callback dispatches through a post to
            // the main looper and takes this object's lock first, so the listener is in place
            // before the result is delivered, whichever thread sends.
            if (listener != null && !TextUtils.isEmpty(id)) {
                sendListeners.put(id, listener);
            }
        } catch (Exception e) {
            Logger.log(getClass(), "sendTopic", e);
        }
        // A send that threw or was not dispatched still reports, so callers never wait forever.
        reportNotSent(id, attachments, listener, null);
        Logger.log(getClass(), "sendTopic:" + id);
        return id;
    }

    /**
     * Same flow as sendTopic, but the message goes under topicId and the listener is filed in
     * replyListeners. A failure is reported through the ReplyListener slot of reportNotSent.
     */
    public synchronized String sendReply(String topicId, String message,
            List<FileAttachment> attachments, ReplyListener listener) {
        String id = null;
        try {
            if (attachments != null && !attachments.isEmpty()) {
                List<String> tmpFiles = copyPicAttachments(attachments);
                id = RPSFeedback.sendMessage(context, topicId, "", message, "",
                        attachments);
                if (tmpFiles != null && tmpFiles.size() > 0) {
                    if (!TextUtils.isEmpty(id)) {
                        attachmentPaths.put(id, tmpFiles);
                    }
                }
            } else {
                id = RPSFeedback.sendMessage(context, topicId, "", message, "");
            }
            if (listener != null && !TextUtils.isEmpty(id)) {
                replyListeners.put(id, listener);
            }
        } catch (Exception e) {
            Logger.log(getClass(), "sendReply", e);
        }
        reportNotSent(id, attachments, null, listener);
        return id;
    }

    /**
     * When no message id came back, deletes the temp picture copies and reports a failure (1240
     * for a missing or oversized attachment, -1 otherwise) on the main thread.
     */
    private void reportNotSent(String id, List<FileAttachment> attachments,
            final TopicListener topicListener, final ReplyListener replyListener) {
        // A real id means the send callback will report, so nothing is done here.
        if (!TextUtils.isEmpty(id)) {
            return;
        }
        int error = -1;
        if (attachments != null) {
            for (FileAttachment file : attachments) {
                // The loop keeps going after an error is set, so every cached picture is still
                // removed.
                if (!file.exists() || !file.isLengthLimit()) {
                    error = 1240;
                }
                // Only pictures under the app cache directory are deleted, so a user's original
                // file that was not copied stays untouched.
                if (file.getType() == FileAttachment.FileType.PIC && file.getFilePath() != null
                        && file.getFilePath().startsWith(context.getCacheDir().getPath())) {
                    new File(file.getFilePath()).delete();
                }
            }
        }
        final int code = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                if (topicListener != null) {
                    // No message id exists, so the id argument is null.
                    topicListener.onFail(null, code);
                }
                if (replyListener != null) {
                    replyListener.onFail(null, code);
                }
            }
        });
    }

    /**
     * Maps the stored account type to the SDK login id type (0 itcode, 1 lenovoid, 2 anonymous),
     * then pushes the id, name, email, phone and QQ. Any other type returns before a user id is
     * created and without calling setUserInfo.
     */
    public void syncUserInfo() {
        ContactsStorage contactsStorage = ContactsStorage
                .getInstance(context);
        UserInfo userInfo = new UserInfo();

        int accountType = contactsStorage.getAccountType();
        if (accountType == 0) {
            userInfo.setLoginIDType("itcode");
        } else if (accountType == 1) {
            userInfo.setLoginIDType("lenovoid");
        } else if (accountType == 2) {
            userInfo.setLoginIDType("anonymous");
        } else {
            return;
        }
        String userId = contactsStorage.getOrCreateUserId();
        userInfo.setLoginID(userId);
        userInfo.setName(contactsStorage.getUserName());
        userInfo.setEmail(contactsStorage.getUserEmail());
        userInfo.setPhone(contactsStorage.getUserPhone());
        userInfo.setQq(contactsStorage.getUserQQ());
        RPSFeedback.setUserInfo(userInfo);
    }

    /**
     * Fetches one page of at most pageSize topics, starting from messgaeId, filtered to matching
     * labels when a pkg or type is given. Both results are reposted to the main thread, and a null
     * listener makes them no-ops. If building the filter or calling the SDK throws, the exception
     * is only logged and the listener is not called.
     */
    public void queryAllTopics(String messgaeId, String matchPkg,
            String matchExceptionType, final TopicQueryListener listener) {
        try {
            FetchFilter fetchFilter = new FetchFilter();
            fetchFilter.setFromMessageID(messgaeId);
            fetchFilter.setLimit(pageSize);
            String matchLabel = buildMatchLabel(matchPkg, matchExceptionType);
            // Both match arguments empty means buildMatchLabel returned null, so no label filter
            // is set.
            if (!TextUtils.isEmpty(matchLabel)) {
                fetchFilter.setMatchField(FetchFilter.MatchField.LABEL);
                fetchFilter.setMatchValue(matchLabel);
            }
            RPSFeedback.queryAllTopic(context, fetchFilter,
                    new OnQueryMessageListener() {

                        @Override
                        public void onSuccess(final QueryMessageResult arg0) {
                            new Handler(Looper.getMainLooper())
                                    .post(new Runnable() {

                                        @Override
                                        public void run() {
                                            if (listener != null) {
                                                listener.onSuccess(arg0);
                                            }
                                        }
                                    });
                        }

                        @Override
                        public void onFail(final int arg0) {
                            new Handler(Looper.getMainLooper())
                                    .post(new Runnable() {

                                        @Override
                                        public void run() {
                                            if (listener != null) {
                                                listener.onFail(arg0);
                                            }
                                        }
                                    });
                        }

                    });
        } catch (Exception e) {
            Logger.log(getClass(), "queryAllTopics", e);
        }
    }

    /**
     * Same as queryAllTopics, but calls the SDK's queryMyTopic instead of queryAllTopic.
     */
    public void queryMyTopics(String messgaeId, String matchPkg,
            String matchExceptionType, final TopicQueryListener listener) {
        try {
            FetchFilter fetchFilter = new FetchFilter();
            fetchFilter.setFromMessageID(messgaeId);
            fetchFilter.setLimit(pageSize);
            String matchLabel = buildMatchLabel(matchPkg, matchExceptionType);
            if (!TextUtils.isEmpty(matchLabel)) {
                fetchFilter.setMatchField(FetchFilter.MatchField.LABEL);
                fetchFilter.setMatchValue(matchLabel);
            }
            RPSFeedback.queryMyTopic(context, fetchFilter,
                    new OnQueryMessageListener() {

                        @Override
                        public void onSuccess(final QueryMessageResult arg0) {
                            new Handler(Looper.getMainLooper())
                                    .post(new Runnable() {

                                        @Override
                                        public void run() {
                                            if (listener != null) {
                                                listener.onSuccess(arg0);
                                            }
                                        }
                                    });
                        }

                        @Override
                        public void onFail(final int arg0) {
                            new Handler(Looper.getMainLooper())
                                    .post(new Runnable() {

                                        @Override
                                        public void run() {
                                            if (listener != null) {
                                                listener.onFail(arg0);
                                            }
                                        }
                                    });
                        }

                    });
        } catch (Exception e) {
            Logger.log(getClass(), "queryMyTopics", e);
        }
    }

    /**
     * Pages the replies of topicId in steps of replyPageSize, starting from messgaeId, with no
     * label filter. Results reach the listener on the main thread, as in the topic queries.
     */
    public void queryReplies(String topicId, String messgaeId,
            final ReplyQueryListener listener) {
        try {
            FetchFilter fetchFilter = new FetchFilter();
            fetchFilter.setFromMessageID(messgaeId);
            fetchFilter.setLimit(replyPageSize);
            RPSFeedback.queryTopicReply(context, topicId, fetchFilter,
                    new OnQueryMessageListener() {

                        @Override
                        public void onSuccess(final QueryMessageResult arg0) {
                            new Handler(Looper.getMainLooper())
                                    .post(new Runnable() {

                                        @Override
                                        public void run() {
                                            if (listener != null) {
                                                listener.onSuccess(arg0);
                                            }
                                        }
                                    });
                        }

                        @Override
                        public void onFail(final int arg0) {
                            new Handler(Looper.getMainLooper())
                                    .post(new Runnable() {

                                        @Override
                                        public void run() {
                                            if (listener != null) {
                                                listener.onFail(arg0);
                                            }
                                        }
                                    });
                        }

                    });
        } catch (Exception e) {
            Logger.log(getClass(), "queryReplies", e);
        }
    }
}
