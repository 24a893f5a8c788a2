// Stand-in for Google Play services' ads SDK: SDK start-up (nothing to set up here).
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}
