package com.renvodex.v4_minify.a;

import android.app.Activity;

public class a_2
{
    /** Asks the user; the answer comes back in the activity's onRequestPermissionsResult. */
    public static void a(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
