/*
 * Shows the background layout while it makes sure four runtime permissions are granted, then opens
 * the login screen. When all are already granted, onCreate schedules a navigation message half a
 * second out; otherwise the missing ones are requested and onRequestPermissionsResult decides. A
 * single denial sends the user to this app's system settings and ends the process, while a fully
 * granted result schedules the same message. The handler runs that message by starting the login
 * screen with a fade and finishing, and onDestroy drops any message still pending.
 */
package fr.lannedor.rent.Activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import fr.lannedor.rent.R;
import fr.lannedor.rent.util.PermissionHelper;

import java.util.ArrayList;

public class SplashScreenActivity extends Activity {
	
	public static final String SPLASH_DISPLAYED_KEY = "splashscreen_displayed";
	private static final long SPLASH_DELAY_MS = 500L;
	private static final int MSG_NAVIGATE = 0;
	private static final int REQUEST_PERMISSIONS = 100;
	
	/**
	 * Created along with the activity on the main thread, so the delayed message is handled there
	 * too.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_NAVIGATE) {
				startActivity(LoginActivity.createSplashIntent(SplashScreenActivity.this, true));
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				finish();
			}
		}
	};
	
	/**
	 * Returns true only when nothing is missing; otherwise it starts the request and returns
	 * false, leaving navigation to the result callback. Example: only the camera missing gives a
	 * one-entry request.
	 */
	private boolean checkPermissions() {
		ArrayList<String> permissionsNeeded = new ArrayList<>();
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			permissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED) {
			permissionsNeeded.add(Manifest.permission.CAMERA);
		}
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
				!= PackageManager.PERMISSION_GRANTED) {
			permissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
		}
		
		if (permissionsNeeded.size() == 0) {
			return true;
		} else {
			String[] needed = new String[permissionsNeeded.size()];
			permissionsNeeded.toArray(needed);
			PermissionHelper.requestPermissions(this, REQUEST_PERMISSIONS, needed);
			return false;
		}
	}
	
	private void openAppSettings() {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.parse("package:" + getPackageName()));
		// The new-task flag lets the settings screen open from an activity that is finishing while
		// the process exits.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backgroundlogin);
		
		if (checkPermissions()) {
			handler.sendEmptyMessageDelayed(MSG_NAVIGATE, SPLASH_DELAY_MS);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		if (requestCode == REQUEST_PERMISSIONS) {
			// The loop stops at the first denial. Example: storage granted but camera denied opens
			// settings and exits without scheduling navigation.
			for (int i = 0; i < permissions.length; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					openAppSettings();
					finish();
					System.exit(0);
					break;
				}
			}
			// Reached when no permission was denied. An interrupted request (empty arrays) grants
			// nothing, so navigation waits for the permissions to be asked again and granted.
			if (checkPermissions()) {
				handler.sendEmptyMessageDelayed(MSG_NAVIGATE, SPLASH_DELAY_MS);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// A screen closed within the delay opens no login.
		handler.removeMessages(MSG_NAVIGATE);
		super.onDestroy();
	}
}
