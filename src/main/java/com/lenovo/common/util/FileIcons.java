/*
 * Holds one shared Drawable per file kind and per special folder, loaded from app resources, and
 * maps a file path to one of them. initIcons must run before getIcon: until it does, every field
 * is null and getIcon returns null. Loading happens once per process, with folder serving as the
 * loaded marker and the class lock stopping two callers from loading at the same time. getIcon
 * checks for a directory first, then the MIME type for image, audio and video, then a chain of
 * file-name tests where the first match wins, and falls back to unknown.
 */
package com.lenovo.common.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.lenovo.FileBrowser.Pad.R;

public class FileIcons {
	public static Drawable folder = null;
	public static Drawable image = null;
	public static Drawable audio = null;
	public static Drawable video = null;
	public static Drawable webText = null;
	public static Drawable pdf = null;
	public static Drawable ppt = null;
	public static Drawable rar = null;
	public static Drawable text = null;
	public static Drawable vcf = null;
	public static Drawable xls = null;
	public static Drawable zip = null;
	public static Drawable sevenZip = null;
	public static Drawable tar = null;
	public static Drawable jar = null;
	public static Drawable doc = null;
	public static Drawable apk = null;
	public static Drawable unknown = null;
	public static Drawable bluetooth = null;
	public static Drawable download = null;
	public static Drawable picture = null;
	public static Drawable contact = null;
	public static Drawable music = null;
	public static Drawable folderDelete = null;
	public static Drawable folderBottom = null;
	public static Drawable imageGridDefault = null;

	/**
	 * If the context gives no Resources, the method returns without loading anything. A later call
	 * with a usable context can still load, because folder is still null.
	 */
	public static synchronized void initIcons(Context context) {
		Resources resources = context.getResources();
		if (resources == null) {
			return;
		}
		
		// Only folder is tested, so the whole set is assigned together in this one pass. Every
		// later call does nothing, even when it passes a different context.
		if (folder == null) {
			Log.v("FileBrowser","initFileBitmap enter");
			folder = resources.getDrawable(R.drawable.file_folder);
			image = resources.getDrawable(R.drawable.file_image);
			audio = resources.getDrawable(R.drawable.file_audio);
			video = resources.getDrawable(R.drawable.file_video);
			webText = resources.getDrawable(R.drawable.file_webtext);
			pdf = resources.getDrawable(R.drawable.file_pdf);
			ppt = resources.getDrawable(R.drawable.file_ppt);
			rar = resources.getDrawable(R.drawable.file_rar);
			text = resources.getDrawable(R.drawable.file_text);
			xls = resources.getDrawable(R.drawable.file_xls);
			zip = resources.getDrawable(R.drawable.file_zip);
			sevenZip = resources.getDrawable(R.drawable.file_7z);
			tar = resources.getDrawable(R.drawable.file_tar);
			jar = resources.getDrawable(R.drawable.file_jar);
			doc = resources.getDrawable(R.drawable.file_doc);
			vcf = resources.getDrawable(R.drawable.file_vcf);
			apk = resources.getDrawable(R.drawable.file_apk);
			unknown = resources.getDrawable(R.drawable.file_unknow);
			// The bluetooth icon is picked from AppState.supportsBluetooth as it reads on this
			// first load. A later change to that flag does not swap the icon, because this block
			// does not run again.
			if(AppState.supportsBluetooth){
				bluetooth = resources.getDrawable(R.drawable.mybluetooth_pass);
			}else if(!AppState.supportsBluetooth){
				bluetooth = resources.getDrawable(R.drawable.mybluetooth);
			}
			download = resources.getDrawable(R.drawable.mydownload);
			picture = resources.getDrawable(R.drawable.mypicture);
			contact = resources.getDrawable(R.drawable.mycontact);
			music = resources.getDrawable(R.drawable.mymusic);
			folderDelete = resources.getDrawable(R.drawable.file_folder_del);
			folderBottom = resources.getDrawable(R.drawable.file_folder_bottom);
			imageGridDefault = resources.getDrawable(R.drawable.file_imagegrid_default);
		}
	}

	public static Drawable getIcon(Context context, String file) {
		// unknown is both the starting value and the final fallback, so once initIcons has run, a
		// name that matches no test still gets an icon.
		Drawable drawable = unknown;

		if (FileRouter.isDirectory(file)) {
			drawable = folder;
		} else {
			String shortName = FileRouter.getFileName(file);
			String mime = FileUtils.getMimeType(context, file);
			// Order matters here. The MIME-based image, audio and video tests take priority over
			// every name-based test, and among the name tests the earlier ones win; for example, a
			// name accepted by both isText and isPdf gets the text icon.
			if (FileUtils.isImage(mime)) {
				drawable = image;
			} else if (FileUtils.isAudio(mime)) {
				drawable = audio;
			} else if (FileUtils.isVideo(mime)) {
				drawable = video;
			} else if (FileUtils.isZip(shortName)) {
				drawable = zip;
			} else if (FileUtils.isRar(shortName)) {
				drawable = rar;
			} else if (FileUtils.is7z(shortName)) {
				drawable = sevenZip;
			} else if (FileUtils.isTar(shortName)) {
				drawable = tar;
			} else if (FileUtils.isJar(shortName)) {
				drawable = jar;
			} else if (FileUtils.isVcard(shortName)) {
				drawable = vcf;
			} else if (FileUtils.isText(context, shortName)) {
				drawable = text;
			} else if (FileUtils.isPdf(shortName)) {
				drawable = pdf;
			} else if (FileUtils.isPpt(shortName)) {
				drawable = ppt;
			} else if (FileUtils.isExcel(shortName)) {
				drawable = xls;
			} else if (FileUtils.isWord(shortName)) {
				drawable = doc;
			} else if (FileUtils.isApk(shortName)) {
				drawable = apk;
			} else if (FileUtils.isHtml(shortName)) {
				drawable = webText;
			} else {
				drawable = unknown;
			}
		}

		return drawable;
	}
}
