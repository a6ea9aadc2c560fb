package com.lenovo.cleanmanager.media;

import android.content.Context;

/**
 * Base for the tab pages; keeps the context they inflate views and query media with.
 */
public abstract class MediaPage implements MediaPageSource {

	private Context context;
	
	protected MediaPage(Context context) {
		this.context = context;
	}
	
	/**
	 * Returns the context.
	 * @return the context passed to the constructor
	 */
	public final Context getContext()
	{
		return context;
	}

}
