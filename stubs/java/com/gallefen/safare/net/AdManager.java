// Stand-in for the ad service, which is not rebuilt here: it loads and shows no ad.
package com.gallefen.safare.net;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    /** Would fill adLayout with an ad; the stand-in leaves it empty. */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void onActivityRestart() {
    }
}
