/*
 * Shows the launch-application layout when created, and its startActivity override passes each
 * intent straight to the base Activity.
 */
package elnoRa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenvotro.R;

public class LaunchApplicationActivity extends Activity {
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_launchapplication);
	}
	
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}
	
}
