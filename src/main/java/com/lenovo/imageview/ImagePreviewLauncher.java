/*
 * Builds the shared static list of image file items and then starts ImageViewActivity, passing the
 * index of the image to show in the "image_sel_pos" extra. The list is always set before the
 * activity starts, and openPreviewAt reuses whatever list an earlier call left behind.
 * openFilePreview either wraps a single path or collects the image files in that path's folder.
 */
package com.lenovo.imageview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.common.util.FileIcons;
import com.lenovo.common.util.FileUtils;
import com.lenovo.common.util.FileItem;
import com.lenovo.common.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImagePreviewLauncher {

	public static int screenWidth;
	public static int screenHeight;
	public static int animationDuration;
	public static String gifSuffix;
	public static int maxDimension;
	/**
	 * Each call replaces this list with a new one rather than clearing it; openPreviewAt does not
	 * change it.
	 */
	public static List<FileItem> previewList;
	private static int selectedIndex;
	
	static {
		screenWidth = 0;
		screenHeight = 0;
		animationDuration = 500;
		gifSuffix = "gif_suffix";
		maxDimension = 1920;
		previewList = new ArrayList<FileItem>();
		selectedIndex = 0;
	}

	/**
	 * 指定列表预览
	 * 
	 * @param context
	 * @param list
	 * @param pos
	 */
	public static void openPreviewList(Context context, List<FileItem> list, int pos) {
		if (context != null && list != null) {
			previewList = StorageUtils.copyItems(list);
			Intent intent = new Intent(context, ImageViewActivity.class);
			intent.putExtra("image_sel_pos",pos);
			context.startActivity(intent);
		}
	}

	/**
	 * 预览选定位置图片
	 * 
	 * @param context
	 * @param pos
	 */
	public static void openPreviewAt(Context context, int pos) {
		// pos indexes into the previewList left by an earlier call.
		if (context != null) {
			Intent intent = new Intent(context, ImageViewActivity.class);
			intent.putExtra("image_sel_pos",pos);
			context.startActivity(intent);
		}
	}

	/**
	 * 文件路径预览
	 * 
	 * @param context
	 * @param uri
	 *            文件路径
	 * @param requestCode
	 *            回调代码，0：不回调
	 * @param bCanDel
	 *            是否显示删除按钮
	 */
	public static void openFilePreview(Context context, String uri,
			int requestCode, boolean bCanDel) {	
		if (context != null && !TextUtils.isEmpty(uri)) {
			selectedIndex = 0;
			previewList = new ArrayList<FileItem>();
			// A nonzero requestCode previews only the given file; zero previews every image in its
			// folder.
			if (requestCode != 0) {
				FileItem fd = new FileItem(uri, FileIcons.imageGridDefault);
				File f = new File(uri);
				fd.setText(f.getName());
				previewList.add(fd);
			} else {
				File file = new File(uri);
				File[] filearray = null;
				try {
					// If the path has no parent, new File(null) throws; the catch leaves filearray
					// null and the method returns without starting anything.
					filearray = new File(file.getParent()).listFiles();
				} catch (Exception e) {
				}
				if (filearray == null)
					return;
				for (int i = 0; i < filearray.length; ++i) {
					String path = filearray[i].getAbsolutePath();
					String mime = FileUtils.getMimeType(context, path);
					if (FileUtils.isImage(mime)) {
						FileItem fd = new FileItem(path, FileIcons.imageGridDefault);
						fd.setText(filearray[i].getName());
						previewList.add(fd);
						// Example: the folder lists a.jpg, notes.txt and b.png, and uri is b.png;
						// the list becomes [a.jpg, b.png] and selectedIndex is 1.
						if (path.equals(uri))
							selectedIndex = previewList.size() - 1;
						// The loop stops at 1501 images; if the target comes later in the listing,
						// it is not added and selectedIndex stays 0.
						if (previewList.size() > 1500)
							break;
					}
				}
			}
			Intent intent = new Intent(context, ImageViewActivity.class);
			// The extra is only added when deletion is disallowed.
			if (!bCanDel)
				intent.putExtra("image_can_delete", false);
			intent.putExtra("image_sel_pos", selectedIndex);
			try {
				// Here the context must be an Activity; a failed cast is caught below and shows
				// the toast.
				if (requestCode != 0)
					((Activity) context).startActivityForResult(intent, requestCode);
				else
					context.startActivity(intent);
			} catch (Exception e) {
				StorageUtils.ToastHelper.showToast(context, R.string.File_NoSuitableProgramToOpen);
			}
		}
	}
}
