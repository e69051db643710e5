/*
 * Restores packaged save data once per install: the "notfirst" flag in the private "savegame"
 * preferences gates extraction of five asset zips, three into internal app data and two into
 * external app data, always overwriting.
 */
package com.renvodex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

// 用xml 来标识是否应该解压文件
public class SmartDataRestoreForYou
{
    public static void RestoreDataSave(Context context){
    	SharedPreferences prefs;
    	prefs = context.getSharedPreferences("savegame", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("notfirst",false))
        {
            // The flag is committed before extracting, so an interrupted or failed extraction is
            // not retried later.
            prefs.edit().putBoolean("notfirst", true).commit();

            MainActivity.unZip(context, "ty.save", "/data/data/"+ context.getPackageName(), true);

            MainActivity.unZip(context, "data.save", "/data/data/"+ context.getPackageName(), true);
            MainActivity.unZip(context, "data.zip", "/data/data/"+ context.getPackageName(), true);

            MainActivity.unZip(context, "extdata.save",  Environment.getExternalStorageDirectory()+"/Android/data/"+context.getPackageName(), true);
            MainActivity.unZip(context, "extdata.zip",  Environment.getExternalStorageDirectory()+"/Android/data/"+context.getPackageName(), true);
        }
    }
}
