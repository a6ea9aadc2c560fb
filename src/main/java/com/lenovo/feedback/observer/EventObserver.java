/*
 * EventDispatcher calls onEvent on the main thread only when accepts returns true for that event
 * type.
 */
package com.lenovo.feedback.observer;

public interface EventObserver {

	public boolean accepts(int eventType);

	public void onEvent(int eventType, Object eventData);

}
