/*
 * Shows the settings screen: it sets the layout and title, then places a SettingsFragment in the
 * prefs_content container. Each resume logs that the "config" layout was displayed.
 */
package fr.lannedor.rent.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import fr.lannedor.rent.R;
import fr.lannedor.rent.Log.AppLogger;
import fr.lannedor.rent.Log.AppLogger.DisplayType;
import fr.lannedor.rent.Log.AppLogger.LogCategory;
import fr.lannedor.rent.settings.SettingsFragment;

@SuppressWarnings("deprecation")
public class ConfigActivity extends Activity{
	private static final String TAG = ConfigActivity.class.getName(); 

	private AppLogger logger;
	

	SettingsFragment prefsFragment;
	
	
	/**
	 * Factory so callers can start this screen without naming the class themselves.
	 */
	public static Intent createIntent(Context context) {
		return new Intent(context, ConfigActivity.class);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config);
		  logger=AppLogger.getInstance();
          
          TextView title = (TextView) findViewById(R.id.title);
          title.setText(R.string.configuration);

          
          
	        // Display the fragment as the main content.
		  prefsFragment = new SettingsFragment();
	      // replace, unlike add, removes any fragment already in the container, so the container
	      // holds one settings fragment after commit.
	      getFragmentManager().beginTransaction().replace(R.id.prefs_content, prefsFragment).commit();
         
	}
        
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Fetches the logger again if it is unset before the display is logged.
		if(logger==null){
            logger=AppLogger.getInstance();
    	}
    	logger.logDisplay(TAG, LogCategory.Display, DisplayType.Layout, "config");
	}

	

	
	
}
