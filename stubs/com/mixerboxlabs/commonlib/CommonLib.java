/*
 * Stand-in for the maker's ad and rate-the-app library, which no registry serves. It holds only the
 * members SettingActivity calls. Here no ad is ever found, so no callback is made, and no
 * rate-the-app prompt is counted down or shown.
 */
package com.mixerboxlabs.commonlib;

import android.app.Activity;

public class CommonLib {

    public interface CommonLibIAACallback {
        void onGetIAA(String url, String title);
    }

    public static void init(Activity activity, boolean showAds, boolean showRateApp) {
    }

    public static void getIaa(Activity activity, boolean force, String placement, CommonLibIAACallback callback) {
    }

    public static void getIaaWithId(Activity activity, int iaaId, CommonLibIAACallback callback) {
    }

    public static void showIaa(Activity activity, String placement, boolean force) {
    }

    public static void updateRateAppCountdownOnStart(Activity activity) {
    }

    public static void updateRateAppCountdownOnStop(Activity activity) {
    }
}
