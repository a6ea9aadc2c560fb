/*
 * Drives a multi-selection operation menu whose main layout animates between hidden, a collapsed
 * "common" height and an expanded height that reveals extra items. Requests to open, close or
 * toggle the expansion are posted as Bundle messages to a Handler. The Handler reads the current
 * state from the layout's height and visibility, then runs a ValueAnimator that rewrites the
 * layout height on each frame. Item clicks store a pending id and close the menu, and the animator
 * listener hands that id to MultiOpeClickListener once the menu is hidden. setFilePath does not
 * refresh the items, so a new path only affects labels on the next setSelectedCount or setZipFlag
 * call.
 */
package com.lenovo.common.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.FileBrowser.BookmarkManagerHolder;
import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.common.util.AppState;
import com.lenovo.common.util.AppState.BrowserCategory;
import com.lenovo.common.util.FileUtils;

import java.util.HashMap;

/**
 * Implements LinearLayoutEx.LayoutExListener because initViews registers this object on the main
 * layout, so onLayoutChanged is called back when that layout changes.
 */
public class MultiOpeManager implements LinearLayoutEx.LayoutExListener {
	private Context context = null;
	private View rootView = null;
	/**
	 * Collapsed menu height in pixels, read from a dimension in initViews and possibly replaced by
	 * a measured value in onLayoutChanged.
	 */
	private int commonHeight; 
    /**
     * Fully expanded height in pixels; onLayoutChanged measures the layout only while this is
     * still 0.
     */
    private int expandedHeight = 0;
	private ValueAnimator menuAnimator;
	
	/**
	 * Never set directly but derived by updateMenuState from the main layout's requested height,
	 * so any height other than 0, commonHeight or expandedHeight counts as STATE_ANIMATORING.
	 */
	private enum MenuState {
		STATE_INVISIBLE,//hide
		STATE_MENUCOMMON,//tiny menu
		STATE_MENUMAIN,//expanded menu
		STATE_ANIMATORING,
	}
	
	private MenuState menuState = MenuState.STATE_INVISIBLE;
	private AppState.BrowserCategory fileMode = AppState.BrowserCategory.FB_CARD;
	private int selectedCount = 0;
    /**
     * Tag id of the item the user chose, or -1 for none; onAnimationEnd delivers it only after a
     * close animation leaves the menu hidden.
     */
    private int pendingClickId = -1;
    private boolean isZip = false;
    private String filePath = null;
    private int orientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * True between an animator's start and its end or cancel; while set, the Handler drops every
     * incoming request.
     */
    private boolean animating = false;
    /**
     * Message key of the most recently started animation, which applyConfiguration uses to pick a
     * resting height when rotation interrupts it.
     */
    private String animatorTarget;
    /**
     * Created in the constructor and bound to the constructing thread's looper, which also runs
     * the animators and view updates.
     */
    private Handler handler;
	
	private LinearLayoutEx mainMenuLayout;
	private LinearLayout commonMenuLayout;
	private LinearLayout moreMenuLayout;
    private LinearLayoutEx deleteLayout;
    private LinearLayoutEx copyLayout;
    private LinearLayoutEx cutLayout;
    private LinearLayoutEx moreItemLayout;
    
    private TextView sendText;
    private TextView addBookmarkText;
    private TextView renameText;
    private TextView detailText;
    private TextView zipText;
    private LinearLayoutEx[] commonItemLayouts;
    private TextView[] menuTextViews;
    private ImageView[] menuImageViews;
    private TextView[] commonTextViews;

	private MultiOpeClickListener clickListener=null;
	/**
	 * Receives the tag id of the chosen item: 8 to 10 for delete, copy and cut, and 12 to 16 for
	 * the send, bookmark, rename, detail and zip entries; 11, the "more" toggle, is never
	 * reported.
	 */
	public interface MultiOpeClickListener {
		void OnMultiOpeClick(int clickId);
	}

	public MultiOpeManager() {
	}

	/**
	 * mCb is cast to MultiOpeClickListener, so any object not implementing it throws
	 * ClassCastException here. Orientation is read before initViews so the first layout pass sees
	 * the current value.
	 */
	public MultiOpeManager(Context c, View view,Object mCb) {
		context = c;
		rootView = view;
		clickListener = (MultiOpeClickListener)mCb;
	    orientation = context.getResources().getConfiguration().orientation;
		initViews();
		if (null != rootView) {
			handler = new Handler() {
				public void handleMessage(Message paramMessage) {
					Bundle localBundle = paramMessage.getData();
					// Each message carries exactly one of these three keys, and only its presence
					// matters, not its value.
					String str1 = localBundle.getString("update_animator_open");
					String str2 = localBundle.getString("update_animator_close");
					String str3 = localBundle.getString("update_animator_more");
					if ((str1 != null || str2 != null || str3 != null) && !animating) {
						int start = 0;
						int end = 0;
						int duration = 200;
						// Re-derives the state right before deciding, because the layout may have
						// changed during the 10 ms delay since the message was posted.
						updateMenuState();
						if (localBundle.getString("update_animator_open") != null) {
							// Opening only starts from hidden.
							if (menuState != MenuState.STATE_INVISIBLE) 
								return; 
							start = 0;
							end = commonHeight;
							LinearLayout.LayoutParams mlp = (LinearLayout.LayoutParams)mainMenuLayout.getLayoutParams();
							// Height is forced to 0 before the view is made VISIBLE so it grows
							// from nothing instead of briefly appearing at full size.
							mlp.height = start;
							mainMenuLayout.setLayoutParams(mlp);
							mainMenuLayout.setVisibility(View.VISIBLE);
							animatorTarget = "update_animator_open";
	                    }else if (localBundle.getString("update_animator_close") != null) {
							// Closing works from any visible state and starts from the current
							// measured height.
							if (menuState == MenuState.STATE_INVISIBLE) 
								return; 
							start = mainMenuLayout.getHeight();
							end = 0;
							// Closing runs in 100 ms, half the 200 ms default used for opening and
							// toggling.
							duration = 100;
							animatorTarget = "update_animator_close";
	                    }else if (localBundle.getString("update_animator_more") != null) {
							// The toggle needs a settled collapsed or expanded menu; a hidden or
							// mid-animation menu is ignored.
							if (menuState != MenuState.STATE_MENUCOMMON && menuState != MenuState.STATE_MENUMAIN) 
								return; 
							// Flips between the two heights, for example with commonHeight 60 and
							// expandedHeight 310 it animates 60 to 310, and a second press
							// animates 310 to 60.
							if (menuState == MenuState.STATE_MENUCOMMON){
								start = mainMenuLayout.getHeight();
								end = expandedHeight;
							}else if (menuState == MenuState.STATE_MENUMAIN){
								start = mainMenuLayout.getHeight();
								end = commonHeight;
							}
							animatorTarget = "update_animator_more";
	                    }
						// A new animator is built for every request, while the shared
						// animatorListener tracks the animating flag and the pending click.
						menuAnimator = ValueAnimator.ofFloat(start, end);
						menuAnimator.setInterpolator(new DecelerateInterpolator(2.0F));
						menuAnimator.setDuration(duration);
						menuAnimator.addListener(animatorListener);
				        menuAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
				            public void onAnimationUpdate(ValueAnimator param1ValueAnimator){ 
			                    float f = ((Float)param1ValueAnimator.getAnimatedValue()).floatValue();
			                    LinearLayout.LayoutParams localLayoutParams = (LinearLayout.LayoutParams)mainMenuLayout.getLayoutParams();
			                    // The float value is truncated to whole pixels, and the last frame
			                    // lands exactly on the end value, which lets updateMenuState
			                    // recognise the final state.
			                    localLayoutParams.height = (int)f;
			                    mainMenuLayout.setLayoutParams(localLayoutParams); 
			                    Log.v("FileBrowser", "FBMultiOpeManager animatedValue = " + f);
			                    return;
				            }
				        });
				        menuAnimator.start();
					}
				}
			};
		}
	}
	
	private void initViews() {
        mainMenuLayout = (LinearLayoutEx) rootView.findViewById(R.id.multi_optionmenu_main);
        if(null != mainMenuLayout) {
              // Registering this object is what makes onLayoutChanged fire for the main layout.
              mainMenuLayout.setOnLinearLayoutExInterface(this);
        }
        
        commonMenuLayout = (LinearLayout) rootView.findViewById(R.id.multi_optionmenu_common);

        moreMenuLayout = (LinearLayout) rootView.findViewById(R.id.multi_optionmenu_more);
        
        deleteLayout = (LinearLayoutEx)rootView.findViewById(R.id.optionmenu_delete);
        // Tags double as the click ids handed to MultiOpeClickListener, so changing one changes
        // what the caller receives.
        deleteLayout.setTag(8);
        deleteLayout.setOnClickListener(mainItemClickListener);
        
        copyLayout = (LinearLayoutEx)rootView.findViewById(R.id.optionmenu_copy);
        copyLayout.setTag(9);
        copyLayout.setOnClickListener(mainItemClickListener);
        
        cutLayout = (LinearLayoutEx)rootView.findViewById(R.id.optionmenu_cut);
        cutLayout.setTag(10);
        cutLayout.setOnClickListener(mainItemClickListener);
        
        moreItemLayout = (LinearLayoutEx)rootView.findViewById(R.id.optionmenu_more);
        moreItemLayout.setTag(11);
        moreItemLayout.setOnClickListener(mainItemClickListener);
        
        sendText = (TextView)rootView.findViewById(R.id.optionmenu_sendText);
        sendText.setTag(12);
        sendText.setOnClickListener(textClickListener);
        
        addBookmarkText = (TextView)rootView.findViewById(R.id.optionmenu_addbookmarkText);
        addBookmarkText.setTag(13);
        addBookmarkText.setOnClickListener(textClickListener);
        
        renameText = (TextView)rootView.findViewById(R.id.optionmenu_renameText);
        renameText.setTag(14);
        renameText.setOnClickListener(textClickListener);
        
        detailText = (TextView)rootView.findViewById(R.id.optionmenu_detailText);
        detailText.setTag(15);
        detailText.setOnClickListener(textClickListener);
        
        zipText = (TextView)rootView.findViewById(R.id.optionmenu_zipText);
        zipText.setTag(16);
        zipText.setOnClickListener(textClickListener);
        
        // Order matters: refreshItemEnabled relabels the last entry (zip) and the third from last
        // (bookmark), and setMode relabels index 0 (delete).
        menuTextViews = new TextView[] {
                (TextView) rootView.findViewById(R.id.optionmenu_deleteText),
                (TextView) rootView.findViewById(R.id.optionmenu_copyText),
                (TextView) rootView.findViewById(R.id.optionmenu_cutText),
                (TextView) rootView.findViewById(R.id.optionmenu_sendText),
                (TextView) rootView.findViewById(R.id.optionmenu_addbookmarkText),
                (TextView) rootView.findViewById(R.id.optionmenu_detailText),
                (TextView) rootView.findViewById(R.id.optionmenu_zipText)
        };
        
        renameText = (TextView)rootView.findViewById(R.id.optionmenu_renameText);
        
        menuImageViews = new ImageView[] {
            (ImageView) rootView.findViewById(R.id.optionmenu_deleteImage),
            (ImageView) rootView.findViewById(R.id.optionmenu_copyImage)
        };
        
        
        // Order matters: refreshItemEnabled treats index 1 as bookmark, 2 as rename and 4 as zip.
        commonTextViews = new TextView[] {
                (TextView) rootView.findViewById(R.id.optionmenu_common_sendText),
                (TextView) rootView.findViewById(R.id.optionmenu_common_bookmarkText),
                (TextView) rootView.findViewById(R.id.optionmenu_common_renameText),
                (TextView) rootView.findViewById(R.id.optionmenu_common_attrText),  
                (TextView) rootView.findViewById(R.id.optionmenu_common_zipText) 
        };
       
        // Same order as commonTextViews; these inline items show in landscape and repeat the
        // more-panel entries.
        commonItemLayouts = new LinearLayoutEx[] {
                (LinearLayoutEx) rootView.findViewById(R.id.optionmenu_common_send),
                (LinearLayoutEx) rootView.findViewById(R.id.optionmenu_common_bookmark),
                (LinearLayoutEx) rootView.findViewById(R.id.optionmenu_common_rename),
                (LinearLayoutEx) rootView.findViewById(R.id.optionmenu_common_attr),
                (LinearLayoutEx) rootView.findViewById(R.id.optionmenu_common_zip)
           };
        // Post-increment applies the tag and listener to the same slot before moving on, giving
        // tags 12 to 16, which match the text entries, so both forms report the same id.
        int i = 0;
        commonItemLayouts[i].setTag(12);
        commonItemLayouts[i++].setOnClickListener(commonItemClickListener);  
        commonItemLayouts[i].setTag(13);
        commonItemLayouts[i++].setOnClickListener(commonItemClickListener); 
        commonItemLayouts[i].setTag(14);
        commonItemLayouts[i++].setOnClickListener(commonItemClickListener); 
        commonItemLayouts[i].setTag(15);
        commonItemLayouts[i++].setOnClickListener(commonItemClickListener); 
        commonItemLayouts[i].setTag(16);
        commonItemLayouts[i++].setOnClickListener(commonItemClickListener); 
        
        int textViewSize = commonItemLayouts.length;
        commonHeight = context.getResources().getDimensionPixelSize(R.dimen.menu_common_height);
        // Expanded height is the collapsed height plus one item height per common item; with an
        // item height of 50 and commonHeight 60 that is 50 × 5 + 60 = 310.
        expandedHeight = context.getResources().getDimensionPixelSize(R.dimen.menu_item_height) * textViewSize  + commonHeight;
	}
	
	//work out the menu state from the main layout's height and visibility
	private MenuState updateMenuState()
    {
        // Uses the requested LayoutParams height, not the measured height, so the result matches
        // what the animator last wrote.
        LinearLayout.LayoutParams mlp = (LinearLayout.LayoutParams)mainMenuLayout.getLayoutParams();
        float height = mlp.height;
        int bVisible = mainMenuLayout.getVisibility();
        
        // A VISIBLE layout with height 0, such as right after a close that skipped the GONE step,
        // still counts as hidden.
        if (bVisible == View.GONE || bVisible == View.INVISIBLE || (bVisible == View.VISIBLE && height == 0))
            menuState = MenuState.STATE_INVISIBLE;
        else if(height == commonHeight)
            menuState = MenuState.STATE_MENUCOMMON;
        else if(height == expandedHeight)
            menuState = MenuState.STATE_MENUMAIN;
        else 
            menuState = MenuState.STATE_ANIMATORING;

        Log.v("FileBrowser", "FBMultiOpeManager getMenuState mState = " + menuState);
        return menuState;
    }
	
    /**
     * In landscape the common items show inline and the "more" toggle is hidden; in portrait it is
     * the reverse.
     */
    private void applyLandscapeVisibility() {
        int viewLandState = View.GONE;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            viewLandState = View.VISIBLE;
        if (null != commonItemLayouts) {
            int listLen = commonItemLayouts.length;
            for (int i = 0; i < listLen; i++) {
                commonItemLayouts[i].setVisibility(viewLandState);
            }
        }
        if (null != moreItemLayout) {
            moreItemLayout.setVisibility(viewLandState == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }
    
    public void setSelectedCount(int selectedCount){
        this.selectedCount = selectedCount;
        // Refreshes the enabled state and labels immediately using the current mode, zip flag and
        // file path.
        refreshItemEnabled();  
    }
    
    public void setZipFlag(boolean isZip){
        this.isZip = isZip;
        refreshItemEnabled();
    }
    
    public void setFilePath(String filePath){
        this.filePath = filePath;
    }
    
    /**
     * Delete, copy, cut, send, bookmark and detail need at least one selected item and no zip
     * flag; rename needs exactly one item, a mode other than FB_APP and no zip flag; zip needs
     * only a non-empty selection.
     */
    private void refreshItemEnabled(){
        boolean bIsCountZero = true;
        boolean bRenameEnable = false;
        if (selectedCount > 0){
            bIsCountZero = false;            
        }
        
        if (selectedCount == 1 && fileMode != BrowserCategory.FB_APP){
            bRenameEnable = true;            
        }
        
        deleteLayout.setEnabledEx(!bIsCountZero && !isZip);
        copyLayout.setEnabledEx(!bIsCountZero && !isZip);
        cutLayout.setEnabledEx(!bIsCountZero && !isZip);
        sendText.setEnabled(!bIsCountZero && !isZip);
        addBookmarkText.setEnabled(!bIsCountZero && !isZip);
        renameText.setEnabled(bRenameEnable && !isZip);
        detailText.setEnabled(!bIsCountZero && !isZip);
        zipText.setEnabled(!bIsCountZero);
        
        int textViewSize = menuTextViews.length;
        for (int i = 0; i < textViewSize; i++) {
            menuTextViews[i].setEnabled(!bIsCountZero && !isZip);
        }
        // Overrides the loop for the last entry so zip stays usable while the zip flag is set; for
        // example count 1 with isZip true disables everything else but keeps this entry, labelled
        // unzip.
        menuTextViews[menuTextViews.length-1].setEnabled(!bIsCountZero);
        
        // Shows the unzip label when the zip flag is set or when a single selected path is a zip
        // or rar archive.
        if (isZip || (selectedCount == 1 && (FileUtils.isZip(filePath) || FileUtils.isRar(filePath)))) {
            menuTextViews[menuTextViews.length-1].setText(R.string.File_UnZip);
        } else {
            menuTextViews[menuTextViews.length-1].setText(R.string.File_zip);
        }
        
        boolean bAddBookmark = false;
        // The bookmark entry reads as remove only for a single selection whose path is already a
        // key in the bookmark map.
        if (selectedCount == 1 && BookmarkManagerHolder.instance != null) {// check bookmark status
            HashMap<String, String> bookMarkList = BookmarkManagerHolder.instance.getItems();
            if (bookMarkList != null && bookMarkList.containsKey(filePath))
                bAddBookmark = true; 
        }
        
        if (bAddBookmark) {
            menuTextViews[menuTextViews.length-3].setText(R.string.File_DeleteBookmark);
        }else {
            menuTextViews[menuTextViews.length-3].setText(R.string.File_Bookmark);
        }
        renameText.setEnabled(bRenameEnable && !isZip);
        // Bookmark and history modes hide the common items in setMode, so their state is left
        // untouched here.
        if(fileMode != BrowserCategory.FB_BOOKMARK && fileMode != BrowserCategory.FB_HISTORY){
            int linearLayoutExLandSize = commonItemLayouts.length;
            for (int i = 0; i < linearLayoutExLandSize; i++) {
                // Index 2 follows the rename rule, index 4 the zip rule, and the rest the general
                // rule.
                if (i == 2) {// rename
                    commonItemLayouts[i].setEnabledEx(bRenameEnable && !isZip);
                }else if (i == 4) {// zip
                    commonItemLayouts[i].setEnabledEx(!bIsCountZero);
                }else {
                    commonItemLayouts[i].setEnabledEx(!bIsCountZero && !isZip);
                } 
            }
            
            int textViewComLandSize = commonTextViews.length;
            for (int i = 0; i < textViewComLandSize; i++) {
                // Bookmark is not an else-branch because index 1 still needs the general enable
                // rule below.
                if (i == 1) {// bookmark
                    if (bAddBookmark) {
                        commonTextViews[i].setText(R.string.File_DeleteBookmark);
                    }else {
                        commonTextViews[i].setText(R.string.File_Bookmark);
                    }
                }                
                if (i == 2) {// rename
                    commonTextViews[i].setEnabled(bRenameEnable && !isZip);
                }else if (i == 4) {// zip
                    commonTextViews[i].setEnabled(!bIsCountZero);
                    if (isZip || (selectedCount == 1 && (FileUtils.isZip(filePath) || FileUtils.isRar(filePath)))) {
                        commonTextViews[i].setText(R.string.File_UnZip);
                    } else {
                        commonTextViews[i].setText(R.string.File_zip);
                    }
                }else {
                    commonTextViews[i].setEnabled(!bIsCountZero && !isZip);
                }
            }
        }
    }
	
	/**
	 * Bookmark and history modes hide copy, cut, "more" and the common items, and turn delete into
	 * remove bookmark or remove history. Other modes restore those items and show the common items
	 * according to the stored orientation. The enabled state is not refreshed here.
	 */
	public void setMode(AppState.BrowserCategory c) {
		fileMode = c;
        Log.v("FileBrowser", "FBTypeManager setMode mTypeMode = " + fileMode);
		if (fileMode == BrowserCategory.FB_BOOKMARK || fileMode == BrowserCategory.FB_HISTORY){
		    copyLayout.setVisibility(View.GONE);
		    cutLayout.setVisibility(View.GONE);
		    moreItemLayout.setVisibility(View.GONE);
		    if (fileMode == BrowserCategory.FB_BOOKMARK){
		        menuTextViews[0].setText(R.string.File_DeleteBookmark);
		    }else{
		        menuTextViews[0].setText(R.string.File_deletehistory);
		    }
            int linearLayoutExLandSize = commonItemLayouts.length;
            for (int i = 0; i < linearLayoutExLandSize; i++) {
                commonItemLayouts[i].setVisibility(View.GONE);
            }
		}else{
		    int viewLandState = View.GONE;
	        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
	            viewLandState = View.VISIBLE;
		    copyLayout.setVisibility(View.VISIBLE);
            cutLayout.setVisibility(View.VISIBLE);
            moreItemLayout.setVisibility(View.VISIBLE);
            menuTextViews[0].setText(R.string.File_delete);
            int listLen = commonItemLayouts.length;
            for (int i = 0; i < listLen; i++) {
                commonItemLayouts[i].setVisibility(viewLandState);
            }
		}		
	}
	
	/**
	 * The checks mirror the Handler's so no message is posted for a request that would be ignored,
	 * though the Handler checks again after the delay.
	 */
	public void animateMenu(boolean bOpen) {
        Bundle localBundle = new Bundle();
        String str1;
        if(fileMode != BrowserCategory.FB_BOOKMARK && fileMode != BrowserCategory.FB_HISTORY){
            if (bOpen){
               // Re-reads the orientation on open so the landscape or portrait arrangement matches
               // the screen when the menu appears.
               orientation = context.getResources().getConfiguration().orientation;
               applyLandscapeVisibility();
            }
        }	        
        updateMenuState();
        if (bOpen) {
            if (menuState != MenuState.STATE_INVISIBLE)
                return;
            str1 = "update_animator_open";
            // Clears any stale id so the next close delivers only a click made during this
            // opening.
            pendingClickId = -1;
            localBundle.putString(str1, "test");
        }else {
            if (menuState == MenuState.STATE_INVISIBLE)
                return;
            str1 = "update_animator_close";
            // Closing leaves pendingClickId as set by the click listeners, so the chosen id
            // survives until onAnimationEnd.
            localBundle.putString(str1, "test");
        }
        Message localMessage = handler.obtainMessage();
        localMessage.setData(localBundle);
        // The 10 ms delay lets the current click or layout pass finish before the Handler reads
        // the menu state.
        handler.sendMessageDelayed(localMessage, 10);
    }
	
    /**
     * Acts only on a real orientation change outside bookmark and history modes, and stores the
     * new orientation even when the menu is hidden.
     */
    public void applyConfiguration(Configuration newConfig){
        if (fileMode != BrowserCategory.FB_BOOKMARK && fileMode != BrowserCategory.FB_HISTORY && orientation != newConfig.orientation){
            orientation = newConfig.orientation;
            updateMenuState();
            if (menuState != MenuState.STATE_INVISIBLE) {
                if (menuState == MenuState.STATE_MENUCOMMON) {
                    applyLandscapeVisibility();
                }else if (menuState == MenuState.STATE_MENUMAIN) {
                    // An expanded menu collapses to the common height because the extra panel is
                    // only used in portrait.
                    LinearLayout.LayoutParams mlp = (LinearLayout.LayoutParams)mainMenuLayout.getLayoutParams();
                    mlp.height = commonHeight;
                    mainMenuLayout.setLayoutParams(mlp);
                    applyLandscapeVisibility();
                }else if (menuState == MenuState.STATE_ANIMATORING){
                    Log.v("FileBrowser", "setConfigurationState STATE_ANIMATORING mvalueAnimator = " + menuAnimator);
                    if (menuAnimator != null) {
                        // Per the Animator contract, cancel also invokes onAnimationEnd, so
                        // animating and pendingClickId are reset before the height is snapped
                        // below.
                        menuAnimator.cancel();
                    }
                    Log.v("FileBrowser", "setConfigurationState STATE_ANIMATORING mAnimatorState = " + animatorTarget);
                    if (!TextUtils.isEmpty(animatorTarget)) {
                        // Snaps to the target of the interrupted animation: open and toggle rest
                        // at the common height, close rests at 0, which updateMenuState treats as
                        // hidden.
                        if (animatorTarget.equals("update_animator_open")){
                           LinearLayout.LayoutParams mlp = (LinearLayout.LayoutParams)mainMenuLayout.getLayoutParams();
                           mlp.height = commonHeight;
                           mainMenuLayout.setLayoutParams(mlp);
                        }else if (animatorTarget.equals("update_animator_close")) {
                           LinearLayout.LayoutParams mlp = (LinearLayout.LayoutParams)mainMenuLayout.getLayoutParams();
                           mlp.height = 0;
                           mainMenuLayout.setLayoutParams(mlp);
                        }else if (animatorTarget.equals("update_animator_more")){
                           LinearLayout.LayoutParams mlp = (LinearLayout.LayoutParams)mainMenuLayout.getLayoutParams();
                           mlp.height = commonHeight;
                           mainMenuLayout.setLayoutParams(mlp);
                        }
                        applyLandscapeVisibility();
                    }
                }
            }
        }     
    }
    
    private View.OnClickListener mainItemClickListener = new View.OnClickListener(){
        public void onClick(View paramView){
            // Clicks are ignored when no listener was supplied.
            if (clickListener != null && paramView instanceof LinearLayout) {
                LinearLayout button = (LinearLayout)paramView;
                int buttonNum = ((Integer)button.getTag()).intValue();
                // Tag 11 toggles expansion through the Handler and leaves pendingClickId alone, so
                // the toggle never reaches the caller.
                if (buttonNum == 11){// more
                    Bundle localBundle = new Bundle();
                    localBundle.putString("update_animator_more", "test");
                    Message localMessage = handler.obtainMessage();
                    localMessage.setData(localBundle);
                    handler.sendMessageDelayed(localMessage, 10);
                }else{
                    // Every other main item stores its id and closes the menu, and the caller is
                    // notified when the close animation ends.
                    pendingClickId = buttonNum;
                    animateMenu(false);
                }
            }
          }
    };
    
    private View.OnClickListener textClickListener = new View.OnClickListener(){
        public void onClick(View paramView){
            if (clickListener != null && paramView instanceof TextView) {
                TextView button = (TextView)paramView;
                // Items in the more panel report their id the same way, after the close animation.
                pendingClickId = ((Integer)button.getTag()).intValue();
                animateMenu(false);
            }
          } 
    };
    
    private View.OnClickListener commonItemClickListener = new View.OnClickListener(){
      public void onClick(View paramView){
          if (clickListener != null && paramView instanceof LinearLayoutEx) {
              LinearLayoutEx button = (LinearLayoutEx)paramView;
              // Inline landscape items use the same tags as their more-panel twins, so the caller
              // cannot tell which one was pressed.
              pendingClickId = ((Integer)button.getTag()).intValue();
              animateMenu(false);
          }
    }
    };
    
    /**
     * Shared by every animator built in the Handler, so it applies to opening, closing and
     * toggling.
     */
    private Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        public void onAnimationCancel(Animator animation) {
            animating = false;
        }

        public void onAnimationEnd(Animator animation) {
            animating = false;
            updateMenuState();
            // The id is delivered only when the animation ends with the menu hidden; an open or
            // toggle never ends hidden, and the check for greater than 0 skips the -1 "none"
            // value.
            if (menuState == MenuState.STATE_INVISIBLE && pendingClickId > 0)
                clickListener.OnMultiOpeClick(pendingClickId);// Callback to upper layer
            if (menuState == MenuState.STATE_INVISIBLE)
                mainMenuLayout.setVisibility(View.GONE);
            // Cleared after every animation so a click is reported at most once.
            pendingClickId = -1;
            menuAnimator = null;
        }

        public void onAnimationRepeat(Animator animation) {
        }

        public void onAnimationStart(Animator animation) {
            animating = true;
            Log.v("FileBrowser", "onAnimationRepeat onAnimationStart");
        }
    };

    @Override
    public void onDispatchDraw() {      
    }

    @Override
    public void onLayoutChanged() {
        // Runs only while expandedHeight is 0: it takes the laid-out heights as the expanded and
        // common sizes, then collapses the menu to height 0 and GONE so it starts hidden.
        if (expandedHeight == 0){
            expandedHeight = mainMenuLayout.getHeight();
            commonHeight = commonMenuLayout.getHeight();
            LinearLayout.LayoutParams mlp = (LinearLayout.LayoutParams)mainMenuLayout.getLayoutParams();
            mlp.height = 0;
            mainMenuLayout.setLayoutParams(mlp);
            mainMenuLayout.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onTouchRedirect(MotionEvent event) {
    }
}
