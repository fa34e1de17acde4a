/*
 * On every process start, deletes this app's data folder under Android/data on external storage
 * and logs its path; termination only logs.
 */
package com.fenvotro;

import android.app.Application;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class LauncherApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		/**
		 * 清除外部存储中本应用的数据目录
		 */
		File file = Environment.getExternalStorageDirectory();
		String path = file.getPath()+"/Android/data/"+getPackageName();
		file = new File(path);
		// Runs inside Application.onCreate, so the folder is cleared before any activity of the
		// process starts.
		OperationFileHelper.RecursionDeleteFile(file);
		
		Log.d("fenvotro", path);
		Log.d("fenvotro","applicaiton start........");
	}
	@Override
	public void onTerminate() {
		super.onTerminate();
		Log.d("wdeud", "application terminate.....");
	}
}
