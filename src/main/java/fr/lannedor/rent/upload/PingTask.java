/*
 * Runs the device's ping binary for two echo requests to a host, then reads the round-trip time
 * from each reply line and sends it to the app logger under the Ping category. doInBackground
 * waits for the process to exit before reading its output, and returns true only when that exit
 * code is 0. onPreExecute must run first, as it sets the logger that the parser and onPostExecute
 * use.
 */
package fr.lannedor.rent.upload;

import android.os.AsyncTask;
import android.util.Log;

import fr.lannedor.rent.Log.AppLogger;
import fr.lannedor.rent.Log.AppLogger.BackgroundPhase;
import fr.lannedor.rent.Log.AppLogger.LogCategory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 
 *Permet de vérifier si la connexion renvoi bien des paquets !
 *
 */
public class PingTask extends AsyncTask<String, Void, Boolean> {
	/**
	 * Host used by ping(); execute can be given another host as its first parameter.
	 */
	public static final String PING_HOST = "8.8.4.4";
	private static final String PING_COUNT = "2";
	private static final String PING_COMMAND = "/system/bin/ping -c";
	private static final String TAG = PingTask.class.getName();
	private static final String SIMPLE_TAG = PingTask.class.getSimpleName();
	
	//Variables loggings
	private String host;
	private AppLogger logger; 
	
	/**
	 * Extract the ping times from the results string
	 */
	private void parsePingOutput(String pingResult){
		//Example of line to parse
		//   64 bytes from <host>: icmp_req=1 ttl=61 time=433 ms
		String[] lines = pingResult.split("\n");
		for(int i=0;i<lines.length;i++){
			if(lines[i].contains("time=")){
				//Trouvé !
				String pingTime = lines[i].substring(lines[i].indexOf("time=")+5);
				Log.d(SIMPLE_TAG, pingTime);
				// Drops the trailing unit: for a line ending "time=433 ms", the text after "time="
				// is "433 ms", and removing its last three characters leaves "433", parsed as
				// 433.0.
				pingTime = pingTime.substring(0,pingTime.length()-3);
				float pingValue = Float.parseFloat(pingTime);				
				Log.i(SIMPLE_TAG, "Ping value: "+pingValue+ " ms");
				//Logging du résultat
				logger.logServerValue(TAG, LogCategory.Ping, host, Float.toString(pingValue) );
			}
		}
		
	}
	
	protected Boolean doInBackground(String... params) {
		host = params[0];
		Runtime runtime = Runtime.getRuntime();
		Process process = null;
		try {
			process = runtime.exec(PING_COMMAND + " " + PING_COUNT + " " + host);
			// The exit code is taken first; the output is read afterwards from the finished
			// process.
			int exitValue = process.waitFor();
			BufferedReader lecteur = new BufferedReader(new InputStreamReader(process.getInputStream()));
			int read=0;
			char[] buffer=new char[4096];
            StringBuffer output=new StringBuffer();
            while((read=lecteur.read(buffer))>0)
            {
                output.append(buffer,0,read);
            }
            lecteur.close();
            parsePingOutput(output.toString());
			Log.i(SIMPLE_TAG, "ping : " +output.toString() );
			// Output is parsed and logged even when the exit code is non-zero, so replies received
			// before a failure are still recorded.
			return exitValue == 0;
		} catch (InterruptedException ex) {
			ex.printStackTrace();
			Log.d(SIMPLE_TAG, ex.getLocalizedMessage());
		} catch (IOException ex) {
			ex.printStackTrace();
			Log.d(SIMPLE_TAG, ex.getLocalizedMessage());
		} finally {
			// Closes the process's streams, the reader's one included.
			if (process != null) process.destroy();
		}
		// Reached only after an interrupt or an I/O failure.
		return false;
	}

	protected void onPostExecute(Boolean result) {
		Log.w(SIMPLE_TAG,result +"");
		logger.logBackgroundPhase(TAG, LogCategory.Background, BackgroundPhase.PostExecute);
	}
   
	public void ping() {
		execute(PING_HOST);
	}
	
	protected void onPreExecute() {
	     super.onPreExecute();
	     logger = AppLogger.getInstance();
	     logger.logBackgroundPhase(TAG, LogCategory.Background, BackgroundPhase.PreExecute);	     
	  }
	
}
