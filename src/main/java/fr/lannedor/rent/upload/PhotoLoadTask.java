/*
 * Fetches a vehicle's departure photo list from the server, stores it on the current contract's
 * vehicle and downloads each photo file not already in the photos folder, then refreshes the list
 * adapter on the UI thread. onPreExecute must run first: it sets the shared application reference
 * and shows the blocking progress dialog that onPostExecute dismisses. doInBackground reports true
 * only when the list call and every needed download succeed. On false the adapter still shows
 * whatever list the vehicle holds, and the user gets a toast, a message in the empty-list view and
 * an alert dialog.
 */
package fr.lannedor.rent.upload;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import fr.lannedor.rent.Activities.MainActivity;
import fr.lannedor.rent.Log.AppLogger;
import fr.lannedor.rent.Log.AppLogger.BackgroundPhase;
import fr.lannedor.rent.Log.AppLogger.LogCategory;
import fr.lannedor.rent.MainApplication;
import fr.lannedor.rent.PriorityComparator;
import fr.lannedor.rent.R;
import fr.lannedor.rent.adapter.ReturnPhotoAdapter;
import fr.lannedor.rent.http.DialogUtils;
import fr.lannedor.rent.http.HttpHelper;
import fr.lannedor.rent.http.HttpHelper.Result;
import fr.lannedor.rent.model.AgentCredentials;
import fr.lannedor.rent.model.Damage;
import fr.lannedor.rent.model.Vehicle;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class PhotoLoadTask extends AsyncTask<String, Void, Boolean> {
    private static final String TAG = PhotoLoadTask.class.getName();

    private ProgressDialog progressDialog;
    private Context context;
    private ReturnPhotoAdapter adapter;
    /**
     * Static, so every instance shares it; each run assigns it in onPreExecute before
     * doInBackground reads it.
     */
    private static MainApplication app;
    private TextView noPhotosView;
    private AppLogger logger;

    public PhotoLoadTask(Context context, ReturnPhotoAdapter adapter, TextView tvNoPhotos) {
        this.context = context;
        this.adapter = adapter;
        noPhotosView = tvNoPhotos;
    }

    protected Boolean doInBackground(String... params) {
        try {
            Vehicle vehicle = app.getContract().getVehicle();
            AgentCredentials agentCreds = app.getCurrentAgent();
            // params[0] and params[1] are passed through as the request's two values; with fewer
            // than two elements this throws and the catch below yields false.
            Result res = HttpHelper.getDepartVehiclePhotos(agentCreds, params[0], params[1], "VP");
            //Vérifier le code de retour
            if (res.code == 0) {
                // Set before any download, so the tab counts as loaded even if a later download
                // fails.
                app.getContract().setPhotosTabLoaded(true);
                // Retour du serveur en succès
                ArrayList<Damage> photos = (ArrayList<Damage>) res.content;
                if (photos != null){
                    String photoDir = app.getPhotosDir();

                    //Tri des photos par priorité
                    Collections.sort(photos, PriorityComparator.getInstance());
                    // The vehicle holds the sorted list from here on, so an early return below
                    // still leaves this list for onPostExecute to display.
                    vehicle.setPhotos(photos);

                    // Parcours des images
                    if (vehicle.getPhotos() != null) {
                        for (Damage photo : vehicle.getPhotos()) {
                            // Set on each photo as the loop reaches it; photos after a failed
                            // download are not marked.
                            photo.actionType=1;
                            // Vérifier si l'image est déjà présente....
                            if (!new File(photoDir, photo.getDisplayName()).exists()) {
                                // Non présence du fichier, téléchargement...
                                res = HttpHelper.downloadImage(agentCreds, photo, photoDir);
                                if (res.code != 0) {
                                    // A failed download may leave a partial file; removing it
                                    // means the existence check above fetches it again on the next
                                    // run instead of treating it as present.
                                    boolean deleted = new File(photoDir, photo.getDisplayName()).delete(); // delete half-downloaded file
                                    MainActivity.setPhotoMalformed(true);
                                    Log.e("Img deleted ?",""+deleted);
                                    return false;
                                }
                            }
                        }
                    }
                } else
                    vehicle.setPhotos(new ArrayList<Damage>());
            }
            else
                return false;

            // Reached on code 0 both when the server sent no list (the vehicle then gets an empty
            // one) and when every missing file was downloaded.
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    protected void onPostExecute(Boolean result) {
        logger.logBackgroundPhase(TAG, LogCategory.Background, BackgroundPhase.PostExecute);
        progressDialog.dismiss();

        Vehicle vehicle = app.getContract().getVehicle();
        // Refreshed before the result is checked, so a failed run still shows the photos stored in
        // doInBackground.
        adapter.setPhotos(vehicle.getPhotos());
        adapter.notifyDataSetChanged();

        if (!result) {
            MainActivity.setPhotoMalformed(true);
            //Error downloading photos
            Toast toast = Toast.makeText(context,
                    context.getResources().getString(R.string.download_photos_error), Toast.LENGTH_LONG);
            toast.show();
            noPhotosView.setText(R.string.photo_not_loaded);

            //Display dialog
            final Dialog dialog = DialogUtils.createDialogWithMessage(context, R.layout.simpledialog, R.string.photo_loading_title, R.string.photo_not_loaded, android.R.drawable.ic_dialog_alert);
            // The OK button only dismisses this alert; no new load is started from here.
            dialog.show();
            Button okBtn = (Button) dialog.findViewById(R.id.ok_button);
            okBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    dialog.dismiss();

                }
            });
        }
    }

    protected void onPreExecute() {
        //Init Log
        logger = AppLogger.getInstance();
        logger.logBackgroundPhase(TAG, LogCategory.Background, BackgroundPhase.PreExecute);
        //Init Application
        app = ((MainApplication) context.getApplicationContext());
        //Init Dialog
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getText(R.string.loading));
        progressDialog.setIndeterminate(true);
        // Not cancelable, so the user waits until onPostExecute dismisses it whatever the result.
        progressDialog.setCancelable(false);
        progressDialog.show();

    }
}
