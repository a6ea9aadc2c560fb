package com.lenovo.feedback.net.http;

import com.lenovo.feedback.http.HttpManager;
import com.lenovo.feedback.util.Logger;

/**
 * Blocking downloads through the shared HttpManager client.
 */
public class HttpClient {
    private static HttpClient instance;
    private HttpManager manager = new HttpManager();

    public static synchronized HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    /**
     * Returns the body of a GET on url, or null when the request fails or the status is not 200.
     */
    public byte[] download(String url) {
        try {
            return manager.createRequester(1).getBytes(url);
        } catch (Exception e) {
            Logger.e(HttpClient.class, "download " + url, e);
            return null;
        }
    }
}
