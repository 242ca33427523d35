// A stand-in for the ad service: ads are not part of this build, so it lays no ad into the layout.
package com.ixlevan.usaindiana;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Both methods have empty bodies, so callers can invoke them at any point and nothing in the
 * layout or ad state changes.
 */
final class AdManager {
    /**
     * Private, so the class is used only through its static methods.
     */
    private AdManager() {
    }

    /** Would lay a content ad into the station's contentAdLayout. */
    static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would refresh the ads when a station comes back to the screen. */
    static void refresh() {
    }
}
