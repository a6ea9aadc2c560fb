/*
 * Base activity for the about screens. onCreate loads AboutConfig, which then selects the light or
 * dark theme and either a custom in-layout action bar or the platform one. setTheme affects only
 * views created afterwards, so configTheme belongs before setContentView. configActionBar and both
 * setTitle overrides find views by id, so they work only after a layout containing abActionBar,
 * back and title is set. The back key and home-as-up both lead to onBackPressed.
 */
package com.lenovo.lenovoabout.ui;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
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
import com.lenovo.lenovoabout.core.AboutConfig;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.lang.reflect.Method;

public class BaseActivity extends Activity {
    /**
     * Created in onCreate and read by the config-driven methods, so those must not run before
     * onCreate.
     */
    AboutConfig mAboutConfig;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAboutConfig = new AboutConfig(this);
        // With a custom action bar the window title is removed; requestWindowFeature must come
        // before any content is set.
        if (isCustomActionBar()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // FLAG_TRANSLUCENT_STATUS exists only from API 19 on.
            if (android.os.Build.VERSION.SDK_INT >= 19) {
                setTranslucentStatus(true);
            }
        }
    }

    /**
     * Calls a method found by name on the concrete Window class. Where that method is absent, the
     * lookup throws, the exception is printed and ignored, and the call has no effect.
     */
    public void setDarkStatusIcon(boolean isLight) {
        // ROM-specific window method, looked up by reflection
        try {
            Window window = getWindow();
            Class clazz = window.getClass();
            Class[] argClass = { boolean.class };
            // Autoboxed to Boolean for Method.invoke.
            Object[] value = { isLight };
            Method method = clazz.getMethod("romUI_setDarkStatusIcon",
                    argClass);
            method.invoke(window, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void configTheme() {
        String theme = mAboutConfig.getTheme();
        if ("dark".equals(theme))
            setTheme(R.style.AboutTheme_Black);
        else
            setTheme(R.style.AboutTheme_Light);
    }

    protected void configActionBar() {
        if (isCustomActionBar()) {
            useCustomActionBar();
        } else {
            useSystemActionBar();
        }
    }

    protected boolean isCustomActionBar() {
        // A positive style resource id in the config selects the custom bar; zero or less selects
        // the system bar.
        return mAboutConfig.getActionBarTheme() > 0;
    }

    protected void useCustomActionBar() {

        findViewById(R.id.abActionBar).setVisibility(View.VISIBLE);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Style resource whose attributes override the bar's look.
        int theme = mAboutConfig.getActionBarTheme();
        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(R.attr.statusBarTintColor, tv, true);

            if (theme >= 0) {
            // Requests six attributes; the indices 0 to 5 used below follow the order of this
            // array.
            TypedArray ta = obtainStyledAttributes(theme,
                    new int[] { R.attr.abStatusBarTintColor,
                            R.attr.abActionBarBackground,
                            R.attr.abActionBarTitleTextColor,
                            R.attr.abBackButton,
                            R.attr.abBackButtonBackground,
                            R.attr.abIsStatusBarDarkIcon });
            Drawable abStatusBarTintColor = ta.getDrawable(0);

            // The status bar is tinted only when the style defines a tint.
            if (abStatusBarTintColor != null) {
                SystemBarTintManager tintManager = new SystemBarTintManager(
                        this);
                tintManager.setStatusBarTintEnabled(true);
                tintManager.setStatusBarTintDrawable(abStatusBarTintColor);
            }

            Drawable abActionBarBackground = ta.getDrawable(1);
           if (abActionBarBackground != null) {
                findViewById(R.id.abActionBar).setBackgroundDrawable(
                        abActionBarBackground);
            }

            // The current theme's title color is the fallback when the style leaves index 2 unset.
            getTheme().resolveAttribute(R.attr.actionBarTitleTextColor, tv,
                    true);
            int abActionBarTitleTextColor = ta.getColor(2, tv.data);
            TextView title = (TextView) findViewById(R.id.title);
            title.setTextColor(abActionBarTitleTextColor);

            Drawable abBackButton = ta.getDrawable(3);
            ImageView back = (ImageView) findViewById(R.id.back);
            if(abBackButton != null){
               back.setImageDrawable(abBackButton);
            }

            Drawable abBackButtonBackground = ta.getDrawable(4);
            if(abBackButtonBackground != null){
               back.setBackgroundDrawable(abBackButtonBackground);
            }

            // Defaults to dark icons when the style leaves this attribute unset.
            boolean abStatusBarDarkIcon = ta.getBoolean(5,true);
            setDarkStatusIcon(abStatusBarDarkIcon);

            // Returns the TypedArray for reuse; it must not be read after this.
            ta.recycle();
        }
    }
    
    @TargetApi(Build.VERSION_CODES.KITKAT)
	private void setTranslucentStatus(boolean on) {
    	Window win = getWindow();
    	android.view.WindowManager.LayoutParams winParams = win.getAttributes();
    	final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
    	if (on) {
    	winParams.flags |= bits;
    	} else {
    	winParams.flags &= ~bits;
    	}
    	win.setAttributes(winParams);
    }

    protected void useSystemActionBar() {
        findViewById(R.id.abActionBar).setVisibility(View.GONE);

        // Shows the up arrow and hides the app icon; presses arrive as android.R.id.home in
        // onOptionsItemSelected.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Keeps the window title and also mirrors the text into the custom bar's title view, which
        // must be in the current layout.
        super.setTitle(title);
        TextView title1 = (TextView) findViewById(R.id.title);
        title1.setText(title);
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        TextView tvTitle = (TextView) findViewById(R.id.title);
        tvTitle.setText(titleId);
    }

    protected void onHomeAsUpClicked() {
        onBackPressed();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Home-as-up runs onBackPressed, and the superclass result is still returned.
        if (item.getItemId() == android.R.id.home)
            onHomeAsUpClicked();
        return super.onOptionsItemSelected(item);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retValue;
        switch (keyCode) {
        // The back key is handled here and reported as consumed, so the superclass key handling
        // does not run for it.
        case KeyEvent.KEYCODE_BACK:
            onBackPressed();
            retValue = true;
            break;
        default:
            retValue = super.onKeyDown(keyCode, event);
            break;
        }
        return retValue;
    }
}
