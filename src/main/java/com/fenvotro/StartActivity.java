/*
 * Passes straight through on launch: it starts PandoraEntryStart with a view action in a new task,
 * then closes itself.
 */
package com.fenvotro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.brivazo.tt.utils.Logger;

public class StartActivity extends Activity {

	private Logger logger = Logger.getLogger(StartActivity.class);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Log.d("fenvotro", "StartActivity...onCreated1111111111111");
		super.onCreate(savedInstanceState);
		Log.d("fenvotro", "StartActivity...onCreated");
		Intent mIntent = new Intent(StartActivity.this,PandoraEntryStart.class);
		mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mIntent.setAction(Intent.ACTION_VIEW);
		startActivity(mIntent);
		// Finishing right after the launch keeps this screen off the back stack, so back never
		// returns to it.
		finish();
	}
}
