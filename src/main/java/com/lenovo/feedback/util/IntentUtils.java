package com.lenovo.feedback.util;

import android.content.Intent;

import java.io.Serializable;

/**
 * Extras read without failing on a missing intent or a bad bundle.
 */
public class IntentUtils {

    public static String getString(Intent intent, String key) {
        try {
            return intent == null ? null : intent.getStringExtra(key);
        } catch (Exception e) {
            return null;
        }
    }

    public static Serializable getSerializable(Intent intent, String key) {
        try {
            return intent == null ? null : intent.getSerializableExtra(key);
        } catch (Exception e) {
            return null;
        }
    }
}
