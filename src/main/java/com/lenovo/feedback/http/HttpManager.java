/*
 * Builds HttpRequester instances that share one lazily created Apache HttpClient.
 * createRequester(1) wraps the shared client, and any other type yields null; each call replaces
 * the stored requester.
 */
package com.lenovo.feedback.http;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

public class HttpManager
{
    private HttpRequester requester = null;
    private HttpClient client;
    
    public HttpRequester createRequester(int CommType){
    	
    	switch(CommType){
    	case 1:  	
    		requester = new HttpRequester(getHttpClient());
    		break;
    	default:
    		requester = null;
    		break;
    	} 	
    	return requester;
    }
    /**
     * 返回client
     * @return client
     */
    private HttpClient getHttpClient(){
    	
		// The cached client is reused while it still has a connection manager; otherwise a new
		// client is built.
		if(client != null && client.getConnectionManager() != null){
			return client;
		}
		SchemeRegistry schReg = new SchemeRegistry();
		// Only the http scheme on port 80 is registered. The thread-safe connection manager lets
		// several requesters use the one client at the same time.
		schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		HttpParams params = new BasicHttpParams();
		ClientConnectionManager cccm = new ThreadSafeClientConnManager(params, schReg);
		client = new DefaultHttpClient(cccm, params);
		if(client != null){
			// The connect timeout is 10000 ms and the read (socket) timeout is 60000 ms.
			// HttpTaskRunner maps either timeout exception to result -2.
			client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, Integer.valueOf(10000));  
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, Integer.valueOf(60000));
		}
		return client;
    
    }
}
