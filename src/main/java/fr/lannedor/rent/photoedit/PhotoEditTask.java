package fr.lannedor.rent.photoedit;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;

import fr.lannedor.rent.Activities.DefinePhotoActivity;
import fr.lannedor.rent.Activities.PhotosTabActivity;
import fr.lannedor.rent.Log.AppLogger;
import fr.lannedor.rent.Log.AppLogger.BackgroundPhase;
import fr.lannedor.rent.Log.AppLogger.LogCategory;
import fr.lannedor.rent.MainApplication;
import fr.lannedor.rent.R;
import fr.lannedor.rent.http.DialogUtils;
import fr.lannedor.rent.http.FileUtils;
import fr.lannedor.rent.model.Damage;
import fr.lannedor.rent.model.Vehicle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class PhotoEditTask extends AsyncTask<Void, Void, Integer> {

    private static final String TAG = PhotoEditTask.class.getName();
    private static final String TEMP_PHOTO_PATH = "/mnt/sdcard/ytrfsp78nc.jpg";

    //On va réduire à 3 mo
    private static final double FINAL_MAX_RAWSIZE = 3 * 1024 * 1024;

    String fileName;
    String filePath;
    String lastImageId;
    int photoIndex;
    Activity activity;
    Boolean downscale;
    Boolean rotate;
    Vehicle vehicle;
    Bitmap bitmap;
    Matrix matrix;
    MainApplication app;
    Long startTime;
    long cameraTime; // when the camera was started: only images added since then can be its copy
    ProgressDialog dialog;
    AppLogger logger;

    public PhotoEditTask(Activity activity,ProgressDialog dialog, Bitmap bitmap, Matrix matrix, Vehicle vehicle,String absFileName, Boolean downscale, Boolean rotate, long cameraTime){
        this.activity = activity;
        this.bitmap = bitmap;
        this.matrix = matrix;
        this.filePath = absFileName;
        this.vehicle = vehicle;
        this.dialog = dialog;
        this.downscale = downscale;
        this.rotate = rotate;
        this.cameraTime = cameraTime;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        android.util.Log.d("AsyncPhotoEdition", "onPreExecute called...");

        try{
            if(rotate){
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            }
            if(downscale && bitmap.getWidth() * bitmap.getHeight() > FINAL_MAX_RAWSIZE){
                int pWidth = bitmap.getWidth();
                int pHeight = bitmap.getHeight();

                android.util.Log.d("Photo Pre-resize: " + pWidth, "" + pHeight);
                double ratio = ((double)pWidth / (double)pHeight);
                //Keep the aspect ratio while bringing the pixel count down to FINAL_MAX_RAWSIZE
                double height = Math.sqrt(FINAL_MAX_RAWSIZE / ratio);
                double width = height / pHeight * pWidth;

                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, true);
                bitmap.recycle();
                bitmap = scaledBitmap;
                android.util.Log.d("Photo Resized : " + bitmap.getWidth(), "" + bitmap.getHeight());
                //On va faire une dernière tour de passe au cas où
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), new Matrix(), false);
            }
            //Allocating byte array output stream
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            //Converting bmp to compressed jpg
            bitmap.compress(Bitmap.CompressFormat.JPEG,95,stream);
            File file = new File(filePath);
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(stream.toByteArray());
            } finally {
                fos.close();
            }
        }
        catch(IOException e){
            e.printStackTrace();
            return 0;
        }

        long totalTime = System.currentTimeMillis() - startTime;

        android.util.Log.e("Execution time", "Temps Total : " + totalTime);

        //Getting last image id
        String id = "_id";
        // projection holds the columns we want
        String[] projection = new String[] {
                MediaStore.Images.Media._ID };

        // Get the base URI of the external images in the media store.
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

		/* Query the images added since the camera started with the Uri, newest first, to get a
		 * Cursor back to the results.
		 */
        Cursor cursor = null;
        if (images != null){
            cursor = activity.managedQuery(images, projection, // Which columns to return
                    MediaStore.Images.Media.DATE_ADDED + ">=?", new String[] { Long.toString(cameraTime / 1000) }, id + " DESC");
        }
        if (cursor.moveToFirst()) {
            lastImageId = cursor.getString(0);
        }
        if (Build.VERSION.SDK_INT<11) {
            cursor.close();
        }
        //Delete temp file if it exists
        File temporaryFile = new File(TEMP_PHOTO_PATH);
        temporaryFile.delete();

        //Adding the new photo to the vehicle array
        Damage photo = new Damage();
        photo.name = fileName;
        photo.date = startTime;

        ArrayList<Damage> currentPhotos = vehicle.getPhotos();
        currentPhotos.add(photo);
        photoIndex = currentPhotos.size()-1;
        return 1;
    }

    @Override
    protected void onPostExecute(Integer result) {
        logger.logBackgroundPhase(TAG, LogCategory.Background, BackgroundPhase.PostExecute);
        android.util.Log.d("AsyncPhotoEdition", "onPostExecute called...");
        if (dialog != null){
            dialog.dismiss();
            dialog = null;
        }
        // The photo could not be written: as when its copy fails, no photo is added.
        if (result == 0) {
            DialogUtils.showToast(activity, activity.getResources().getString(R.string.unable_copy_image));
            return;
        }

        Intent intent = DefinePhotoActivity.createNewPhotoScaledIntentToDelete(activity, downscale, false, photoIndex, false,true,lastImageId);
        activity.startActivityForResult(intent,PhotosTabActivity.REQUEST_DEFINE_PHOTO);

        super.onPostExecute(result);
    }


    protected void onPreExecute() {
        logger = AppLogger.getInstance();
        logger.logBackgroundPhase(TAG, LogCategory.Background, BackgroundPhase.PreExecute);
        app = (MainApplication)activity.getApplicationContext();
        //Starting timer
        startTime = System.currentTimeMillis();

        fileName = vehicle.getNumberPlate() + "_" + FileUtils.randomString(10) + "_" + startTime + ".jpg";
        filePath = app.getPhotosDir() + "/" + fileName;

        //Showing loading dialog
        dialog.show();
        super.onPreExecute();
    }

}
