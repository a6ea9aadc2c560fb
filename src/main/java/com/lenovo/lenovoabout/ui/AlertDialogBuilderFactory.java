/*
 * Creates AlertDialog.Builder instances themed for the platform version and for the configured
 * light or dark theme.
 */
package com.lenovo.lenovoabout.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;

import com.lenovo.lenovoabout.core.AboutConfig;

public class AlertDialogBuilderFactory {
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public AlertDialog.Builder createBuilder(Context context, AboutConfig config) {

        int theme = 0;

        // SDK 14 and below get Holo themes and newer ones the device default, e.g. SDK 14 gives
        // THEME_HOLO_LIGHT and SDK 16 gives THEME_DEVICE_DEFAULT_LIGHT.
        if (Build.VERSION.SDK_INT <= 14)
            theme = AlertDialog.THEME_HOLO_LIGHT;
        else
            theme = AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;

        // Any theme string other than exactly "dark", including null, keeps the light choice.
        if ("dark".equals(config.getTheme())) {
            if (Build.VERSION.SDK_INT <= 14)
                theme = AlertDialog.THEME_HOLO_DARK;
            else
                theme = AlertDialog.THEME_DEVICE_DEFAULT_DARK;
        }

        return new AlertDialog.Builder(context, theme);
    }
}
