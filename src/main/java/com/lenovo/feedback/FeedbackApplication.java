/*
 * Lazily created process-wide holder for a shared activity list and an HttpManager that hands out
 * requesters.
 */
package com.lenovo.feedback;

import android.app.Activity;
import android.content.Context;

import com.lenovo.feedback.http.HttpManager;
import com.lenovo.feedback.http.HttpRequester;

import java.util.ArrayList;

public class FeedbackApplication{
	
    private static boolean enabled = true;
    private static FeedbackApplication instance;
    private static ArrayList<Activity> activities;

    @SuppressWarnings("unused")
	private int refCount = 0;
    private static HttpManager factory;
    
    private FeedbackApplication(){}
    
    public static FeedbackApplication getInstance(Context context) {
        // The first call creates the instance, list and manager together; later calls return the
        // same instance.
        if (instance == null){
        	instance = new FeedbackApplication();
        	activities = new ArrayList<Activity>();
        	factory = new HttpManager();
        }
        return instance;
    }
    
    public ArrayList<Activity> getActivities() {
		// Returns the shared list itself, so additions by one caller are seen by all.
		return activities;
	}
    
    public HttpRequester getChannel() {
        // Rebuilds the manager when null, then requests a requester with argument 1.
        if (factory != null){
        	return factory.createRequester(1);
        } else {
        	factory = new HttpManager();
        	return factory.createRequester(1);
        }
    }

}
