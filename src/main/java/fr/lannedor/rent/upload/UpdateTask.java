package fr.lannedor.rent.upload;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import fr.lannedor.rent.Activities.MainActivity;
import fr.lannedor.rent.Log.AppLogger;
import fr.lannedor.rent.Log.AppLogger.BackgroundPhase;
import fr.lannedor.rent.Log.AppLogger.LogCategory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateTask extends AsyncTask<String, Void, Boolean> {
	private static final String TAG = UpdateTask.class.getName();
	
	private Context context;
	public MainActivity mainActivity;
	private AppLogger logger;
	@Override
	protected Boolean doInBackground(String... params) {
		try {
			URL url = new URL(params[0]);
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setRequestMethod("GET");
			c.setDoOutput(true);
			c.connect();

			File file = new File("/mnt/sdcard/Download/");
			file.mkdirs();
			File outputFile = new File(file,"ADA-EtatDescriptif.apk");
			if (outputFile.exists()) {
				outputFile.delete();
			}
			FileOutputStream fos = new FileOutputStream(outputFile);

			InputStream is = c.getInputStream();

			byte[] buffer = new byte[1024];
			int len1 = 0;
			while ((len1 = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len1);
			}
			fos.close();
			is.close();
			logger.logBackgroundResponse(TAG, LogCategory.Background, BackgroundPhase.ServerResponse,Integer.toString(c.getResponseCode()));	
			c.disconnect();
			///Download end

			//Lancement de l'installation
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File
					("/mnt/sdcard/Download/" + "ADA-EtatDescriptif.apk")), 
					"application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			

		}
		catch (Exception e) {
			Log.e("UpdateAPP", "Update error! " + e.getMessage());
		}
		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		logger.logBackgroundPhase(TAG, LogCategory.Background, BackgroundPhase.PostExecute);	
	}

	@Override
	protected void onPreExecute() {
	     logger = AppLogger.getInstance();
	     logger.logBackgroundPhase(TAG, LogCategory.Background, BackgroundPhase.PreExecute);	     
	  }
	
	public void setContext(Context contextf) {
		this.context = contextf;
	}


}
