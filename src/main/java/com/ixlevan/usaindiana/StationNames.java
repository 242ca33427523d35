/*
 * Finds the label to show as a station's name. getStationId picks a label resource id, and getName
 * turns an id into text, falling back to the app's label.
 */
package com.ixlevan.usaindiana;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/** The station's name, for texts such as the share text. */
final class StationNames {
    private StationNames() {
    }

    /** The string id of the station's name: the station activity's label, else the app's. */
    static int getStationId(Context context) {
        if (context instanceof Activity) {
            try {
                Activity activity = (Activity) context;
                int labelRes = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).labelRes;
                // A zero labelRes means the activity declares no label resource, so the app's
                // labelRes is returned instead, and that can be 0 too.
                if (labelRes != 0) {
                    return labelRes;
                }
            }
            catch (PackageManager.NameNotFoundException e) {
                // The app's label is used instead.
            }
        }
        return context.getApplicationInfo().labelRes;
    }

    static String getName(Context context, int stationId) {
        // Zero and -1 both mean no usable id; loadLabel then reads the app's label even when it is
        // not a resource.
        return stationId != 0 && stationId != -1 ? context.getString(stationId)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
