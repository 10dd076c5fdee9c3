/*
 * Holds the logged-in member as a process-wide static and resolves Activity class names for the
 * dashboard by probing a fixed package list with reflection. setMemberObject replaces the shared
 * user on each call, so every reader sees the latest converted member. getClassPackage takes a
 * bare class name and returns the first fully qualified match, relying on isClassExists to try
 * loading each candidate.
 */
package com.garronia.instance;

import android.content.Context;

import com.garronia.model.User;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationInstance {

    /**
     * Static, so it lives as long as the process and stays null until setMemberObject runs.
     */
    public static User user;

    public static void setMemberObject(Context context, JSONObject memberObj) throws JSONException {
        // A JSONException from the conversion propagates to the caller and leaves the previous
        // user in place.
        user = User.convertToObject(memberObj);
    }

    public static void checkUserLogin(Context context) {

    }

    /**
     * Returns the fully qualified name from the first listed package that contains strObject, so
     * list order decides which one wins. For example, "WebsiteActivity" gives
     * "com.garronia.module.website.WebsiteActivity". Returns "" when no package has it.
     */
    public static String getClassPackage(String strObject) {
        String className = "";
        String[] packageCode = new String[]{
                "com.garronia.module.coupon",
                "com.garronia.module.location",
                "com.garronia.module.moremenu",
                "com.garronia.module.news_feed",
                "com.garronia.module.playlist",
                "com.garronia.module.product_category",
                "com.garronia.module.product_feed",
                "com.garronia.module.information_category",
                "com.garronia.module.information_feed",
                "com.garronia.module.radio_category",
                "com.garronia.module.radio_station",
                "com.garronia.module.poster",
                "com.garronia.module.twitter",
                "com.garronia.module.facebook",
                "com.garronia.module.rssfeed",
                "com.garronia.module.calling",
                "com.garronia.module.contactus",
                "com.garronia.module.website",
                "com.garronia.module.instagram",
                "com.garronia.module.livestream",
                "com.garronia.module.member",
                "com.garronia.module.info_scanner",
                "com.garronia.module.video",
                "com.garronia.module.order",
                "com.garronia.module.form",
                "com.garronia.module.ebook",
                "com.garronia.module.ebook_category",
                "com.garronia.module.event",
                "com.garronia.module.event_category",
                "com.garronia.module.barcode_scanner"
        };

        // Each miss costs a failed Class.forName lookup, so a name in the last package tries every
        // entry before it.
        for (String aPackageCode : packageCode) {
            if (isClassExists(strObject, aPackageCode)) {
                className = aPackageCode + "." + strObject;
                break;
            }
        }
        return className;
    }

    private static boolean isClassExists(String strObject, String pkgName) {
        boolean foundClass = false;
        try {
            // Class.forName also initializes the class it finds, so a matched class's static
            // initializers run during this check; only ClassNotFoundException counts as absent,
            // and other loading errors propagate.
            Class.forName(pkgName + "." + strObject);
            foundClass = true;
        } catch (ClassNotFoundException e) {

        }
        return foundClass;
    }
}
