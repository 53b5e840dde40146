/*
 * Shows one stored photo full screen, turned to match its EXIF orientation. createIntent passes
 * the file name under the extra key "name.jpg". onResume reads it, decodes a preview from the
 * application's photos directory, rotates it if needed and puts it into a TouchImageView. The
 * image is loaded again on each resume, not once in onCreate.
 */
package fr.lannedor.rent.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;

import fr.lannedor.rent.Log.AppLogger;
import fr.lannedor.rent.Log.AppLogger.DisplayType;
import fr.lannedor.rent.Log.AppLogger.LogCategory;
import fr.lannedor.rent.MainApplication;
import fr.lannedor.rent.R;
import fr.lannedor.rent.Views.TouchImageView;
import fr.lannedor.rent.http.BitmapDecoder;

import java.io.IOException;

/**
 * handles the display of one photo in full screen
 *
 */
public class PhotoFullScreenActivity extends Activity {
	    private String photoFileName;
	    private MainApplication app;
	    private static final String TAG = PhotoFullScreenActivity.class.getName();
	    private AppLogger logger;

	    public static Intent createIntent(Context context, String photoFileName){
			Intent intent=new Intent(context,PhotoFullScreenActivity.class);
			// "name.jpg" is the extra's key, not a file name; onResume reads the photo's name from
			// this same key.
			intent.putExtra("name.jpg", photoFileName);
			return intent;
		}

	   /**
	    * Creates the PhotoFullScreen style
	    */
		@Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.photo_full_screen);
	        logger=AppLogger.getInstance();
			app = (MainApplication) getApplicationContext();
	    }
		
		@Override
		    protected void onResume() {
		        super.onResume();
				if(logger==null) logger=AppLogger.getInstance();
				logger.logDisplay(TAG, LogCategory.Display, DisplayType.Layout, "photo_full_screen");
		        // Read on each resume, so the photo is decoded again every time the screen comes
		        // back.
		        photoFileName = getIntent().getExtras().getString("name.jpg");
		        String photoFileDir = app.getPhotosDir();
		        Bitmap myImage = BitmapDecoder.decodePreviewFile(photoFileDir,photoFileName);
		        try {
			        ExifInterface exif = new ExifInterface (photoFileDir+"/"+photoFileName);
			        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			        Matrix matrix = new Matrix();
					// The bitmap is turned by the EXIF rotation (90, 180 or 270 degrees); other
					// orientations show it as stored. If the ExifInterface constructor throws, this
					// step is skipped and the unrotated bitmap is shown.
					int angle = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
							: orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
							: orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
					if (angle != 0) {
						matrix.postRotate(angle);
						// This builds a new bitmap; for 90 or 270 degrees the sides swap, so a
						// 640x480 preview becomes 480x640. Filtering is off, which has no effect
						// on right-angle turns.
						myImage = Bitmap.createBitmap(myImage, 0, 0, myImage
								.getWidth(), myImage.getHeight(), matrix, false);
					}
				} catch (IOException e) {
					// The error is only printed; the code goes on and shows the unrotated bitmap.
					e.printStackTrace();
				}
		        TouchImageView iv = (TouchImageView) findViewById(R.id.imageFullScreen);
		        iv.setImageBitmap(myImage);
		}

}
