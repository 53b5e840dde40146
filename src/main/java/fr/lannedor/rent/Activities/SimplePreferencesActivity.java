/*
 * Edits the office name kept in the default shared preferences under OFFICE_KEY, which other
 * screens show in their header. onResume loads the stored value into the field and the header, and
 * onPause writes the trimmed field back. OK upper-cases the field and opens the login screen;
 * because onPause runs as that screen comes forward, the upper-cased text is what gets saved.
 */
package fr.lannedor.rent.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import fr.lannedor.rent.Log.AppLogger;
import fr.lannedor.rent.Log.AppLogger.DisplayType;
import fr.lannedor.rent.Log.AppLogger.EventType;
import fr.lannedor.rent.Log.AppLogger.LogCategory;
import fr.lannedor.rent.MainApplication;
import fr.lannedor.rent.R;

public class SimplePreferencesActivity extends Activity {

	private static final String TAG = SimplePreferencesActivity.class.getName();
	
	/**
	 * Key shared with SignActivity, which reads it for its office header.
	 */
	public static final String OFFICE_KEY = "office";

	private TextView officeText;
	
	private AppLogger logger;
	
	private MainApplication app;
	
	public static Intent createIntent(Context context) {
		
		return new Intent(context, SimplePreferencesActivity.class);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prefs);
		logger = AppLogger.getInstance();		
		TextView title = (TextView)findViewById(R.id.title);
		title.setText(getResources().getString(R.string.preferences));

		this.officeText = (TextView) findViewById(R.id.office);
		this.app = (MainApplication) getApplicationContext();

		Button b = (Button) findViewById(R.id.buttonOk);
		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				logger.logWidgetEvent(TAG, LogCategory.GUI, EventType.Click, "bok");

				// The field is rewritten before the login screen starts, so the pause that follows
				// saves the upper-cased text.
				officeText.setText(officeText.getText().toString().toUpperCase());

				startActivity(LoginActivity.createIntent(SimplePreferencesActivity.this));
			}
		});

	}

	@Override
	protected void onPause() {
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Trimmed first, so a field holding only spaces counts as empty.
		String value = officeText.getText().toString().trim();
		if (value != null) {

			if (value.equals("") == false) {

				String oldValue = pref.getString(OFFICE_KEY, null);
				// An unchanged value is not written again; apply saves in the background.
				if (value.equals(oldValue) == false) {

					SharedPreferences.Editor editor = pref.edit();
					editor.putString(OFFICE_KEY, value);
					editor.apply();
				}

			} else {

				// An empty field removes the key, so readers with a null default get null again.
				SharedPreferences.Editor editor = pref.edit();
				editor.remove(OFFICE_KEY);
				editor.apply();
			}
			
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		
		super.onResume();
		
		if (logger == null) {
			logger = AppLogger.getInstance();
		}
		logger.logDisplay(TAG, LogCategory.Display, DisplayType.Layout, "prefs");
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing key yields null, which leaves the field and the header empty.
		officeText.setText(pref.getString(OFFICE_KEY, null));
		TextView officeTextView=(TextView)findViewById(R.id.office_header);
		officeTextView.setText(pref.getString(SimplePreferencesActivity.OFFICE_KEY, null));

	}

}
