/*
 * Sends one feedback message to the server as a multipart HTTP POST and reports the outcome to
 * TaskManager's send-message listener. Callers set the title, body, label and attachments and call
 * init, which builds the Header and a single UploadParam from the local config. processHttpRequest
 * then builds the URL, the JSON parts and one content part per data type, and posts them with the
 * server-config timeout. A 200 reply goes to parseResponseResult, which calls onSuccess or onFail;
 * other statuses and local errors go to onFail with a numeric code.
 */
package com.lenovo.RPSFeedback.sdk.task;

import com.lenovo.RPSFeedback.sdk.model.local.FileAttachment;
import com.lenovo.RPSFeedback.sdk.model.server.Header;
import com.lenovo.RPSFeedback.sdk.model.server.HttpRPSResponseUpload;
import com.lenovo.RPSFeedback.sdk.model.server.UploadParam;
import com.lenovo.RPSFeedback.sdk.util.Constants;
import com.lenovo.RPSFeedback.sdk.util.JsonUtil;
import com.lenovo.RPSFeedback.sdk.util.TLog;
import com.lenovo.feedback.util.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任务：上传用户的反馈意见
 * @see TaskManager
 * 
 */
public final class CommitMessageTask extends AbstractHttpRequestTask {

    private static final String TAG = "CommitMessageTask";

    private Header headerJson;
    private UploadParam[] uploadParamJson;
    private String msgTitle;
    private String msgBody;
    private String msgLabel;
    private List<FileAttachment> attachment;
    /**
     * Start and end of the execute call, used only to log how long the request took.
     */
    long mBeginTime = 0;
	long mEndTime = 0;

    /**
     * @return the attachment
     */
    public List<FileAttachment> getAttachment() {
        return attachment;
    }

    /**
     * @return the headerJson
     */
    public Header getHeaderJson() {
        return headerJson;
    }

    /**
     * @return the msgBody
     */
    public String getMsgBody() {
        return msgBody;
    }

    /**
     * @return the msgLabel
     */
    public String getMsgLabel() {
        return msgLabel;
    }

    /**
     * @return the msgTitle
     */
    public String getMsgTitle() {
        return msgTitle;
    }

    /**
     * @return the uploadParamJson
     */
    public UploadParam getUploadParamJson() {
       
        // Valid only after init; before that the array is null.
        return uploadParamJson[0];
    }

    /**
     * Must run before processHttpRequest, which reads headerJson and uploadParamJson[0] directly.
     */
    public void init() {
        TLog.d(TAG, "init()");
        headerJson = new Header(TaskManager.getLocalCfgMgr());
        // 只有一个UploadParam
        uploadParamJson = new UploadParam[1];
        uploadParamJson[0] = new UploadParam(TaskManager.getLocalCfgMgr());
    }

    /**
     * 在请求Servser后，依据返回结果来反馈用户的意见是否成功
     * 
     * @param result json格式
     * @param messageID 
     */
    protected void parseResponseResult(String result, String messageID) {

        if (TLog.isTestMode()) {
            TLog.d(TAG, "parseResponseResult:" + result + " messageID:"
                    + messageID);
        }
        // Maps the reply body onto HttpRPSResponseUpload; its success flag alone picks which
        // callback runs.
        HttpRPSResponseUpload rpsResponse = JsonUtil.fromJson(result,
                HttpRPSResponseUpload.class);

        boolean isSuccess = rpsResponse.isSuccess();
        // 返回执行结果给用户
        if (TaskManager.getSendMessageListener() != null) {
            if (isSuccess) {
            	Logger.d(getClass(), "onSuccess");
                TaskManager.getSendMessageListener().onSuccess(messageID);

            } else {
            	Logger.d(getClass(), "onFail,  ErrorCode:" + rpsResponse.getErrorCode());
                TaskManager.getSendMessageListener().onFail(messageID, rpsResponse.getErrorCode());
            }
        }
    }

    /**
     * 封装上传的数据并发送请求
     */
    @Override
    protected void processHttpRequest() {

    	StringBuilder sbContentName = new StringBuilder();
        // URL
        StringBuilder uploadURL = new StringBuilder(TaskManager.getLocalCfgMgr().getRpsFeedbackHost());
        // Builds, for example, host + "/upload?mode=NEW&appKey=<token>&messageID=<id>". The mode
        // text is the enum constant's name.
        uploadURL.append("/upload").append("?mode=").append(headerJson.getMode()).append("&appKey=")
                .append(TaskManager.getLocalCfgMgr().getApplicationToken()).append("&messageID=")
                .append(uploadParamJson[0].getMsgInfo().getMessageID());
        if (TLog.isTestMode()) {
            TLog.d(TAG, "processHttpRequest uploadURL:" + uploadURL);
        }


        // Json Message
        JSONObject msgJson = new JSONObject();
        try {
            msgJson.put("title", msgTitle);
            msgJson.put("body", msgBody);
            msgJson.put("label", msgLabel);
        } catch (JSONException e2) {
            TLog.e(TAG, "JSONException: " + e2.getMessage());
            // Reports code 1250 to the listener, and building the request then carries on.
            onFail(1250);
        }

        StringBuilder sbUpload = new StringBuilder();  
        // UploadParam is sent as a one-element JSON array, matching the single param that init
        // creates.
        sbUpload.append("[").append(uploadParamJson[0].toJsonString()).append("]");  

        if(TLog.isTestMode()){
        StringBuilder sbLog = new StringBuilder();
        sbLog.append("header: ");
        sbLog.append(JsonUtil.toJson(headerJson));
        sbLog.append(" hardEnvironmentJson: ");
        sbLog.append(JsonUtil.toJson(TaskManager.getHardEnvironment()));
        sbLog.append(" softEnvironmentJson: ");
        sbLog.append(JsonUtil.toJson(TaskManager.getSoftEnvironment()));
        sbLog.append(" uploadParamsJson: ");
        sbLog.append(sbUpload.toString());
        sbLog.append(" msg: ");
        sbLog.append(msgJson.toString());
        TLog.d(TAG,sbLog.toString());
        }

         

        // Holds four fixed parts (Header, HardEnvironment, SoftEnvironment and UploadParam) as
        // UTF-8 strings, followed by one Content part per data type.
        MultipartEntity reqEntity = new MultipartEntity();

        try {
            reqEntity.addPart("Header", new StringBody(JsonUtil.toJson(headerJson),
                    Charset.forName(HTTP.UTF_8)));
            reqEntity.addPart("HardEnvironment",
                    new StringBody(JsonUtil
                           .toJson(TaskManager.getHardEnvironment()), Charset.forName(HTTP.UTF_8)));
            reqEntity.addPart("SoftEnvironment",
                    new StringBody(JsonUtil
                            .toJson(TaskManager.getSoftEnvironment()), Charset.forName(HTTP.UTF_8)));
            reqEntity.addPart("UploadParam", new StringBody(sbUpload.toString(),
                    Charset.forName(HTTP.UTF_8)));

        } catch (UnsupportedEncodingException e1) {
            TLog.e(TAG, "processHttpRequest:UnsupportedEncodingException body" + e1.getMessage());
            // Code 1231 marks an encoding failure; after reporting it, the method continues.
            onFail(1231);
        }
      
        // 遍历Header count参数，自增内容并封装
        for (int count = 0; count < headerJson.getCount(); count++) {
            // The code treats DataType and LocalFileName as parallel comma-separated lists, where
            // position i in each describes the same part.
            String dataType[] = uploadParamJson[count].getMsgInfo().getDataType()
                    .split(",");
            String attachmentName[] = uploadParamJson[count].getMsgInfo()
                    .getLocalFileName().split(",");

            for (int i = 0; i < dataType.length; i++) {
                // Rebuilds the part name each pass as "Content:<param>-<part>:<type>", both
                // 1-based. For example, the second part of the first param with type MSG is
                // "Content:1-2:MSG".
                sbContentName.delete(0, sbContentName.length());
                sbContentName.append("Content:");                
                sbContentName.append(count+1);
                sbContentName.append("-");
                sbContentName.append(i+1);
                sbContentName.append(":");
                sbContentName.append(dataType[i]) ;
                if(TLog.isTestMode()){
                TLog.d(TAG, sbContentName.toString());
                }
                // A MSG part carries the title, body and label JSON; every other type is streamed
                // from a file.
                if (dataType[i].equals(Constants.MsgConstants.DataType.MSG.name())) {
                    try {

                        reqEntity.addPart(sbContentName.toString(), new StringBody(msgJson.toString(),
                                Charset.forName(HTTP.UTF_8)));

                    } catch (UnsupportedEncodingException e) {
                        TLog.e(TAG, "processHttpRequest:UnsupportedEncodingException contentbody" + e.getMessage());
                        onFail(1231);
                    }
                } else {

                    try {
                        String filename = attachmentName[i];
                        // Takes the file path from the attachment list at the same index i as the
                        // data type; attachmentName[i] only names the part.
                        InputStreamBody isb = new InputStreamBody(new FileInputStream(
                                attachment.get(i).getFilePath()), filename);
                        reqEntity.addPart(sbContentName.toString(), isb);
                    } catch (FileNotFoundException e) {
                        TLog.e(TAG, "Attachment file not found:" + e.getMessage());
                        onFail(1240);
                        // A missing file reports 1240 and abandons the upload before any
                        // connection is made.
                        return;
                    }
                }
              
            }
        }

        // Uses zero retries, so a failed send is reported once rather than repeated.
        DefaultHttpRequestRetryHandler retryHandler = new DefaultHttpRequestRetryHandler(0, false);
        DefaultHttpClient httpClient = new DefaultHttpClient();
        httpClient.setHttpRequestRetryHandler(retryHandler);
        
        HttpPost request = new HttpPost(uploadURL.toString());
        HttpParams httpParams = new BasicHttpParams();
        
        // Both the connect and read timeouts use the server-config value, 20000 ms by default.
        httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, TaskManager.getServerConfig().getHttpTimeoutMillis());
        httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, TaskManager.getServerConfig().getHttpTimeoutMillis());
        
        request.setParams(httpParams);
        request.setEntity(reqEntity);

        try {
			mBeginTime = System.currentTimeMillis();
            HttpResponse response = httpClient.execute(request);
			mEndTime = System.currentTimeMillis();
			Logger.d(CommitMessageTask.class,"visit the Avatar ，takes time：" + (mEndTime - mBeginTime) + "ms");
            int responseCode = response.getStatusLine().getStatusCode();
            // A non-200 status is passed to the listener as the error code itself, for example
            // 500, which sits below the 12xx codes this class uses for its own failures.
            if (responseCode == HttpStatus.SC_OK) {

                HttpEntity resEntity = response.getEntity();

                String result = EntityUtils.toString(resEntity);
                if (TLog.isTestMode()) {
                    Logger.d(TAG, "Entity:" + result);
                }

                parseResponseResult(result, uploadParamJson[0].getMsgInfo()
                        .getMessageID());

                // Releases the response content after the callback has run.
                resEntity.consumeContent();
            } else {
                onFail(responseCode);
            }

        } catch (ClientProtocolException e) {
            Logger.e(TAG, "ClientProtocolException: " + e.getMessage());
            // Codes used here: 1200 for protocol errors, 1230 for parse errors, and 1210 for any
            // other exception, including I/O errors and timeouts.
            onFail(1200);
        } catch (ParseException e) {
            Logger.e(TAG, "ParseException:" + e.getMessage());
            onFail(1230);
            
        } catch (Exception e) {
            Logger.e(TAG, "Exception:" + e.getMessage());
            onFail(1210);
        } finally {
            if(httpClient!=null){
                // Shuts down the client's connections on every path, success or failure.
                httpClient.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * Reports an error code against the message ID taken from uploadParamJson[0], so init must
     * have run.
     */
    private void onFail(int iError) {
        // 返回执行结果给用户
        if (TaskManager.getSendMessageListener() != null) {
            String messageID = uploadParamJson[0].getMsgInfo().getMessageID();
            TaskManager.getSendMessageListener().onFail(messageID, iError);
        }
    }

    /**
     * Read by index i inside the data-type loop, so its order must line up with the positions in
     * the DataType list.
     */
    public void setAttachment(List<FileAttachment> attachment) {
        this.attachment = attachment;
    }

    /**
     * @param msgBody The msgBody to set.
     */
    public void setMsgBody(String msgBody) {
        this.msgBody = msgBody;
    }

    /**
     * @param msgLabel The msgLabel to set.
     */
    public void setMsgLabel(String msgLabel) {
        this.msgLabel = msgLabel;
    }

    /**
     * @param msgTitle The msgTitle to set.
     */
    public void setMsgTitle(String msgTitle) {
        this.msgTitle = msgTitle;
    }

}
