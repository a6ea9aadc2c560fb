/*
 * Wraps one APK file on storage for a list screen that can select and size items. The constructor
 * parses the archive's package data through PackageManager, then loads its icon at once by
 * reflection on framework parser and asset classes. getLabel picks a label from the installed app,
 * the file name or the archive's own resources. A checked flag and a status value hold per-row UI
 * state, and the file length is read fresh on each size call.
 */
package com.lenovo.apkmgr;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.format.Formatter;
import android.util.DisplayMetrics;

import com.lenovo.cleanmanager.ResourceHelper;
import com.lenovo.cleanmanager.appinfo.AppInfoProvider;
import com.lenovo.cleanmanager.media.SizedItem;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class ApkInfo implements SizedItem {
    /**
     * Null when the archive can't be parsed; getters then return null or 0, and the label and icon
     * take their fallback paths.
     */
    private PackageInfo packageInfo;
    private boolean checked = false;
    /**
     * Opaque to this class; callers set and read it, and it starts at 0.
     */
    private int status = 0;
    private int labelResCache = 0;
    private long cachedSize = 0;
    private Drawable icon = null;
    private String path;

    public ApkInfo(String filePath, PackageManager pm, Context context) {
        this.path = filePath;
        // Flags 0 ask for the basic package fields only; an unreadable or non-APK file yields
        // null.
        packageInfo = pm.getPackageArchiveInfo(filePath, 0);
        // Must come after packageInfo is set, because loadIcon chooses the broken-file icon when
        // it is null.
        icon = loadIcon(filePath, context);
    }

    public Drawable getIcon
    () {
        return icon;
    }

    public String getVersionName() {
        return (packageInfo == null) ? null : packageInfo.versionName;
    }

    public int getVersionCode() {
        return (packageInfo == null) ? 0: packageInfo.versionCode;
    }
    
    public boolean isInstalled(Context context) {
    	try {
    		// Resolving resources succeeds only for a package that is installed;
    		// NameNotFoundException is the not-installed answer.
    		context.getPackageManager().getResourcesForApplication(getPackageName());
    		return true;
    	} catch (PackageManager.NameNotFoundException e) {
    		return false;
    	}
    }

    /**
     * The order is: installed app label; then, for an unparsed file, its name without the
     * extension; then loadLabel. Example: an unparsed "/sdcard/dl/game.apk" gives "game". An
     * unparsed "notes.zip" reaches loadLabel, which returns null because there is no
     * ApplicationInfo and the label resource is 0.
     */
    public CharSequence getLabel(Context context) {
    	if (isInstalled(context))
    		return AppInfoProvider.getInstance(context).getLabel(getPackageName());
        if (packageInfo == null) {
        	if(path == null)
        		return path;
        	// A path made only of slashes splits into an empty array, which the length check below
        	// handles.
        	String []subStrings = path.split("\\/");
        	int len = subStrings.length ;
        	if(len  >= 1)
        	{
        		String end = subStrings[len-1] ;
        		// Length above 4 keeps a bare ".apk" from becoming an empty label; only
        		// all-lowercase or all-uppercase extensions are stripped.
        		if(end.length() > 4 && ( end.endsWith(".apk") || end.endsWith(".APK") ) )
        		{
        			return end.subSequence(0, end.length()-4) ;
        		}
        	}
        }
        return loadLabel(path, context) ;
    }
    

    public ApplicationInfo getApplicationInfo() {
        return (packageInfo == null) ? null : packageInfo.applicationInfo;
    }
    
    public int getLabelRes(){
        return (packageInfo == null) ? 0 : packageInfo.applicationInfo.labelRes;
    }

    public String getPackageName() {
        return (packageInfo == null) ? null : packageInfo.packageName;
    }

    public String getPath() {
        return path;
    }

    public long getFileSize() {
        // Read on every call, so it follows the file; a missing file gives 0.
        return new File(path).length();
    }

    public String getFormattedSize(Context context) {
        return Formatter.formatFileSize(context, getFileSize());
    }

    public void setChecked(boolean value) {
        checked = value;
    }

    public boolean isChecked() {
        return checked;
    }

    public void toggleChecked() {
        setChecked(!checked);
    }
    
    public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	
	/**
	 * For an unparsed file this returns the app's "ic_broken" drawable. Otherwise it builds a
	 * PackageParser by reflection, parses the archive with default metrics and flags 0, and reads
	 * its applicationInfo. It then resolves the icon id against Resources built for the archive,
	 * or uses the system default app icon when the id is 0. Any exception makes the result null.
	 */
	public Drawable loadIcon(String apkPath, Context mContext) {
	    
		Drawable iconRes = null;
	    
        try {
            if (packageInfo == null) {
                iconRes = mContext.getResources().getDrawable(ResourceHelper.getResourceId(mContext, "drawable","ic_broken"));
            } else {
                final String PATH_PackageParser = "android.content.pm.PackageParser";
                
                String archiveFilePath = apkPath;
                Object[] valueArgs = new Object[1];
                Class[] typeArgs = new Class[1];
                valueArgs[0] = archiveFilePath;
                typeArgs[0] = String.class;

                Class<?> pkgParserCls = Class.forName(PATH_PackageParser);
                Constructor pkgParserCt =  pkgParserCls.getConstructor(typeArgs);
                Object pkgParser = pkgParserCt.newInstance(valueArgs);

                DisplayMetrics metrics = new DisplayMetrics();
                // Default metrics are enough here, since the parse only needs the icon id and the
                // drawable is loaded later.
                metrics.setToDefaults();

                typeArgs = new Class[4];
                typeArgs[0] = File.class;
                typeArgs[1] = String.class;
                typeArgs[2] = DisplayMetrics.class;
                typeArgs[3] = Integer.TYPE;
                Method pkgParser_parsePackageMtd = pkgParserCls.getDeclaredMethod("parsePackage", typeArgs);

                valueArgs = new Object[4];
                valueArgs[0] = new File(archiveFilePath);
                valueArgs[1] = archiveFilePath;
                valueArgs[2] = metrics;
                valueArgs[3] = 0;

                Object pkgParserPkg = pkgParser_parsePackageMtd.invoke(pkgParser, valueArgs);

                ApplicationInfo info = (ApplicationInfo)pkgParserPkg.getClass().getDeclaredField("applicationInfo").get(pkgParserPkg);
                Resources res = loadResources(apkPath, mContext);
                // The icon id belongs to the archive's resource table, so it must be looked up in
                // the Resources from loadResources and not in the app's own.
                if (info.icon != 0) {
                    iconRes = res.getDrawable(info.icon);
                } else {
                    iconRes = Resources.getSystem().getDrawable(android.R.drawable.sym_def_app_icon);
                }
            }
        }catch(Exception err)
        {
            iconRes = null;
        }
        
        return iconRes;
	}
	
	/**
	 * Builds an AssetManager holding only this APK, then wraps it in Resources that use the
	 * caller's display metrics and configuration, so archive ids resolve for the current density
	 * and locale. On any failure it prints the stack trace and returns the caller's own Resources.
	 */
	private Resources loadResources (String apkPath, Context mContext) {
        Resources res = mContext.getResources();
        try {
            final String PATH_AssetManager = "android.content.res.AssetManager";
            Object[] valueArgs;
            Class[] typeArgs;
            
            Class<?> assetMagCls = Class.forName(PATH_AssetManager);
            Object assetMag = assetMagCls.newInstance();
            typeArgs = new Class[1];
            typeArgs[0] = String.class;
            Method assetMag_addAssetPathMtd = assetMagCls.getDeclaredMethod("addAssetPath", typeArgs);
            valueArgs = new Object[1];
            valueArgs[0] = apkPath;
            assetMag_addAssetPathMtd.invoke(assetMag, valueArgs);
            // The constructor is chosen by the runtime classes of the three arguments passed
            // below.
            Constructor<Resources> resCt = Resources.class.getConstructor(new Class[]{
                    assetMag.getClass(),
                    res.getDisplayMetrics().getClass(),
                    res.getConfiguration().getClass()
            });
            res = resCt.newInstance(new Object[]{
                        assetMag, res.getDisplayMetrics(), res.getConfiguration()
                    });
        }catch(Exception err) {
        	err.printStackTrace();
        }
        return res;
    }
	
	/**
	 * With no label resource it asks PackageManager for a label from the archive's
	 * ApplicationInfo. Otherwise it reads the text from the archive's own Resources and ignores
	 * lookup errors. If both give null, the application class name is used.
	 */
	private CharSequence loadLabel (String apkPath, Context mContext) {
        Resources apkRes = loadResources(apkPath, mContext);
        ApplicationInfo aInfo = getApplicationInfo();
        CharSequence label = null;
        if (getLabelRes() == 0) {
            PackageManager pm = mContext.getPackageManager();
            aInfo = getApplicationInfo();
            if (aInfo != null) {
                label = pm.getApplicationLabel(aInfo);
            }
        } else {
            try {
                label = apkRes.getText(getLabelRes());
            } catch (Resources.NotFoundException ne) {
            } catch (Exception e) {
            }
        }
        if (label == null) {
            label = (aInfo != null) ? aInfo.name : null;
        }
        return label;
    }
    
    @Override
    public long getSize() {
    	return getFileSize();
    }
}
