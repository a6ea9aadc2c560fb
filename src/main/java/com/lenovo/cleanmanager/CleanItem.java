/*
 * Holds the display and size state of one cleaning category: a title resource id, status codes for
 * the icon, button and result, the remaining and cleared byte counts, and a formatted size text.
 * Callers set the size with setCleanSize and report outcomes with applyCleanResult, and both
 * rebuild cleanSizeText with the given Context.
 */
package com.lenovo.cleanmanager;

import android.content.Context;
import android.text.format.Formatter;
import android.view.View;

public class CleanItem{
	int title;
	int iconStatus = 0;
	long cleanSize = 0;
	long clearedSize = 0;
	String cleanSizeText = "";
	int buttonStatus = 0;
	String buttonText = "";
	int cleanResultStatus = 0;
	String cleanResultText = "";
	
	View itemView = null;
	boolean cleaned = false;
	
	public CleanItem(int CleanTitle) {
		this.title=CleanTitle;
	}
	
	public String getCleanSizeText() {
		return cleanSizeText;
	}
	
	public void setCleanSizeText(String mCleanSizeText) {
		cleanSizeText = mCleanSizeText;
	}
	
	public int getIconStatus() {
		return iconStatus;
	}

	public void setIconStatus(int IconStatus) {
		iconStatus = IconStatus;
	}
	
	public int getButtonStatus() {
		return buttonStatus;
	}
	
	public void setButtonStatus(int ButtonStatus) {
		buttonStatus = ButtonStatus;
	}
	
	public String getButtonText() {
		return buttonText;
	}
	
	public void setButtonText(String ButtonText) {
		buttonText = ButtonText;
	}
	
	public int getCleanResultStatus() {
		return cleanResultStatus;
	}
	
	public void setCleanResultStatus(int mCleanResultStatus) {
		cleanResultStatus = mCleanResultStatus;
	}
	
	public String getCleanResultText() {
		return cleanResultText;
	}
	
	public void setCleanResultText(String mCleanResultText) {
		cleanResultText = mCleanResultText;
	}
	
	public boolean isCleaned() {
		return cleaned;
	}
	
	public long getClearedSize() {
		return clearedSize;
	}
	
	public void setClearedSize(long mClearedsize) {
		clearedSize = mClearedsize;
	}
	
	public int getTitle() {
		return title;
	}
	public long getCleanSize() {
		return cleanSize;
	}

	/**
	 * Needs a Context because Formatter.formatFileSize builds the localised unit text from it.
	 */
	public void setCleanSize(long CleanSize, Context ctx) {
		cleanSize = CleanSize;
		cleanSizeText = Formatter.formatFileSize(ctx, cleanSize);
	}

	/**
	 * Sets cleaned for every type, including unknown ones. Types 0 and 1 treat Cleansize as the
	 * amount just removed: with cleanSize 100 and clearedSize 0, applying 30 gives cleared 30 and
	 * remaining 70, and cleanSize drops only when it is at least Cleansize. Type 2 treats
	 * Cleansize as the new remaining size and credits the difference: from 30 cleared and 70
	 * remaining, a result of 20 gives cleared 80 and remaining 20.
	 */
	public void applyCleanResult(long Cleansize, int type, Context ctx) {
        this.cleaned = true;
		switch (type) {
		case 0:
		case 1:
			this.clearedSize += Cleansize;
			if (this.cleanSize >= Cleansize) {
				this.cleanSize -= Cleansize;
			}
			this.cleanSizeText = Formatter.formatFileSize(ctx, this.cleanSize);
			break;
		case 2:
			if (this.clearedSize + this.cleanSize - Cleansize >= 0) {
				this.clearedSize = this.clearedSize + this.cleanSize - Cleansize;

			}
			this.cleanSize = Cleansize;
			this.cleanSizeText = Formatter.formatFileSize(ctx, this.cleanSize);
			break;

		default:
			break;
		}
	}
		
}
