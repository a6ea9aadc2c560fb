/*
 * Builds the shared top bar for feedback screens. The bar is either a custom bar view styled from
 * a theme resource id supplied by AboutConfig, or the platform action bar. onCreate creates the
 * shared helpers and, when that theme id is positive, removes the window title. configActionBar
 * then finds the bar's views, wires their buttons and styles one bar or the other, so it must run
 * after the layout holding those views is set. Bar buttons, options-menu items and the back key
 * all lead to overridable handlers that go back or open the feedback list, settings or
 * new-feedback screens. setTitle writes into the bar's title views, so it also needs the views
 * found first.
 */
package com.lenovo.feedback;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.feedback.feedback.FeedbackActivity;
import com.lenovo.feedback.feedback.query.MyFeedbackActivity;
import com.lenovo.feedback.http.HttpTaskRunner;
import com.lenovo.feedback.setting.SettingsActivity;
import com.lenovo.lenovoabout.core.AboutConfig;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.lang.reflect.Method;

public abstract class BaseActivity extends Activity {

	/**
	 * Shared helpers assigned in onCreate; they stay null until super.onCreate has run in a
	 * subclass.
	 */
	protected HttpTaskRunner mNetworkModel;
	protected FeedbackApplication mFeedbackApplication;
    protected Context mContext;
    
    /**
     * Custom bar views; each stays null until findCustomActionBarViews runs, so every method that
     * touches them needs that call first.
     */
    private ImageView ivBack;
	private TextView  tvTitle1, tvTitle2;
    private ImageView ivMyFeedback, ivMyInformation, ivAddFeedback;
    private View vActionBar;
    /**
     * Supplies the action bar theme resource id that decides between the custom bar and the system
     * bar.
     */
    protected AboutConfig mAboutConfig;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	
		mContext = this;	
		
		mFeedbackApplication = FeedbackApplication.getInstance(this);
		mNetworkModel = new HttpTaskRunner(mFeedbackApplication, this);	
		
		mAboutConfig = new AboutConfig(this);
		// requestWindowFeature must be called before any content view is set, so it has to happen
		// here, ahead of a subclass's setContentView. With no title the platform action bar is
		// absent, and getActionBar later returns null.
		if(isCustomActionBar()){
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
	}

	/**
	 * 拉取信息
	 */
    protected void prepareData(){}
    
	protected void initExtras(){}
	
	protected void findViews(){}
	
	protected void setListeners(){}
	
	protected void setViews(){}
	
	/**
	 * Picks the dark style only when FeedbackConfig.text equals "dark"; any other value, null
	 * included, gives the light style. setTheme only affects views inflated afterwards, so this
	 * belongs before the layout is set.
	 */
	protected void configTheme(){
		if ("dark".equals(FeedbackConfig.text)){
			setTheme(R.style.FeedbackTheme_Dark);
		} else{
			setTheme(R.style.FeedbackTheme_Light);
		}
	}
	
	
	   
	/**
	 * 去找actionbar上的组件
	 */ 
    void findCustomActionBarViews(){
    	// Each lookup returns null if the current layout lacks that id; the calls in the following
    	// methods assume the layout contains the whole bar.
    	ivBack = (ImageView)findViewById(R.id.back);
    	vActionBar = (View)findViewById(R.id.fbActionBar);
    	tvTitle1 = (TextView)findViewById(R.id.title);
    	tvTitle2 = (TextView)findViewById(R.id.title2);
    	
    	ivMyFeedback = (ImageView) findViewById(R.id.myFeedbackBtn);
    	ivMyInformation = (ImageView) findViewById(R.id.personalInfoBtn);
    	ivAddFeedback = (ImageView) findViewById(R.id.addFeedbackBtn); 
    }

    /**
     * 给actionbar上的组件绑定onclicklistener
     */
    void setCustomActionBarViewListeners(){
    	
    	// Every button forwards to a protected handler, so a subclass changes a button's action by
    	// overriding the handler, not by replacing listeners.
    	ivBack.setOnClickListener(new View.OnClickListener(){
    		
        	/**
        	 * 重写onclick,左上方返回键的功能
        	 */
    		@Override
    		public void onClick(View v){
    			onBackPressed();
    		}
    	});    	
    	
    	ivMyFeedback.setOnClickListener(new View.OnClickListener(){
    		
    		@Override
    		public void onClick(View v){
    			
    			onMyfeedbackClicked();
    		}
    	});    	
    	
    	ivMyInformation.setOnClickListener(new View.OnClickListener(){
    		
    		@Override
    		public void onClick(View v){
    			onMyInformationClicked();
    		}
    	});    	
    	ivAddFeedback.setOnClickListener(new View.OnClickListener(){
    		
    		@Override
    		public void onClick(View v){
    			onAddFeedbackClicked();
    		}
    	});    	

    }

    /**
     * Displays the My Feedback button.
     */
    protected void showMyFeedback() {
        // Needs findCustomActionBarViews to have run, as does showMyInformation.
        ivMyFeedback.setVisibility(View.VISIBLE);
    }
    protected  void showMyInformation(){
    	ivMyInformation.setVisibility(View.VISIBLE);
    }
    /**
     * Handles the My feedback listener event.
     */
    protected void onMyfeedbackClicked() {
        Intent intent = new Intent(this, MyFeedbackActivity.class);
		// The current theme name travels as the "theme" extra, as it does for the add-feedback
		// screen; the settings screen is started without it.
		intent.putExtra("theme", FeedbackConfig.text);
		startActivity(intent);
    }
    
    protected void onMyInformationClicked() {
        Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
    }
    /**
     * Handles the Add feedback listener event.
     */
    protected void onAddFeedbackClicked() {
        Intent intent = new Intent(this, FeedbackActivity.class);
		intent.putExtra("theme", FeedbackConfig.text);
		startActivity(intent);
    }
    

	
	
	
	/**
	 * 配置actionbar
	 */
	protected void configActionBar(){
		// Defaults to tinting the status bar when the style defines a tint.
		configActionBar(true);
	}
	
		
	protected void configActionBar(boolean setStatusBar){
		// Order matters: views are found before listeners are attached, and both happen before
		// either styling path touches the views.
		findCustomActionBarViews();
		setCustomActionBarViewListeners();
		if (isCustomActionBar()){
			useCustomActionBar(setStatusBar);
		}
		else{
			useSystemActionBar();
		}
		
		
	}
	/**
	 * 判断是否自定义actionbar
	 */
	protected boolean isCustomActionBar(){
		// A positive theme resource id selects the custom bar; 0 or a negative value falls back to
		// the system action bar. onCreate uses the same test to decide whether to drop the window
		// title.
		return mAboutConfig.getActionBarTheme() > 0 ;
		
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setTranslucentStatus(boolean on) {
	    Window win = getWindow();
	    WindowManager.LayoutParams winParams = win.getAttributes();
	    // Sets or clears only the translucent-status bit and leaves other window flags as they
	    // are. The change applies only once the params are written back with setAttributes.
	    final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
	    if (on) {
	        winParams.flags |= bits;
	    } else {
	        winParams.flags &= ~bits;
	    }
	    win.setAttributes(winParams);
	}
	/**
	 * 系统默认的actionbar
	 */
    protected void useSystemActionBar() {
        // Hides the custom bar view; showBackButton below still sets the visibility of the back
        // and title views inside it.
        vActionBar.setVisibility(View.GONE);
        
        
    	android.app.ActionBar actionBar = getActionBar();
    	// getActionBar is null when the window has no title, in which case only the custom views
    	// are touched.
    	if (actionBar != null){
			/**Disable the icon on the upper left*/
    		actionBar.setDisplayShowHomeEnabled(false);
    	}
    	showBackButton();
    	
    }


    protected void showBackButton(){
    	android.app.ActionBar actionBar = getActionBar();
    	if (actionBar != null){
			/**Show the "up" button on Actionbar*/
    		actionBar.setDisplayHomeAsUpEnabled(true);
    	}
    	// Back button visible pairs with tvTitle1 shown and tvTitle2 hidden; hideBackButton does
    	// the reverse. setTitle writes both views, so the swap does not change the text shown.
    	ivBack.setVisibility(View.VISIBLE);
        tvTitle1.setVisibility(View.VISIBLE);
        tvTitle2.setVisibility(View.GONE);
    }
    
    protected void hideBackButton() {
        android.app.ActionBar actionBar = getActionBar();

        if (actionBar != null) {
			/*Hide the "up" button on the Actionbar*/
        	actionBar.setDisplayHomeAsUpEnabled(false);
        }
        ivBack.setVisibility(View.GONE);
        tvTitle1.setVisibility(View.GONE);
        tvTitle2.setVisibility(View.VISIBLE);
    }
    
    public void setDarkStatusIcon(boolean islight) {
        try {
            Window window = getWindow();
            Class<?> clazz = window.getClass();
            Class<?>[] argsClass = new Class[] { boolean.class };
            Object[] params = new Object[] { islight };
            // Looks up a method named romUI_setDarkStatusIcon on the window's runtime class and
            // invokes it with the flag. Where that class has no such method, getMethod throws, the
            // stack trace is printed and nothing changes.
            Method method = clazz.getMethod("romUI_setDarkStatusIcon", argsClass);
            method.invoke(window, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 使用自定义的actionbar
     */
    protected void useCustomActionBar(boolean setStatusBar){
    	vActionBar.setVisibility(View.VISIBLE);
    	   
    	// Replaces the listener set in setCustomActionBarViewListeners with one that also calls
    	// onBackPressed.
    	ivBack.setOnClickListener(new View.OnClickListener(){
        	/*
        	*Customize the back button function.
        	*/
    		@Override
    		public void onClick(View v){
    			onBackPressed();
    		}
    	});
        	/*通过拿到actionabr的color来修改状态栏的颜色*/
        int theme = mAboutConfig.getActionBarTheme();
        // Styling runs for any theme id of 0 or more; configActionBar only reaches this method
        // with positive ids.
        if (theme >= 0 ){
            TypedValue tv = new TypedValue();
            // Index i of the returned array holds the attribute at position i of this list, so
            // indices 0 to 11 read below must stay aligned with it. An attribute the style lacks
            // reads back as a null drawable or as the default given to the getter.
            TypedArray ta = obtainStyledAttributes(
            		theme,
                new int[]{
                        R.attr.abStatusBarTintColor,
                        R.attr.abActionBarBackground,
                        R.attr.abActionBarTitleTextColor,
                        R.attr.abBackButton,
                        R.attr.abBackButtonBackground,
                        R.attr.fbMyFeedbackBtn,
                        R.attr.fbMyFeedbackBtnBackground,
                        R.attr.fbPersonalInfoBtn,
                        R.attr.fbPersonalInfoBtnBackground,
                        R.attr.fbAddFeedbackBtn,
                        R.attr.fbAddFeedbackBtnBackground,
                        R.attr.abIsStatusBarDarkIcon
        }
        );
            // The status bar is tinted only when the style defines a tint and the caller asked for
            // it. On KitKat and later the status bar is first made translucent, and
            // SystemBarTintManager then draws the drawable behind it.
            Drawable tintDrawable = ta.getDrawable(0);
            /**set the color of the status bar*/
            if (tintDrawable != null && setStatusBar){
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    setTranslucentStatus(true);
                }
            	SystemBarTintManager tintManager = new SystemBarTintManager(this);
            	tintManager.setStatusBarTintEnabled(true);
        		tintManager.setStatusBarTintDrawable(tintDrawable);
            }
            
            /**设置actionbar的背景*/
            Drawable actionbarBg = ta.getDrawable(1);
            
            // A null drawable leaves the background from the layout in place.
            if (actionbarBg != null){
            	vActionBar.setBackgroundDrawable(actionbarBg);     	
            }

            
            /**设置标题*/
            int titleTextColorId = R.attr.actionBarTitleTextColor;
            // Resolves the theme's actionBarTitleTextColor into tv; its data serves as the title
            // color when the style lacks abActionBarTitleTextColor.
            getTheme().resolveAttribute(titleTextColorId, tv, true);
            int abActionBarTitleTextColor = ta.getColor(2, tv.data);
            
            tvTitle1.setTextColor(abActionBarTitleTextColor);
            tvTitle2.setTextColor(abActionBarTitleTextColor);
            
            /**设置back键*/
            Drawable abBackButton = ta.getDrawable(3);
            
            // Indices 3 to 10 each replace one button's image or background only when set; unset
            // ones keep the look from the layout.
            if (abBackButton != null){
            	
            	ivBack.setImageDrawable(abBackButton);
            }
            Drawable abBackButtonBackground = ta.getDrawable(4);
            if (abBackButtonBackground != null){
            	ivBack.setBackgroundDrawable(abBackButtonBackground);
            }
            Drawable myFeedbackDrawable = ta.getDrawable(5);
            if (myFeedbackDrawable != null){
            	ivMyFeedback.setImageDrawable(myFeedbackDrawable);
            }
            Drawable myFeedbackDrawableBackground = ta.getDrawable(6);
            if (myFeedbackDrawableBackground != null){
            	ivMyFeedback.setBackgroundDrawable(myFeedbackDrawableBackground);
            }
            Drawable personalInfoDrawable = ta.getDrawable(7);
            if (personalInfoDrawable != null){
            	ivMyInformation.setImageDrawable(personalInfoDrawable);
            }
            Drawable personalInfoDrawableBackground = ta.getDrawable(8);
            if (personalInfoDrawableBackground != null){
            	ivMyInformation.setBackgroundDrawable(personalInfoDrawableBackground);
            }
            Drawable addFeedbackDrawable = ta.getDrawable(9);
            if (addFeedbackDrawable != null){
            	ivAddFeedback.setImageDrawable(addFeedbackDrawable);
            }
            Drawable addFeedbackDrawableBackground = ta.getDrawable(10);
            if (addFeedbackDrawableBackground != null){
            	ivAddFeedback.setBackgroundDrawable(addFeedbackDrawableBackground);
            }

            // A missing attribute defaults to true, so setDarkStatusIcon is called on every pass
            // through this block.
            boolean abStatusBarDarkIcon = ta.getBoolean(11, true);
            setDarkStatusIcon(abStatusBarDarkIcon);
          
            // The typed array is recycled after the last read; nothing may read from it
            // afterwards.
            ta.recycle();
                     	
        }
       
    }
    
    
    @Override    
    public void setTitle(CharSequence title) {
		super.setTitle(title);
        // Both title views get the same text. They must already be found, otherwise this throws a
        // NullPointerException; the int overload below has the same rule.
        tvTitle1.setText(title);
        tvTitle2.setText(title);        
		
    }

    @Override
    public void setTitle(int titleId) {
		super.setTitle(titleId);
        tvTitle1.setText(titleId);
        tvTitle2.setText(titleId);
    }
    
    protected int customActionBar() {
    	return -1;
    }
    
    /*
     *  重写menu点击事件
     */
    protected void onHomeAsUpClicked(){
    	/**
    	 * 点击返回键的返回
    	 */
    	onBackPressed();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // Each known item id goes to its handler, but whichever branch runs, the return value
        // comes from the superclass.
        if (id == android.R.id.home) {
            onHomeAsUpClicked();
        } else if (id == R.id.menuMyFeedback) {
            onMyfeedbackClicked();
        } else if (id == R.id.menuMyInformation) {
            onMyInformationClicked();
        } else if (id == R.id.menuAddFeedback){
    		onAddFeedbackClicked();
    	}
        return super.onOptionsItemSelected(item);
    }
    
    /*
     * 按back键
     */
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean flag;
        // The back key is consumed by returning true and goes through onBackPressed, the same path
        // as the bar's back button; every other key goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            /*动作：返回
            输入："返回"操作是用户点击返回键
            处理：关闭当前界面
            服务器端数据变化：无
            输出：显示前一个界面*/
        	onBackPressed();
        	flag = true;
        } else {
        	flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

   
}
