/*
 * Finds the string resource that titles a screen and turns such an id into text. The activity's
 * own manifest label wins; the application label is used when the context is no activity, the
 * package manager doesn't know it, or it has no label. getTitle gives "" for ids 0 and -1.
 */
package com.gallefen.safare.net;

import android.content.Context;

public final class ResourceHelper {
    private ResourceHelper() {
    }

    /**
     * The string resource that titles the calling screen: its label in the manifest, else the
     * application's.
     */
    public static int getTitleSourceId(Context context) {
        int id = 0;
        if (context instanceof android.app.Activity) {
            try {
                android.app.Activity activity = (android.app.Activity)context;
                id = context.getPackageManager().getActivityInfo(activity.getComponentName(), 0).labelRes;
            } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                id = 0;
            }
        }
        if (id == 0) {
            id = context.getApplicationInfo().labelRes;
        }
        return id;
    }

    public static String getTitle(Context context, int id) {
        return id != 0 && id != -1 ? context.getString(id) : "";
    }
}
