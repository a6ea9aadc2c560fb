/*
 * Contract for one tabbed media page: its title and its content view.
 */
package com.lenovo.cleanmanager.media;

import android.view.View;
import android.view.ViewGroup;

public interface MediaPageSource {
	
	public String getTitle();
	
	public View getPageView(int positon, ViewGroup parent);

}
