package com.lenovo.feedback.util;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns the URI of an intent into a file path, and starts the image picker.
 */
public class UriUtil {
    /** Request code FeedbackActivity expects for a picked image. */
    private static final int REQUEST_PICK_IMAGE = 6473;

    /**
     * File path of the intent's data: the path of a file URI, or the _data column of a content
     * URI; null when there is none.
     */
    public static String getPath(Context context, Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        return uri == null ? null : getPath(context, uri, null, null);
    }

    /**
     * Like getPath, and also resolves media documents of the document provider.
     */
    public static String getPathKitKat(Context context, Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null) {
            return null;
        }
        if (DocumentsContract.isDocumentUri(context, uri)
                && "com.android.providers.media.documents".equals(uri.getAuthority())) {
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            return getPath(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id=?",
                    new String[] { split[split.length - 1] });
        }
        if (DocumentsContract.isDocumentUri(context, uri)
                && "com.android.providers.downloads.documents".equals(uri.getAuthority())) {
            Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                    Long.parseLong(DocumentsContract.getDocumentId(uri)));
            return getPath(context, contentUri, null, null);
        }
        return getPath(context, uri, null, null);
    }

    private static String getPath(Context context, Uri uri, String selection, String[] args) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[] { "_data" }, selection, args, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            Logger.e(UriUtil.class, "getPath " + uri, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public static void pickImage(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }
}
