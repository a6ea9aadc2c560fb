/*
 * Reports screen width and height from the display metrics, which are read once and cached in
 * static fields for the process. It also reports the visible window height of an activity, which
 * is measured fresh on each call.
 */
package com.lenovo.feedback.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Window;

/**
 * 屏幕工具类
 * 主要应用于获取屏幕分辨率、密度、密度dpi、手机像素大小、xdpi、ydpi、scaledDensity
 */

public class ScreenUtils {

    private static int width;
    private static int height;
    private static float density;
    private static float scaledDensity;
    private static float xdpi;
    private static float ydpi;
    private static int densityDpi;
    
    private static boolean metricsLoaded=false;

    /**
     * 加载基本的手机像素信息
     * 
     * @param context上下文
     */
    private static void loadMetrics(Context context){
        // A null context before the first load leaves every field at 0, so the getters return 0;
        // once loaded, later calls never refresh the values.
        if(context==null ||metricsLoaded) return;
        metricsLoaded=true;
        DisplayMetrics dm=new DisplayMetrics();
        dm=context.getResources().getDisplayMetrics();
        
        //系统显示屏的宽度像素
        width = dm.widthPixels;
        //系统显示屏的高度像素
        height = dm.heightPixels;
        //系统显示屏的密度 像素（1 - 1.5）
        density = dm.density;
        //scaledDensity和density意思一样，属性字号像素
        scaledDensity = dm.scaledDensity;
        //系统显示屏的密度
        xdpi = dm.xdpi;
        ydpi = dm.ydpi;
        densityDpi = dm.densityDpi;
    }

    public static int getScreenWidth(Context context) {
        loadMetrics(context);
        return width;
    }

    public static int getScreenHeight(Context context) {
        loadMetrics(context);
        return height;
    }
    
    /**
     * 返回实际可视高度，去除状态栏、通知栏
     * @param activity
     * @return
     */
    public static int getVisibleHeight(Activity activity){
        // Unlike the cached screen size, this is measured from the activity's decor view each
        // time.
        Rect rect= new Rect();
        Window window=activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        return rect.height();
    }
    
}
