/*
 * Turns send, query and vote requests into tasks and runs them one after another on a single
 * worker thread. Before each task, a config refresh step runs that fetches the server config only
 * when it is due. init must run first, because it fills the static config managers and the device
 * and software facts that the tasks and getters read; these statics are shared by every instance.
 * Query, vote and config requests go through request(), which reduces each HTTP exchange to an
 * Answer whose error code or status decides which listener callback fires.
 */
package com.lenovo.RPSFeedback.sdk.task;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;

import com.lenovo.RPSFeedback.sdk.callbacklistener.OnSendMessageListener;
import com.lenovo.RPSFeedback.sdk.config.local.LocalConfigManager;
import com.lenovo.RPSFeedback.sdk.config.server.ServerConfigManager;
import com.lenovo.RPSFeedback.sdk.model.local.FetchFilter;
import com.lenovo.RPSFeedback.sdk.model.local.FileAttachment;
import com.lenovo.RPSFeedback.sdk.model.local.QueryMessageResult;
import com.lenovo.RPSFeedback.sdk.model.local.UserInfo;
import com.lenovo.RPSFeedback.sdk.model.server.Header;
import com.lenovo.RPSFeedback.sdk.model.server.HttpRPSResponseUpload;
import com.lenovo.RPSFeedback.sdk.model.server.ServerFetchFilter;
import com.lenovo.RPSFeedback.sdk.model.server.UploadParam;
import com.lenovo.RPSFeedback.sdk.util.Constants;
import com.lenovo.RPSFeedback.sdk.util.JsonUtil;
import com.lenovo.RPSFeedback.sdk.util.PlusUtil;
import com.lenovo.RPSFeedback.sdk.util.TLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

/**
 * Runs the SDK's requests on one worker thread: uploads (CommitMessageTask), queries, votes, and
 * the refresh of the server config when it is due. Requests go to
 * LocalConfigManager.getRpsFeedbackHost(): POST /upload, GET /query, POST /vote, GET /config.
 * Errors: HTTP status codes, 1210 when the server cannot be reached, 1230 for an unreadable answer.
 */
public class TaskManager {
    private static final String TAG = "TaskManager";

    /**
     * Static and set only by init, so dispatched queries and votes need init to have run first.
     */
    private static LocalConfigManager localCfgMgr;
    /**
     * Built when the class loads and replaced in init by an instance that has been initialized
     * with the context. Callers of getServerConfig before init get the uninitialised one.
     */
    private static ServerConfigManager serverConfig = new ServerConfigManager();
    /**
     * Static, so setting it through any instance replaces it for all of them.
     */
    private static OnSendMessageListener sendMessageListener;
    private static HardEnvironment hardEnvironment;
    private static SoftEnvironment softEnvironment;

    /**
     * A single thread runs the queued runnables one at a time in dispatch order. This is what
     * makes each config refresh finish before the task queued after it starts.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Context context;

    /** Device facts sent with each upload. */
    static class HardEnvironment {
        String deviceModel;
        String manufacturer;
        String resolution;
        String deviceId;
    }

    /** Software facts sent with each upload. */
    static class SoftEnvironment {
        String packageName;
        int verCode;
        String verName;
        String buildVersion;
        int sdkInt;
    }

    public void init(Context context) {
        // Keeps the application context when there is one, the same choice LocalConfigManager
        // makes.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        localCfgMgr = new LocalConfigManager(this.context);
        serverConfig = new ServerConfigManager();
        serverConfig.initialize(this.context);

        HardEnvironment hard = new HardEnvironment();
        hard.deviceModel = Build.MODEL;
        hard.manufacturer = Build.MANUFACTURER;
        DisplayMetrics dm = this.context.getResources().getDisplayMetrics();
        // A 1200 by 1920 display gives "1200x1920".
        hard.resolution = dm.widthPixels + "x" + dm.heightPixels;
        // PlusUtil caches the id for the process. Which source it comes from depends on whether
        // setOffWifiListener ran before this first call.
        hard.deviceId = PlusUtil.DeviceIdentify.getDeviceId(this.context);
        hardEnvironment = hard;

        SoftEnvironment soft = new SoftEnvironment();
        soft.packageName = this.context.getPackageName();
        try {
            PackageInfo info = this.context.getPackageManager().getPackageInfo(soft.packageName, 0);
            soft.verCode = info.versionCode;
            soft.verName = info.versionName;
        } catch (Exception e) {
            TLog.w(TAG, "no package info: " + e.getMessage());
        }
        soft.buildVersion = Build.DISPLAY;
        soft.sdkInt = Build.VERSION.SDK_INT;
        softEnvironment = soft;
    }

    public static LocalConfigManager getLocalCfgMgr() {
        return localCfgMgr;
    }

    public static ServerConfigManager getServerConfig() {
        return serverConfig;
    }

    public static OnSendMessageListener getSendMessageListener() {
        return sendMessageListener;
    }

    public void setOnSendMessageListener(OnSendMessageListener listener) {
        sendMessageListener = listener;
    }

    /**
     * HardEnvironment is package-private, so callers outside the package get a plain Object.
     */
    public static Object getHardEnvironment() {
        return hardEnvironment;
    }

    public static Object getSoftEnvironment() {
        return softEnvironment;
    }

    /**
     * Queues one request; returns the id under which a send is reported ("" for other kinds).
     */
    public String dispatch(Constants.Task.TaskType type, Object model) {
        // Stays "" for queries and votes. Only a send gets an id.
        String id = "";
        Runnable task;
        switch (type) {
            case TASK_TYPE_MSG_SEND:
                // The id is made here, before the upload runs, so the caller holds it when the
                // send listener later reports it.
                id = UUID.randomUUID().toString();
                task = createCommitTask(id, (DispatchSendMessageModel) model);
                break;
            case TASK_TYPE_MSG_QUERY:
                task = createQueryTask((DispatchQueryMessageModel) model);
                break;
            case TASK_TYPE_MSG_VOTE:
                task = createVoteTask((DispatchVoteModel) model);
                break;
            default:
                // Any other type queues nothing, not even the config refresh.
                return id;
        }
        // Queued ahead of every task. The refresh checks for itself whether it is due, so most
        // runs return at once.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                updateServerConfigIfDue();
            }
        });
        worker.execute(task);
        return id;
    }

    private CommitMessageTask createCommitTask(String id, DispatchSendMessageModel model) {
        CommitMessageTask task = new CommitMessageTask();
        task.init();
        task.getHeaderJson().setMode(model.mode);
        task.setMsgTitle(model.title);
        task.setMsgBody(model.body);
        task.setMsgLabel(model.label);
        task.setAttachment(model.fileAttachments);
        UploadParam.MsgInfo info = task.getUploadParamJson().getMsgInfo();
        info.setMessageID(id);
        info.setParentMessageID(model.messageID);
        // Files first, in attachment order, then the text: CommitMessageTask pairs content part i
        // with attachment i.
        if (model.fileAttachments != null) {
            for (FileAttachment file : model.fileAttachments) {
                // FileAttachment's PIC and LOG have the same names as the upload data types.
                // Commas become underscores because localFileName is a comma list: "a,b.log" is
                // sent as "a_b.log".
                info.addContent(file.getType().name(), new File(file.getFilePath()).getName().replace(',', '_'));
            }
        }
        // The text part is added only for a non-empty body. Two files with a body give dataType
        // "PIC,LOG,MSG" and localFileName "a.png,b.log,msg"; without a body, the MSG part is
        // absent.
        if (model.body != null && model.body.length() > 0) {
            info.addContent(Constants.MsgConstants.DataType.MSG.name(), "msg");
        }
        return task;
    }

    private Runnable createQueryTask(final DispatchQueryMessageModel model) {
        return new Runnable() {
            @Override
            public void run() {
                FetchFilter filter = model.filter;
                // fetchType goes in by enum name, and limit is always sent, for example
                // "/query?appKey=K&fetchType=TOPIC&limit=20".
                StringBuilder url = new StringBuilder(localCfgMgr.getRpsFeedbackHost()).append("/query?appKey=")
                        .append(Uri.encode(localCfgMgr.getApplicationToken()))
                        .append("&fetchType=").append(model.fetchType)
                        .append("&limit=").append(filter.getLimit());
                // REPLY queries name the topic and send no user parameter. Topic queries send the
                // user scope instead.
                if (model.fetchType == ServerFetchFilter.FetchType.REPLY) {
                    append(url, "messageID", model.messageID);
                } else {
                    url.append("&user=").append(model.user);
                    UserInfo user = localCfgMgr.getUserInfo();
                    // An OWN query with no stored user is sent as user=OWN with no login fields.
                    if (model.user == DispatchQueryMessageModel.USER.OWN && user != null) {
                        append(url, "loginID", user.getLoginID());
                        append(url, "loginIDType", user.getLoginIDType());
                    }
                }
                append(url, "fromMessageID", filter.getFromMessageID());
                // matchValue is sent only together with a match field.
                if (filter.getMatchField() != null) {
                    append(url, "matchField", filter.getMatchField().name());
                    append(url, "matchValue", filter.getMatchValue());
                }
                // A time limit of zero or less is left out of the URL.
                if (filter.getTimeLimitFar() > 0) {
                    append(url, "timeLimitFar", String.valueOf(filter.getTimeLimitFar()));
                }
                if (filter.getTimeLimitNear() > 0) {
                    append(url, "timeLimitNear", String.valueOf(filter.getTimeLimitNear()));
                }
                Answer answer = request("GET", url.toString());
                if (model.listener == null) {
                    return;
                }
                // A transport or HTTP error is checked before the server's own success flag. The
                // first failure found supplies the code.
                if (answer.error != 0) {
                    model.listener.onFail(answer.error);
                } else if (!answer.status.isSuccess()) {
                    model.listener.onFail(answer.status.getErrorCode());
                } else {
                    // The same body that gave the status is parsed again, this time as the page of
                    // messages.
                    model.listener.onSuccess(JsonUtil.fromJson(answer.body, QueryMessageResult.class));
                }
            }
        };
    }

    private Runnable createVoteTask(final DispatchVoteModel model) {
        return new Runnable() {
            @Override
            public void run() {
                // For example "/vote?appKey=K&messageID=M&loginID=L", with the parameters in the
                // query string.
                StringBuilder url = new StringBuilder(localCfgMgr.getRpsFeedbackHost()).append("/vote?appKey=")
                        .append(Uri.encode(localCfgMgr.getApplicationToken()));
                append(url, "messageID", model.messageID);
                UserInfo user = localCfgMgr.getUserInfo();
                // Without a stored user, the vote is sent with no loginID.
                if (user != null) {
                    append(url, "loginID", user.getLoginID());
                }
                Answer answer = request("POST", url.toString());
                if (model.listener == null) {
                    return;
                }
                if (answer.error == 0 && answer.status.isSuccess()) {
                    model.listener.onSuccess(model.messageID);
                } else {
                    // Uses the transport or HTTP code when there is one, otherwise the server's
                    // errorCode. For example, an HTTP 500 reports 500.
                    model.listener.onFail(model.messageID, answer.error != 0 ? answer.error : answer.status.getErrorCode());
                }
            }
        };
    }

    /**
     * Fetches the server config (a JSON array of one-key objects) when its update interval has
     * passed.
     */
    private void updateServerConfigIfDue() {
        if (!serverConfig.checkUpdateTimestamp()) {
            return;
        }
        // The updating flag covers the whole fetch. The finally block clears it even when parsing
        // the answer throws.
        serverConfig.setUpdating(true);
        try {
            Answer answer = request("GET", localCfgMgr.getRpsFeedbackHost() + "/config?appKey="
                    + Uri.encode(localCfgMgr.getApplicationToken()));
            // The timestamp is saved only after the answer has been parsed and applied, so a
            // failed refresh records no update time.
            if (answer.error == 0) {
                serverConfig.updatePreference(new JSONArray(answer.body));
                serverConfig.saveUpdateTimestamp();
            }
        } catch (Exception e) {
            TLog.w(TAG, "config: " + e.getMessage());
        } finally {
            serverConfig.setUpdating(false);
        }
    }

    /**
     * Skips null or empty values. Only the value is URL-encoded, so "a b" becomes "a%20b"; the key
     * is appended as it is.
     */
    private static void append(StringBuilder url, String key, String value) {
        if (value != null && value.length() > 0) {
            url.append('&').append(key).append('=').append(Uri.encode(value));
        }
    }

    /** Body and status of one answer; error is non-zero when there is no usable answer. */
    private static class Answer {
        /**
         * 0 means a usable answer. Otherwise it holds the HTTP status when that is not 200, 1230
         * for a body that is neither a JSON object nor an array, or 1210 when any exception was
         * thrown.
         */
        int error;
        String body;
        HttpRPSResponseUpload status;
    }

    /**
     * Sends no request body, even for POST: every parameter travels in the URL.
     */
    private Answer request(String method, String url) {
        Answer answer = new Answer();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(serverConfig.getHttpTimeoutMillis());
            conn.setReadTimeout(serverConfig.getHttpTimeoutMillis());
            int code = conn.getResponseCode();
            // Any status other than 200 counts as a failure, and the status itself becomes the
            // error code.
            if (code != HttpURLConnection.HTTP_OK) {
                answer.error = code;
                return answer;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            answer.body = out.toString("UTF-8");
            // A body starting with "{" becomes the status. One starting with "[", like the config
            // array, is accepted without a status. Anything else, such as "<html>", gets 1230.
            if (answer.body.trim().startsWith("{")) {
                answer.status = JsonUtil.fromJson(answer.body, HttpRPSResponseUpload.class);
            }
            if (answer.status == null && !answer.body.trim().startsWith("[")) {
                answer.error = 1230;
            }
        } catch (Exception e) {
            // Any exception lands here, including timeouts and a Gson parse failure of a "{" body,
            // so such failures report 1210 rather than 1230.
            TLog.e(TAG, method + " " + url, e);
            answer.error = 1210;
        } finally {
            if (conn != null) {
                // Runs on every path, including the early return for a status other than 200.
                conn.disconnect();
            }
        }
        return answer;
    }
}
