/*
 * Downloads an application package from the URL given as the first parameter into the app's
 * private files folder. It then starts the system installer on it only if its package name equals
 * this app's and its signature set equals the installed app's. setContext must be called before
 * execute, since doInBackground uses the context for the folder, the package checks and the
 * installer launch. The result is false when any step throws or the check fails, and a file that
 * fails the check is deleted.
 */
package fr.lannedor.rent.upload;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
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
import java.util.Arrays;
import java.util.HashSet;

public class UpdateTask extends AsyncTask<String, Void, Boolean> {
	private static final String TAG = UpdateTask.class.getName();
	
	private Context context;
	public MainActivity mainActivity;
	private AppLogger logger;
	@Override
	protected Boolean doInBackground(String... params) {
		HttpURLConnection connection = null;
		FileOutputStream fos = null;
		InputStream is = null;
		try {
			URL url = new URL(params[0]);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.connect();

			// The app's own folder, which no other app can write to between the check and the install
			File file = context.getFilesDir();
			file.mkdirs();
			File outputFile = new File(file,"ADA-EtatDescriptif.apk");
			// Any earlier file of that name is removed before the new download is written.
			if (outputFile.exists()) {
				outputFile.delete();
			}
			fos = new FileOutputStream(outputFile);

			is = connection.getInputStream();

			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
			}
			fos.close();
			is.close();
			// the installer reads it
			outputFile.setReadable(true, false);
			// The response code is only logged, after the body has been read.
			logger.logBackgroundResponse(TAG, LogCategory.Background, BackgroundPhase.ServerResponse,Integer.toString(connection.getResponseCode()));	
			connection.disconnect();
			///Download end

			// Installed only when it is this app, signed with the installed app's signatures.
			PackageManager pm = context.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(outputFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			// Comparing sets ignores signature order but requires exactly the same signatures as
			// the installed app; an unreadable archive or an empty or missing signature list also
			// fails.
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !context.getPackageName().equals(archive.packageName)
					|| !new HashSet<Signature>(Arrays.asList(installed.signatures))
							.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)))) {
				outputFile.delete();
				return false;
			}

			//Lancement de l'installation
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(outputFile), 
					"application/vnd.android.package-archive");
			// Needed because the context need not be an Activity, and starting an activity from
			// another context requires a new task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			

		}
		catch (Exception e) {
			Log.e("UpdateAPP", "Update error! " + e.getMessage());
			return false;
		}
		finally {
			// On success the streams were already closed and closing again has no effect; after an
			// exception this releases whatever the try block left open.
			try {
				if (fos != null) fos.close();
				if (is != null) is.close();
			} catch (Exception e) {
			}
			if (connection != null) connection.disconnect();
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
	
	/**
	 * Must be called before execute; doInBackground uses the context with no null check.
	 */
	public void setContext(Context context) {
		this.context = context;
	}


}
