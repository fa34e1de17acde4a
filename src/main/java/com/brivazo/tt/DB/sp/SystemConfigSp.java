/*
 * Stores the server addresses in the private "system_config" preferences file, using the names of
 * the SysCfgDimension constants as keys, through a single shared instance. init must run before
 * any get or set, because both use the SharedPreferences object it opens.
 */
package com.brivazo.tt.DB.sp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The IM client's server addresses, kept in SharedPreferences.
 */
public class SystemConfigSp {
    private static SystemConfigSp inst = new SystemConfigSp();
    private SharedPreferences sharedPreferences;

    public enum SysCfgDimension {
        LOGINSERVER,
        DFS_DOWNLOAD,
        DFS_UPLOAD
    }

    public static SystemConfigSp instance() {
        return inst;
    }

    public void init(Context context) {
        sharedPreferences = context.getSharedPreferences("system_config", Context.MODE_PRIVATE);
    }

    public String getStrConfig(SysCfgDimension dimension) {
        // The key is the constant's name, for example "DFS_DOWNLOAD"; the result is null when that
        // address was never set.
        return sharedPreferences.getString(dimension.name(), null);
    }

    public void setStrConfig(SysCfgDimension dimension, String value) {
        // apply updates the in-memory preferences at once and writes the file in the background,
        // so a get made right afterwards sees the new value.
        sharedPreferences.edit().putString(dimension.name(), value).apply();
    }
}
