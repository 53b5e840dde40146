/*
 * Runs off the main thread. It reads the log file prefix from a logback context property and zips
 * each file in the log directory whose name starts with that prefix into the cache directory. It
 * then posts the zip as a multipart form field named Filedata and reports the result on the main
 * thread as a toast. The upload counts as sent only when the response code equals the 200
 * constant. An IOException gives false, and the zip is deleted whatever the outcome.
 */
package fr.lannedor.rent.upload;

import android.content.Context;
import android.os.AsyncTask;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import ch.qos.logback.classic.LoggerContext;

import fr.lannedor.rent.AppConfig;
import fr.lannedor.rent.ErrorCodes;
import fr.lannedor.rent.R;
import fr.lannedor.rent.http.DialogUtils;
import fr.lannedor.rent.util.LogPathHelper;

import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * "Send logs" from the settings: zips the log files and posts the zip to the log server.
 */
public class ContractZipUploader extends AsyncTask<Void, Void, Boolean> {

    private final Context context;

    public ContractZipUploader(Context context) {
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The cast requires logback to be the SLF4J backend. The FILE_NAME property gives both the
        // zip's base name and the prefix used to pick the logs.
        String fileName = ((LoggerContext) LoggerFactory.getILoggerFactory()).getProperty("FILE_NAME");
        File zip = new File(context.getCacheDir(), fileName + ".zip");
        try {
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
            for (File log : new File(LogPathHelper.getLogDirectory(context)).listFiles()) {
                // Matching by prefix lets several log files sharing that name go into one zip, one
                // entry each under its own name.
                if (log.getName().startsWith(fileName)) {
                    out.putNextEntry(new ZipEntry(log.getName()));
                    InputStream in = new FileInputStream(log);
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                    in.close();
                    out.closeEntry();
                }
            }
            // Closing writes the end of the zip archive, so this has to happen before the file is
            // read as the request body.
            out.close();
            RequestBody body = new MultipartBuilder().type(MultipartBuilder.FORM)
                    .addFormDataPart("Filedata", zip.getName(), RequestBody.create(MediaType.parse("application/zip"), zip))
                    .build();
            Request request = new Request.Builder().url(AppConfig.serverRoot + AppConfig.uploadZipPath).post(body).build();
            // execute blocks until the response arrives, which is why the upload runs in
            // doInBackground.
            return new OkHttpClient().newCall(request).execute().code() == ErrorCodes.HTTP_STATUS_200;
        } catch (IOException e) {
            return false;
        } finally {
            // Runs after the return value is computed, so the zip is removed after both success
            // and failure.
            zip.delete();
        }
    }

    @Override
    protected void onPostExecute(Boolean sent) {
        // Runs on the main thread with the boolean from doInBackground, choosing between the
        // transfer_completed and transfer_error strings.
        DialogUtils.showToast(context, context.getString(sent ? R.string.transfer_completed : R.string.transfer_error));
    }
}
