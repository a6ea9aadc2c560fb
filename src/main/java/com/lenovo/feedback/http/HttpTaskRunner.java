/*
 * Runs one GET per requestAsync call on an AsyncTask and reports a numeric outcome to the Context,
 * which must implement ResultListener. onPreExecute takes the requester from
 * FeedbackApplication.getChannel on the UI thread, and doInBackground sends the request and reads
 * the body. onPostExecute then hands the code, URL and body to the listener back on the UI thread.
 * The codes are 0 for success, -1 for an error or empty body, -2 for a connect or read timeout and
 * -3 for an abort.
 */
package com.lenovo.feedback.http;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.lenovo.feedback.FeedbackApplication;
import com.lenovo.feedback.util.Logger;

import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;

public class HttpTaskRunner {
    private FeedbackApplication app;
    private Context context;

    public HttpTaskRunner(FeedbackApplication app, Context context) {
        this.app = app;
        this.context = context;
    }
    /**
     * 异步请求
     * @param url
     */
    public void requestAsync(String url) {
        RequestTask thread = new RequestTask(url);
        thread.execute();
    }

    private class RequestTask extends AsyncTask<Integer, Integer, Integer>
    {
    	//请求结果
        String response = null;
        //请求通道
        private HttpRequester requester;
        private String url;//the url to be requested
        ResultListener listener;//the listener for callback

        public RequestTask(String url) {
            super();
            this.url = url;
            // The cast runs when the task is constructed, so a Context that does not implement
            // ResultListener throws ClassCastException inside requestAsync.
            listener = (ResultListener) context;
        } 
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //这个地方作用是获得了一个请求通道
            requester = app.getChannel();
        }
        
        @Override
        protected Integer doInBackground(Integer... params) {
            return doRequest();
        }
        
        /**
         * 具体请求实现
         * @param params
         * @return
         */
        protected Integer doRequest(Integer... params) {
        	try {
        		//中止请求
        		if (requester.aborted)
        			return -3;
        			Logger.log(getClass(), "【 url】:" + url);
        			//获取请求结果
        			response = requester.get(url);
        		} catch (Exception e) {    			
        			e.printStackTrace();
        			Logger.logException(getClass(), "http request Exception!!!", e);
        			// An abort is recognised either by the shared flag or by the exception type,
        			// and both map to -3. For example, a SocketTimeoutException with aborted false
        			// gives -2.
        			if (!requester.aborted && !(e instanceof RequestAbortedException)) {
        				if (e instanceof ConnectTimeoutException || e instanceof SocketTimeoutException)
        					return -2;
        				else
        					return -1;
        			} else {
        				return -3;
        			}
        		}
        		// A 200 with an empty body and any non-200 status (get returns null) both count as
        		// -1, the same as a general exception.
        		if (TextUtils.isEmpty(response)) {
        			return -1;
        		}
        		return 0;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            reportProgress(values);
        }

        protected void reportProgress(Integer... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected void onPostExecute(Integer result) {
            handleResult(result);
        }

        protected void handleResult(Integer result) {
            super.onPostExecute(result);
            if(response != null) {
                Logger.log(getClass(), "【result】:" + result + "【response】:" + response);
            } else {
                Logger.log(getClass(), "【result】:" + result);
            }
            // response is null for every code except 0 and -1, and with -1 it may be null or "",
            // so listeners should check result before using it.
            listener.onResult(result, url, response);
        }
        
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

    }

}
