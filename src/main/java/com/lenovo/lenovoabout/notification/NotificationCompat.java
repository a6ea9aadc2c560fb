/*
 * Assembles an android.app.Notification through a fluent Builder that stores some settings
 * directly on a wrapped Notification and the rest in its own fields, then hands itself to one
 * NotificationImpl chosen once per process from the SDK level. The impl reads the builder's fields
 * and produces the final notification. The base impl fills the legacy latest-event info on the
 * wrapped object, while the Honeycomb, Ice Cream Sandwich and Jelly Bean impls pass the fields to
 * helper classes, and the last of these also adds actions and an expanded style. Setters can be
 * called in any order; only build consumes the stored state.
 */
package com.lenovo.lenovoabout.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.widget.RemoteViews;

import java.util.ArrayList;

public class NotificationCompat {
    /**
     * Set once in the static initializer below and shared by all builders; it picks the richest
     * implementation the running SDK supports, e.g. SDK 15 fails the >= 16 test, matches >= 14 and
     * gets IceCreamImpl.
     */
    private static NotificationImpl impl;
    static 
    {
    	if (Build.VERSION.SDK_INT >= 16) { // Android 4.1
    		impl = new JellyBeanImpl();
    	} else if (Build.VERSION.SDK_INT >= 14) { // Android 4.0
    		impl = new IceCreamImpl();
    	} else if (Build.VERSION.SDK_INT >= 11) { // Android 3.0
    		impl = new HoneycombImpl();
    	} else {
    		impl = new BaseImpl();
    	}
    }

    public static class Builder {
    	
    	/**
    	 * Read only by JellyBeanImpl, which adds the actions in list order; the other impls ignore
    	 * it.
    	 */
    	ArrayList<Action> actions = new ArrayList<Action>();
    	/**
    	 * Target of the direct setters (when, icon, ticker, flags, defaults); build passes this
    	 * same object to the impl rather than a fresh one.
    	 */
    	android.app.Notification notification = new android.app.Notification();
    	
    	/**
    	 * Fields from here on are only stored on the builder and are read by the impl at build
    	 * time; they do not touch the wrapped notification.
    	 */
    	int priority;
    	CharSequence title;
    	Context context;
    	RemoteViews contentView;
    	PendingIntent contentIntent;
    	CharSequence text;
    	CharSequence subText;
    	int progress;
    	int progressMax;
    	boolean progressIndeterminate;
    	Style style;
    	boolean useChronometer;
    	PendingIntent deleteIntent;
    	Bitmap largeIcon;
    	int number;
    	CharSequence contentInfo;
    	
    	public Builder(Context context) 
    	{
    		this.context = context;
    		// Defaults the timestamp to construction time; setWhen overrides it.
    		notification.when = System.currentTimeMillis();
	    	// -1 is the value of Notification.STREAM_DEFAULT, the platform's default audio stream.
	    	notification.audioStreamType = -1;
	    	// 0 is normal priority; BaseImpl raises FLAG_HIGH_PRIORITY only when this is positive.
	    	priority = 0;
	    }
    	
    	
    	public Builder setWhen(long when){
    		notification.when = when;
    		return this;
    	}
    	
    	public Builder setSmallIcon(int smallIcon){
    		notification.icon = smallIcon;
    		return this;
    	}
   
    	public Builder setContentTitle(CharSequence title){
    		this.title = title;
    		return this;
    	}
    	
    	public Builder setContentText(CharSequence text){
    		this.text = text;
    		return this;
    	}
    	
    	/**
    	 * Only IceCreamImpl and JellyBeanImpl forward these three values; BaseImpl and
    	 * HoneycombImpl never read them.
    	 */
    	public Builder setProgress(int max, int progress, boolean indeterminate){
    		this.progressMax = max;
    		this.progress = progress;
    		this.progressIndeterminate = indeterminate;
			return this;
    	}
   
    	public Builder setContentIntent(PendingIntent intent){
    		this.contentIntent = intent;
    		return this;
    	}
    	
    	public Builder setTicker(CharSequence tickerText){
    		notification.tickerText = tickerText;
    		return this;
    	}

    	public Builder setOngoing(boolean ongoing){
    		setFlag(Notification.FLAG_ONGOING_EVENT, ongoing);
    		return this;
    	}

    	public Builder setSubText(CharSequence subText){
    		this.subText = subText;
    		return this;
    	}

    	public Builder setAutoCancel(boolean autoCancel){
    		setFlag(Notification.FLAG_AUTO_CANCEL, autoCancel);
    		return this;
    	}
    	
    	/**
    	 * Sets or clears just the bits of mask and leaves the other flags alone, e.g. flags 0x10
    	 * with mask 0x2 and value true gives 0x12, and a later false gives 0x10 again.
    	 */
    	private void setFlag(int mask, boolean value) {
            if (value) {
                notification.flags |= mask;
            } else {
                notification.flags &= ~mask;
            }
        }

    	/**
    	 * Replaces any earlier defaults. When DEFAULT_LIGHTS is included, FLAG_SHOW_LIGHTS is also
    	 * raised; a later call without DEFAULT_LIGHTS leaves that flag set.
    	 */
    	public Builder setDefaults(int defaults){
    		this.notification.defaults = defaults;
    		 if ((defaults & android.app.Notification.DEFAULT_LIGHTS) != 0) {
                 notification.flags |= android.app.Notification.FLAG_SHOW_LIGHTS;
             }
    		return this;
    	}
    	
    	/**
    	 * Delegates to the impl chosen at class load; the wrapped notification goes along, so
    	 * values already written to it are kept.
    	 */
    	public android.app.Notification build() {
    		return impl.build(this);
    	}
	}
    
    /**
     * Base for the expanded layouts. Only JellyBeanImpl reads a style, and it chooses the handling
     * by the concrete subclass.
     */
    public static abstract class Style 
    {
        CharSequence contentTitle;

        CharSequence contentText;

        /**
         * Passed along with contentText to the Jelly Bean builder; it stays false unless code in
         * this package sets it.
         */
        boolean summarySet = false;
    }
 
    /**
     * Style for large-format notifications that include a large image.
     */
    public static class BigPictureStyle extends Style {
        Bitmap bigPicture;
        Bitmap bigLargeIcon;
        boolean showBigPictureWhenCollapsed;
    }
    
    /**
     * Style for large-format notifications that include a lot of text.
     */
    public static class BigTextStyle extends Style {
        CharSequence bigText;
    }

    /**
     * Style for large-format notifications that include multiple lines.
     */
    public static class InboxStyle extends Style {
        ArrayList<CharSequence> lines = new ArrayList<CharSequence>();
    }
    
    /**
     * An action that can be shown as part of a notification: an icon, a label
     * and a {@link PendingIntent} to be fired when the action is selected.
     */
    public static class Action 
    {
    	/**
         * Resource ID of an drawable that represents the action.
         */
        public int           icon;
        /**
         * Label that represents the action.
         */
        public CharSequence  title;
        /**
         * Intent to send when the user invokes this action.
         */
        public PendingIntent actionIntent;
    }
    
    /**
     * Strategy interface: each implementation turns the builder's stored fields into a platform
     * Notification.
     */
    interface NotificationImpl {
        public android.app.Notification build(Builder b);
    }
    
    static class BaseImpl implements NotificationImpl {

        @SuppressWarnings("deprecation")
        @Override
        public android.app.Notification build(Builder b) {
            // Mutates and returns the builder's own notification instead of creating a new one.
            android.app.Notification n =b.notification;
            // Deprecated pre-Honeycomb API that sets the standard title, text and click intent
            // layout.
            n.setLatestEventInfo(b.context, b.title, b.text, b.contentIntent);
            if (b.priority > 0) {
                n.flags |= android.app.Notification.FLAG_HIGH_PRIORITY;
            }
            return n;
        }
    }
    
    static class HoneycombImpl implements NotificationImpl {

        @Override
        public android.app.Notification build(Builder b) {
            // Forwards the base fields plus content info, custom view, number, delete intent and
            // large icon; progress, actions and style are not passed.
            return HoneycombNotificationHelper.build(b.context, b.notification,
                    b.title, b.text, b.contentInfo, b.contentView,
                    b.number, b.contentIntent, b.deleteIntent, b.largeIcon);
        }
    }

    static class IceCreamImpl implements NotificationImpl {

        @Override
        public android.app.Notification build(Builder b) {
            return IceCreamSandwichNotificationHelper.build(b.context, b.notification, b.title, b.text,
                    b.contentInfo, b.contentView, b.number,
                    b.contentIntent, b.deleteIntent, b.largeIcon,
                    b.progressMax, b.progress, b.progressIndeterminate);
        }
    }
    
    static class JellyBeanImpl implements NotificationImpl {

        @Override
        public android.app.Notification build(Builder b) {
            // Forwards every stored field, including chronometer, priority and sub text, to the
            // Jelly Bean helper.
            JellyBeanNotificationBuilder builder = new JellyBeanNotificationBuilder(b.context, b.notification,
                    b.title, b.text, b.contentInfo, b.contentView,
                    b.number, b.contentIntent, b.deleteIntent, b.largeIcon,
                    b.progressMax, b.progress, b.progressIndeterminate,
                    b.useChronometer, b.priority, b.subText);
            
    		for (Action action : b.actions) {
    			builder.addAction(action.icon, action.title, 
    					action.actionIntent);
    		}
            
            // Only the three known subclasses are applied; a null style or any other Style
            // subclass adds nothing.
            if (b.style != null) {
            	if (b.style instanceof BigTextStyle) {
            		BigTextStyle style = (BigTextStyle)b.style;
            		builder.addBigTextStyle(style.contentTitle, style.summarySet, style.contentText, style.bigText);
            	}else if (b.style instanceof InboxStyle) {
            		InboxStyle style = (InboxStyle)b.style;
            		builder.addInboxStyle(style.contentTitle, style.summarySet, style.contentText, style.lines);
                } else if (b.style instanceof BigPictureStyle) {
                	BigPictureStyle style = (BigPictureStyle)b.style;
                    builder.addBigPictureStyle(style.contentTitle, style.summarySet, style.contentText, style.bigPicture,
                            style.bigLargeIcon, style.showBigPictureWhenCollapsed);
                } 
            }
            return builder.build();
        }
    }
}
