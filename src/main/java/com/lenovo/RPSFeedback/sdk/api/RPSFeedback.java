package com.lenovo.RPSFeedback.sdk.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.lenovo.RPSFeedback.sdk.callbacklistener.OnQueryMessageListener;
import com.lenovo.RPSFeedback.sdk.callbacklistener.OnSendMessageListener;
import com.lenovo.RPSFeedback.sdk.callbacklistener.OnVoteListener;
import com.lenovo.RPSFeedback.sdk.model.local.FetchFilter;
import com.lenovo.RPSFeedback.sdk.model.local.FileAttachment;
import com.lenovo.RPSFeedback.sdk.model.local.UserInfo;
import com.lenovo.RPSFeedback.sdk.model.server.Header;
import com.lenovo.RPSFeedback.sdk.model.server.ServerFetchFilter;
import com.lenovo.RPSFeedback.sdk.task.DispatchQueryMessageModel;
import com.lenovo.RPSFeedback.sdk.task.DispatchSendMessageModel;
import com.lenovo.RPSFeedback.sdk.task.DispatchVoteModel;
import com.lenovo.RPSFeedback.sdk.task.TaskManager;
import com.lenovo.RPSFeedback.sdk.util.Constants;
import com.lenovo.RPSFeedback.sdk.util.PlusUtil;
import com.lenovo.RPSFeedback.sdk.util.TLog;

import java.util.List;

/**
 * The SDK API Entry Class
 * <p>
 * 		This class provides some API methods to work with server such as sending message, fetching message and so on.
 * </p>
 *
 */
public final class RPSFeedback {
	private static final String TAG = "RPSFeedback";

	/**
	 * Set only by initialize and cleared by finish. Each API call initializes lazily while it is
	 * false.
	 */
	private static boolean isInitialized = false;
	private static boolean isEnabled = true;

    private static BroadcastReceiver receiver = null;
    /**
     * Holds the context from initialize. setOnNetworkListener registers through it and finish
     * unregisters through it.
     */
    protected static Context context;

    /**
     * Creates a BroadcastReceiver to listen the change of network status
     */
    private static void setOnNetworkListener() {
    	TLog.v(TAG, "Setting On Network Listener...");
    	IntentFilter mIntenFilter = new IntentFilter(
				"android.net.conn.CONNECTIVITY_CHANGE");
    	try {
			// Registers at most once. The receiver stays set until finish clears it, so repeated
			// initialization does not register a second receiver.
			if (receiver == null) {
				receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					TLog.i(TAG, "network listener onReceive.");
					// The context used here is the one the broadcast delivers; it shadows the
					// static field.
					PlusUtil.NetworkStatus.setNetworkStatus(context);
				}
				};
				// Needs the static context to be assigned already, which is why initialize stores
				// it before calling this method.
				context.registerReceiver(receiver, mIntenFilter);

				PlusUtil.DeviceIdentify.setOffWifiListener();

			}
		} catch (Exception e) {
			// Failures here are only logged, and initialize still marks the SDK as initialized.
			TLog.e(TAG, "setOnNetworkListener", e);
		}
	}
    /**
     *  local task manager
     */
    private static TaskManager taskMgr = new TaskManager();

    /**
     *  According user information set by setUserInfo
     *  Query all feedback topics with the specified filter
     *
     * @param context
     * 		The application context.
     * @param filter
     * 		Including a part of parameters for getting feedback topics, it may be null.
     * 		If it's null, all parameters will get default values.
     * @param queryMessageListener
     * 		When the feedback topics have be got, the result will be notified by this listener
     * @throws Exception
     * 		If context is null
     */
    public static void queryAllTopic (Context context, FetchFilter filter, OnQueryMessageListener queryMessageListener) throws Exception {
        TLog.d(TAG, "query all topic");
        
        // Only a null context reaches the caller as an exception. Any later failure is only
        // logged.
        if (context == null) {
        	TLog.e(TAG, "query all topic: context is null");
			throw new Exception("InvalidParameters");
		}
        
        try {
			queryTopic(context, filter, queryMessageListener, ServerFetchFilter.FetchType.TOPIC, DispatchQueryMessageModel.USER.ALL, null);
		} catch (Exception e) {
			TLog.e(TAG, "queryAllTopic", e);
		}
        
    }
    
    /**
     *  According user information set by setUserInfo
     *  Query user's topic with the specified filter
     *  
     * @param context
     * 		The application context.
     * @param filter
     * 		Including a part of parameters for getting feedback topics, it may be null.
     * 		If it's null, all parameters will get default values.
     * @param queryMessageListener
     * 		When user's topic has be got, the result will be notified by this listener.
     * @throws Exception
     * 		If context is null
     */
    public static void queryMyTopic (Context context, FetchFilter filter, OnQueryMessageListener queryMessageListener) throws Exception {
        TLog.d(TAG, "query user own or device topic");
        
        if (context == null) {
        	TLog.e(TAG, "query user own or device topic: context is null");
			throw new Exception("InvalidParameters");
		}
        
        try {
			queryTopic(context, filter, queryMessageListener, ServerFetchFilter.FetchType.TOPIC, DispatchQueryMessageModel.USER.OWN, null);
		} catch (Exception e) {
			TLog.e(TAG, "queryMyTopic", e);
		}
        
    }

    /**
     * Get replies corresponding with specified topic
     *
     * @param context
     *         The application context.
     * @param topicID
     *         The specified topic's unique ID for which user wants to get replies,
     *         cannot to be null
     * @param filter
     *         Including a part of parameters for getting replies, it may be null.
     *         If it's null, all parameters will get default values.
     * @param queryMessageListener
     *         When replies have be got, the result will be notified by this listener
     * @throws Exception
     *         InvalidParameters :
     *         1.context cannot be null
     *         2.TopicID cannot be null or empty
     */
    public static void queryTopicReply(Context context, String topicID, FetchFilter filter, OnQueryMessageListener queryMessageListener) throws Exception {
        TLog.d(TAG, "query reply of the specified topic");
        
        if (context == null) {
        	TLog.e(TAG, "query reply of the specified topic: context is null");
			throw new Exception("InvalidParameters");
		}
        
        // TextUtils.isEmpty rejects both null and "".
        if (TextUtils.isEmpty(topicID)) {
        	TLog.e(TAG, "query reply of the specified topic: topicID is null");
			throw new Exception("InvalidParameters");
		}
        
        try {
			queryTopic(context, filter, queryMessageListener, ServerFetchFilter.FetchType.REPLY, null, topicID);
		} catch (Exception e) {
			TLog.e(TAG, "queryTopicReply", e);
		}

    }

    /**
     * Send attachments to an existed Feedback
     *
     * @param context
     *         The application context.
     * @param messageID
     *         If the specified feedback is based on one topic, the parameter value should use the topic's unique ID;
     *         If the specified feedback is based on one reply, the parameter value should use the reply's unique ID;
     * @param fileAttachments
     *         The attachments that need to send.
     * @throws Exception
     *         InvalidParameters:
     *         1.messageID cannot be null or empty, context cannot be null
     *         AttachFileNotFound:
     *         1.an attachment file does not exist
     *         AttachFileTooLarger:
     *         1.an attachment file exceeds the size limit
     */
    public static void sendMessage (Context context, String messageID, List<FileAttachment> fileAttachments) throws Exception {
        TLog.d(TAG, "sendMessage add an attachment");
        // The exception message is the only way a caller can tell these failures apart.
        if (TextUtils.isEmpty(messageID) || context == null) {
        	TLog.e(TAG, "sendMessage add an attachment: messageID is null");
			throw new Exception("InvalidParameters");
		}
        
        // fileAttachments must not be null, and an empty list passes. Every file is checked before
        // anything is dispatched, and the first missing or oversized file aborts the whole send.
        for (FileAttachment file : fileAttachments) {
			if (!file.exists()) {
				TLog.e(TAG, "filePath is null");
				throw new Exception("AttachFileNotFound");
			}
			
			if (!file.isLengthLimit()) {
				TLog.e(TAG, "the file size is larger than 30M");
				throw new Exception("AttachFileTooLarger");
			}
		}
        
        try {
        	// Validation runs before initialization, so a rejected call leaves the SDK
        	// uninitialized.
        	if (!isInitialized) {
    			initialize(context);
    		}
        	
        	DispatchSendMessageModel model = new DispatchSendMessageModel();
        	model.setMode(Header.Mode.ATTACH);
            model.setMessageID(messageID);
            model.setFileAttachments(fileAttachments);
            taskMgr.dispatch(Constants.Task.TaskType.TASK_TYPE_MSG_SEND, model);
            
        } catch (Exception e) {
        	TLog.e(TAG, "sendMessage add an attachment", e);
        }
        
    }

    /**
     * Send a new Feedback without attachment
     *
     * @param context
     *         The application context.
     * @param title
     *         A summary topic title for this feedback, which has a lower priority than body
     * @param body
     *         The feedback message content, cannot to be null
     * @param label
     *         The label of this feedback, clients may predefine one label, such as the predefined label "important"
     * @throws Exception
     *         InvalidParameters:
     *         1.body cannot be null or empty, context cannot be null
     */
    public static String sendMessage(Context context, String title, String body, String label) throws Exception {
        TLog.d(TAG, "sendMessage a new message without attachment");
        // Stays "" if initialization or dispatch throws, so an empty string is returned whenever
        // either step fails.
        String tmpMsgID = "";
        if (TextUtils.isEmpty(body) || context == null) {
        	TLog.e(TAG, "sendMessage a new message: body is null");
			throw new Exception("InvalidParameters");
		}
        
        try {
        	if (!isInitialized) {
    			initialize(context);
    		}
        	
        	DispatchSendMessageModel model = new DispatchSendMessageModel();
            model.setBody(body);
            model.setLabel(label);
            model.setTitle(title);
            model.setMode(Header.Mode.NEW);
            tmpMsgID = taskMgr.dispatch(Constants.Task.TaskType.TASK_TYPE_MSG_SEND, model);
            
		} catch (Exception e) {
			TLog.e(TAG, "sendMessage a new message without attachment", e);
		}
        
        return tmpMsgID;
    }

	/**
	 * Send a new Feedback with attachment (Send a new feedback with one or multiple attachment files)
	 *
	 * @param context
	 *         the application context
	 * @param title
	 *         A summary topic title for this feedback, which has a lower priority than body
	 * @param body
	 *         The feedback message content, cannot to be null
	 * @param label
	 *         The label of this feedback, clients may predefine one label, such as the predefined label "important"
	 * @throws Exception
	 *         InvalidParameters:
	 *         1.body cannot be null or empty, context cannot be null
	 */
	public static String sendMessage(Context context, String title, String body, String label, List<FileAttachment> fileAttachments) throws Exception {
		TLog.d(TAG, "sendMessage a new message with attachment");
		String tmpMsgID = "";
		if (TextUtils.isEmpty(body) || context == null) {
			TLog.e(TAG, "sendMessage a new message with attachment: body is null");
			throw new Exception("InvalidParameters");
		}

		for (FileAttachment file : fileAttachments) {
			if (!file.exists()) {
				TLog.e(TAG, "filePath is null");
				throw new Exception("AttachFileNotFound");
			}

			if (!file.isLengthLimit()) {
				TLog.e(TAG, "the file size is larger than 30M");
				throw new Exception("AttachFileTooLarger");
			}
		}

		try {
			if (!isInitialized) {
				initialize(context);
			}

			DispatchSendMessageModel model = new DispatchSendMessageModel();
			model.setBody(body);
			model.setLabel(label);
			model.setTitle(title);
			model.setMode(Header.Mode.NEW);
			model.setFileAttachments(fileAttachments);
			tmpMsgID = taskMgr.dispatch(Constants.Task.TaskType.TASK_TYPE_MSG_SEND, model);

		} catch (Exception e) {
			TLog.e(TAG, "sendMessage a new message without attachment", e);
		}

		return tmpMsgID;
	}

	/**
	 * Reply to an existed Feedback without fileAttachment
	 *
	 * @param context
	 *         The application context.
	 * @param messageID
	 *         If the specified feedback is based on one topic, the parameter value should use the topic's unique ID;
	 *         If the specified feedback is based on one reply, the parameter value should use the reply's unique ID;
	 * @param title
	 *         A summary topic title for this feedback, which has a lower priority than body
	 * @param body
	 *         The feedback message content, cannot to be null
	 * @param label
	 *         The label of this feedback, clients may predefine one label, such as the predefined label "important"
	 * @throws Exception
	 *         InvalidParameters:
	 *         1.body cannot be null or empty, context cannot be null
	 */
	public static String sendMessage(Context context, String messageID, String title, String body, String label) throws Exception {
		TLog.d(TAG, "reply message without attachment");
		String tmpMsgID = "";
		if (TextUtils.isEmpty(body) || context == null) {
			TLog.e(TAG, "reply message without attachment: body is null or context is null");
			throw new Exception("InvalidParameters");
		}
		try {
			if (!isInitialized) {
				initialize(context);
			}

			DispatchSendMessageModel model = new DispatchSendMessageModel();
			model.setBody(body);
			model.setLabel(label);
			model.setTitle(title);
			model.setMode(Header.Mode.REPLY);
			model.setMessageID(messageID);
			tmpMsgID = taskMgr.dispatch(Constants.Task.TaskType.TASK_TYPE_MSG_SEND, model);

		} catch (Exception e) {
			TLog.e(TAG, "reply message without attachment", e);
		}

		return tmpMsgID;
	}

	/**
	 * Reply to an existed Feedback with a set of fileAttachments.
	 *
	 * @param context
	 *         the application context
	 * @param messageID
	 *         If the specified feedback is based on one topic, the parameter value should use the topic's unique ID;
	 *         If the specified feedback is based on one reply, the parameter value should use the reply's unique ID;
	 * @param title
	 *         A summary topic title for this feedback, which has a lower priority than body
	 * @param body
	 *         The feedback message content, cannot to be null
	 * @param label
	 *         The label of this feedback, clients may predefine one label, such as the predefined label "important"
	 * @throws Exception
	 *         InvalidParameters:
	 *         1.body cannot be null or empty, context cannot be null
	 */
	public static String sendMessage(Context context, String messageID, String title, String body, String label, List<FileAttachment> fileAttachments) throws Exception {
		TLog.d(TAG, "sendMessage: reply with attachment");
		String tmpMsgID = "";
		if (TextUtils.isEmpty(body) || context == null) {
			TLog.e(TAG, "sendMessage: reply message with attachment: body is null or context is null");
			throw new Exception("InvalidParameters");
		}

		for (FileAttachment file : fileAttachments) {
			if (!file.exists()) {
				TLog.e(TAG, "filePath is null");
				throw new Exception("AttachFileNotFound");
			}

			if (!file.isLengthLimit()) {
				TLog.e(TAG, "the file size is larger than 30M");
				throw new Exception("AttachFileTooLarger");
			}
		}

		try {
			if (!isInitialized) {
				initialize(context);
			}

			DispatchSendMessageModel model = new DispatchSendMessageModel();
			model.setBody(body);
			model.setLabel(label);
			model.setTitle(title);
			model.setMode(Header.Mode.REPLY);
			model.setMessageID(messageID);
			model.setFileAttachments(fileAttachments);
			tmpMsgID = taskMgr.dispatch(Constants.Task.TaskType.TASK_TYPE_MSG_SEND,model);

		} catch (Exception e) {
			TLog.e(TAG, "reply message without attachment", e);
		}

		return tmpMsgID;
	}
	
    /**
     *  vote for the specified message.
     * @param messageID
     * 		If the specified feedback is based on one topic, the parameter value should use the topic's unique ID;
     *      If the specified feedback is based on one reply, the parameter value should use the reply's unique ID;
     */
    public static void vote(Context context, String messageID, OnVoteListener listener) throws Exception{
		if (TextUtils.isEmpty(messageID) || context == null) {
			TLog.e(TAG, "vote: messageID is null or context is null");
			throw new Exception("InvalidParameters");
		}

		try {
			if (!isInitialized) {
				initialize(context);
			}

			DispatchVoteModel model = new DispatchVoteModel();
			model.setListener(listener);
			model.setMessageID(messageID);
			taskMgr.dispatch(Constants.Task.TaskType.TASK_TYPE_MSG_VOTE, model);
			
		} catch (Exception e) {
			TLog.e(TAG, "vote",e);
		}

		return;
	}

	/**
     * Set a listener to listen the outcome of sending a Feedback
     *
     * @param context
     *         the application context
     * @param listener
     *         The listener will be notified of the outcome of sending a Feedback
     * @return
     *         false if context is null
     */
	public static boolean setOnSendMessageListener(Context context, OnSendMessageListener listener) {
		// Returns true whenever context is non-null, even if initialization or setting the
		// listener threw.
		boolean isOk = false;
		
		if (context == null) {
			TLog.e(TAG, "setOnSendMessageListener: context is null");
		} else {
			try {
				if (!isInitialized) {
					initialize(context);
				}
				
				// A null listener is ignored here rather than passed on, so it does not replace
				// one set earlier.
				if (listener != null) {
					taskMgr.setOnSendMessageListener(listener);
				}
			} catch (Exception e) {
				TLog.e(TAG, "setOnSendMessageListener", e);
			}
			
			isOk = true;
		}
		
		return isOk;
	}
	
    /**
     *  Dispatches a query for topics, or for the replies of the specified topic
     *
     * @param context
     * 		The application context.
     */
	private static void queryTopic(Context context, FetchFilter filter, OnQueryMessageListener queryMessageListener, ServerFetchFilter.FetchType fetchType, DispatchQueryMessageModel.USER user, String topicID) {
		// Every Exception is caught here, so the public query methods receive none from this call.
		try {
			if (!isInitialized) {
				initialize(context);
			}
			
			DispatchQueryMessageModel model = new DispatchQueryMessageModel();
        	
        	// A null filter leaves the model's default filter in place.
        	if (filter != null) {
        		model.setFilter(filter);
			}
        	
        	model.setMode(Header.Mode.QUERY);
            model.setFetchType(fetchType);
            model.setListener(queryMessageListener);
        	
            // Replies are selected by topic ID and topics by user scope. Each model carries only
            // one of the two.
            if (fetchType.equals(ServerFetchFilter.FetchType.REPLY)) {
            	model.setMessageID(topicID);
            }else {
            	model.setUser(user);
            }
            
        	taskMgr.dispatch(Constants.Task.TaskType.TASK_TYPE_MSG_QUERY, model);
        	
		}catch (Exception e) {
			TLog.e(TAG, "queryTopic", e);
		}

	}
	
	/**
     * Set the user information used by the feedback requests
     *
     * @param userInfo
     * 		 	Client information, includes loginID and loginIDType
     * @return
     * 		return false if the userInfo is	invalid or could not be stored
     */
	public static boolean setUserInfo(UserInfo userInfo) {
		boolean isOK = false;
		// Invalid input returns false without touching the stored user info.
		if (userInfo == null
				|| TextUtils.isEmpty(userInfo.getLoginID())
				|| TextUtils.isEmpty(userInfo.getLoginIDType())
				) {
		} else {
			try {
				isOK = TaskManager.getLocalCfgMgr().setUserInfo(userInfo);
			} catch (Exception e) {
				TLog.e(TAG, "setUserInfo", e);
			}
		}

		return isOK;
	}
    
   
	/**
     * Use this to disable the SDK, it's enabled by default.
     */
    public static void disable(){
    	isEnabled = false;
    }
    
    /**
     * Use this to enable the SDK.
     */
    public static void enable(){
    	isEnabled = true;
    }
    
    /**
     * Function for clearing user information
     */
    public static void clearUserInfo(){
    	try {
			TaskManager.getLocalCfgMgr().clearUserInfo();
		} catch (Exception e) {
			TLog.e(TAG, "clearUserInfo", e);
		}
    	
    }

    /**
     * if the application process will be destroyed or exits, this function should be called.
     */
    public static void finish(){
		TLog.d(TAG, "finish");
    	try {
			// Does nothing unless initialized. Clearing isInitialized makes the next API call
			// initialize again and register a new receiver. The stored context is kept.
			if (isInitialized) {
				if (receiver != null)
				{
					context.unregisterReceiver(receiver);
					receiver = null;
				}
				isInitialized = false;
			}
		} catch (Exception e) {
			TLog.e(TAG, "finish", e);
		}
    }
    
	/**
	 * Synchronized, and isInitialized is rechecked inside, so two callers that both pass the
	 * unsynchronized checks outside do not both initialize. The context is stored first because
	 * setOnNetworkListener registers through it.
	 */
	private synchronized static boolean initialize(Context context) {
		if (!isInitialized) {
			try {
				RPSFeedback.context = context;
				PlusUtil.NetworkStatus.setNetworkStatus(context);//get network state
                taskMgr.init(context);
				setOnNetworkListener();
				// Set only after every step before it completes. If one throws, the flag stays
				// false and the next call retries.
				isInitialized = true;
			} catch (Exception e) {
				TLog.e(TAG, "initialize", e);
			}
			
		}
		// Returns true even when a step failed. isInitialized holds the real outcome.
		return true;
	}
	/**
	 * Check whether the SDK is enabled or not!
	 * @return  true enabled; false disable!
	 */
	public static boolean isEnabled(){
		return isEnabled;
	}
}
