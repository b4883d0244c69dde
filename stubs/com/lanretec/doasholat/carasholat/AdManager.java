package com.lanretec.doasholat.carasholat;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: no ad is loaded, so the screens' ad
 * space stays hidden, and a refresh does nothing.
 */
public final class AdManager
{
    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
