/*
 * Shows one mandatory photo of the selected vehicle, picked by the "index" extra, and lets the
 * user open it full screen, retake it or delete it. The choice goes back to the caller as a result
 * code: 3 for the back key or retake, 2 for delete with the index in the "position" extra. All
 * display setup happens in onResume, which also removes a media store image whose URI was passed
 * in "uriToDelete".
 */
package fr.lannedor.rent.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import fr.lannedor.rent.MainApplication;
import fr.lannedor.rent.R;
import fr.lannedor.rent.Log.AppLogger;
import fr.lannedor.rent.Log.AppLogger.DisplayType;
import fr.lannedor.rent.Log.AppLogger.EventType;
import fr.lannedor.rent.Log.AppLogger.LogCategory;
import fr.lannedor.rent.http.BitmapDecoder;
import fr.lannedor.rent.model.Damage;

@SuppressWarnings("deprecation")
public class DefineFixedPhotoActivity extends Activity{
	private static final String TAG = DefineFixedPhotoActivity.class.getName(); 
    
    private AppLogger logger;
    private MainApplication app ;
    
    public final static String PHOTO_FILE_NAME = "name.jpg";

    
	/**
	 * The index is stored under "index", which onResume reads back with getInt.
	 */
	public static Intent createIntent(Context context, int selectedPosition) {		
		Intent intent = new Intent(context, DefineFixedPhotoActivity.class);
		intent.putExtra("index", selectedPosition);
		
		return intent;
	}

	/**
	 * lastImage is appended as a path segment to the external images content URI and passed as a
	 * string; a null lastImage adds no extra, so onResume deletes nothing.
	 */
	public static Intent createIntentWithUriToDelete(Context context, int selectedPosition, String lastImage) {
		Intent intent = createIntent(context, selectedPosition);
		if (lastImage != null) {
			Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, lastImage);
			intent.putExtra("uriToDelete", uri.toString());
			
		}		
		return intent;
	}
    

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.definefixedphoto);  

        logger=AppLogger.getInstance();

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getResources().getString(R.string.photo));
		
		 SharedPreferences prefs = 
	             PreferenceManager.getDefaultSharedPreferences(this);
		 
		 TextView office = (TextView) findViewById(R.id.office_header);
		 // The header shows the "office" preference, or no text when it is unset.
		 office.setText(prefs.getString("office", null));

		app = (MainApplication) getApplicationContext();
	}
	
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back returns result 3, the same code as the retake button, and returning true consumes
		// the key so the default back handling does not run.
		if(keyCode==KeyEvent.KEYCODE_BACK) {
			logger.logEvent(TAG, LogCategory.GUI, EventType.BackButton);

    	    setResult(3, new Intent());
			finish();
			return true;
		}	
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(logger==null){
            logger=AppLogger.getInstance();
    	}
		logger.logDisplay(TAG, LogCategory.Display, DisplayType.Layout, "definefixedphoto");
				
		Bundle bundle = getIntent().getExtras();
		// The index must lie within the selected vehicle's mandatory damage list, or the get below
		// throws.
		final int index = bundle.getInt("index");		
		
		// Display the photo from the file
		Damage dam = app.getSelectedVehicle().getMandatory().get(index); 
		String fixedPhotosPath = app.getPhotosDir();
		String position = dam.getPosition();
		final String fileName = dam.getDisplayName();

		((TextView) findViewById(R.id.textViewPosition)).setText(position);
		// The preview is decoded from the photos directory using the damage's display name as the
		// file name.
		Bitmap bitmap = BitmapDecoder.decodePreviewFile(fixedPhotosPath, fileName);
		ImageView view = (ImageView) findViewById(R.id.image);
		view.setImageBitmap(bitmap);
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the file name is passed to the full screen view.
				startActivity(PhotoFullScreenActivity.createIntent(DefineFixedPhotoActivity.this,fileName));
			}
		});
		
		Button retakeButton = (Button) findViewById(R.id.button22);
		retakeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Result 3 tells the caller to take the photo again.
				DefineFixedPhotoActivity.this.setResult(3, new Intent());
				finish();
			}
		});
		
		Button deleteButton = (Button) findViewById(R.id.button23);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The deleted photo's index goes back under "position" together with result 2.
				intent.putExtra("position", index);
				
				DefineFixedPhotoActivity.this.setResult(2, intent); 
				
				DefineFixedPhotoActivity.this.finish();				
			}
		});
			
		
		// Because this runs in onResume, the deletion is repeated on every resume with the same
		// extra; any exception is only printed, so the photo screen still works.
		try{
		    String uriToDelete = bundle.getString("uriToDelete");
		    if (uriToDelete != null) {
		        Uri uri = Uri.parse(uriToDelete);
			    getContentResolver().delete(uri, null, null);
		    }    
		} catch (Exception e){
			e.printStackTrace();                        
		}
	}
}
