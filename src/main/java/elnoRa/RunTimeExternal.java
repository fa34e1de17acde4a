/*
 * Handles the OpenFile action from a webview script. It checks that the given file exists, builds
 * a VIEW intent for that file aimed at the named package and class, starts it from the webview's
 * context, and reports the outcome through the script callback. Success and failure callbacks both
 * carry the file path, package name and class name, in that order.
 */
package elnoRa;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import io.dcloud.DHInterface.AbsMgr;
import io.dcloud.DHInterface.IFeature;
import io.dcloud.DHInterface.IWebview;
import io.dcloud.util.JSUtil;

import java.io.File;

import org.json.JSONArray;

public class RunTimeExternal implements IFeature {

	@Override
	public void init(AbsMgr absMgr, String name) {

	}

	@Override
	public void dispose(String name) {

	}

	@Override
	public String execute(IWebview pWebview, String action, String[] args) {
		/**
		 * args[0] is javascript callback function executeid
		 */
		if("OpenFile".equals(action)){
			String CallBackID = args[0];
			
			
			/**
			 * args[1] is FilePath
			 * args[2] is packageName
			 * args[3] is className
			 */
			
			
			JSONArray newArray = new JSONArray();
            newArray.put(args[1]);
            newArray.put(args[2]);
            newArray.put(args[3]);
			
		
			Intent intent = new Intent(pWebview.obtainWebview().getContext(),LaunchApplicationActivity.class);//此处是自己写的Activity,用于启动第三方程序
			
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaces the component set by the constructor, so the intent goes to the named
			// third-party class instead.
			intent.setClassName(args[2], args[3]);
			
			File file = new File(args[1]);
			if (!file.exists()){
				Log.e("OpenFile", "file directory error..."+args[1]);
				JSUtil.execCallback(pWebview, CallBackID,newArray, JSUtil.ERROR, false);
				return null;
			}
			Uri uri = Uri.fromFile(file);
			intent.setData(uri);
			// The webview's context must be an Activity here, or this cast throws.
			Activity ac  = (Activity) pWebview.obtainWebview().getContext();
			
			try {
				ac.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				System.err.println("Activity Not Found");
				JSUtil.execCallback(pWebview, CallBackID,newArray, JSUtil.ERROR, false);
				return null;
			}						
			
			JSUtil.execCallback(pWebview, CallBackID,newArray, JSUtil.OK, false);
		
			
		}
		// Results reach the script only through callbacks, and any other action does nothing.
		return null;

	
	}

}
