/*
 * Builds a send intent from the feedback text and image paths and opens the system chooser with
 * it; how many of the image files exist decides which intent form is used.
 */
package com.lenovo.feedback.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shares a feedback's text, with its pictures when there are any.
 */
public class ShareUtils {

    public static void shareFeedback(Activity activity, String text, List<String> imagePaths) {
        Intent intent;
        ArrayList<Uri> uris = new ArrayList<Uri>();
        // A null list, null entries and paths of missing files add nothing, so a list of only
        // missing files shares the text alone.
        if (imagePaths != null) {
            for (String path : imagePaths) {
                if (path != null && new File(path).exists()) {
                    uris.add(Uri.fromFile(new File(path)));
                }
            }
        }
        // Zero files give a plain-text ACTION_SEND; one gives ACTION_SEND with a single stream;
        // two or more give ACTION_SEND_MULTIPLE with the whole URI list.
        if (uris.isEmpty()) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
        } else if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("image/*");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        // The text goes with each of the three forms.
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser gets no title.
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
