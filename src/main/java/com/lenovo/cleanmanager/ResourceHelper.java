/*
 * Looks up an app resource id by type and name, after adding the "cleanmgr_" prefix to the name.
 */
package com.lenovo.cleanmanager;

import android.content.Context;

public class ResourceHelper {
    public static int getResourceId(Context context, String type, String name) {
        name = "cleanmgr_" + name;
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
