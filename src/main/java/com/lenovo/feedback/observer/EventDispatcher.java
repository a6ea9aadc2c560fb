/*
 * Broadcasts integer-typed events to registered EventObserver instances on the main thread.
 * notifyObservers packs the type and data into a Message for a main-looper Handler. handleMessage
 * then offers the event to every observer whose accepts returns true.
 */
package com.lenovo.feedback.observer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class EventDispatcher {

	private Set<EventObserver> observers = new HashSet<EventObserver>();

	// Delivers events to the observers on the main thread.
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Dispatch holds the observers lock, so a registerObserver call from another thread
			// waits until every observer has handled the event.
			synchronized (observers) {
				Iterator<EventObserver> iter = observers.iterator();
				while (iter.hasNext()) {
					EventObserver observer = iter.next();
					if (observer.accepts(msg.what)) {
						observer.onEvent(msg.what, msg.obj);
					}
				}
			}
		}
	};

	public void registerObserver(EventObserver observer) {
		synchronized (observers) {
			observers.add(observer);
		}
	}

	public synchronized void notifyObservers(int eventType, Object eventData) {
		// With no observers registered, nothing is posted and the event is dropped rather than
		// queued.
		if (observerCount() != 0) {
			Message msg = handler.obtainMessage(eventType);
			msg.obj = eventData;
			handler.sendMessage(msg);
		}
	}

	public int observerCount() {
		return observers.size();
	}

}
