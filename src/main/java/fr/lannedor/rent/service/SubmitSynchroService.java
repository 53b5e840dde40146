/*
 * Uploads one locally stored record per intent when the device has a connected, available network,
 * then records the outcome in the local database. The number extra VehicleBOL_toSend selects a
 * vehicle BOL upload for the vehicle extra; any other value is treated as a contract number. Both
 * paths build a ContractUploader for an endpoint under the current radical and change local status
 * only when the upload returns true. ACTION_SUBMIT_DONE is broadcast when a path finishes without
 * an exception.
 */
package fr.lannedor.rent.service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import fr.lannedor.rent.DatabaseHelper;
import fr.lannedor.rent.Log.AppLogger;
import fr.lannedor.rent.MainApplication;
import fr.lannedor.rent.http.HttpHelper;
import fr.lannedor.rent.model.RentalContract;
import fr.lannedor.rent.model.Vehicle;
import fr.lannedor.rent.upload.ContractUploader;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutionException;

public class SubmitSynchroService extends IntentService {

    private static final String TAG = SubmitSynchroService.class.getSimpleName();
    private static final String CLASS_NAME = SubmitSynchroService.class.getName();

    /**
     * Broadcast after each vehicle or contract run that completes without throwing, whether or not
     * the upload itself succeeded.
     */
    public static final String ACTION_SUBMIT_DONE = "fr.lannedor.rent.SUBMIT_DONE";
    private static Boolean isRunning = false;
    private MainApplication application;
    /**
     * Static, yet reassigned from DatabaseHelper.getInstance in every onCreate.
     */
    private static DatabaseHelper database;

    /**
     * Overwritten by each handled intent; IntentService runs onHandleIntent on one worker thread,
     * so runs never overlap.
     */
    private String vehicleNumber;
    private String contractNumber;
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private AppLogger errorLogger;

    public SubmitSynchroService() {
        super("SubmitService");
        Log.d(TAG, "LogAL SubmitService Constructor call");
    }

    private static PendingIntent getServicePendingIntent(Context context){
        return PendingIntent.getService(context, 0, createIntent(context), 0);
    }

    /**
     * Carries no number extra, so onHandleIntent reads null and takes the contract branch.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, SubmitSynchroService.class);
    }

    public static Intent createContractIntent(Context context, String contractNumber) {
        Intent i = new Intent(context, SubmitSynchroService.class);
        i.putExtra("number", contractNumber);
        return i;
    }

    /**
     * The vehicle extra is read only when the number extra equals VehicleBOL_toSend; with any
     * other number it is ignored.
     */
    public static Intent createVehicleIntent(Context context, String contractNumber, String vehicleNumber) {
        Intent i = new Intent(context, SubmitSynchroService.class);
        i.putExtra("number", contractNumber);
        i.putExtra("vehicle", vehicleNumber);
        return i;
    }

    private void broadcastSubmitDone() {
        sendBroadcast(new Intent(ACTION_SUBMIT_DONE));
    }

    /**
     * Starts the service through this instance's own context, so the instance must already be
     * attached; the context argument only builds the intent.
     */
    public void startSubmit(Context context) throws InterruptedException, ExecutionException {
        Intent intent = SubmitSynchroService.createIntent(context);
        startService(intent);
    }

    /**
     * Runs before any onHandleIntent, which uses errorLogger and database without checking them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        errorLogger = AppLogger.getInstance();
        database = DatabaseHelper.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        application = (MainApplication) MainApplication.getAppContext();
        contractNumber = intent.getStringExtra("number");
        Log.d(TAG, "LogAL SubmitService onHandleIntent call: " + contractNumber);
        ConnectivityManager manager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network this is null and the intent is dropped silently: no upload, log
        // or broadcast.
        NetworkInfo info = manager.getActiveNetworkInfo();

        if(info != null) {
            // A network that is present but not connected or not available only gets a log line
            // below; the intent is not retried.
            if(info.isConnected() && info.isAvailable()) {
                Log.d(TAG, "LogAL SubmitService onHandleIntent Droid connnected");

                // The constant sits first, so a null number does not throw here and falls to the
                // contract path.
                if("VehicleBOL_toSend".equals(contractNumber)){
                    Vehicle vehicle;
                    boolean returnVal;

                    try {
                        vehicleNumber = intent.getStringExtra("vehicle");
                        // Any exception from here to the broadcast, upload included, ends in the
                        // catch below, which logs a NETWORK_ERROR with the vehicle number and
                        // sends no broadcast.
                        vehicle = database.getVehicleBol(vehicleNumber);
                        Log.d(TAG, "LogAL SubmitService onHandleIntent getVehicleBol " + vehicle.getNumberPlate());


                        Calendar currentTime = Calendar.getInstance();
                        year = currentTime.get(Calendar.YEAR);
                        month = currentTime.get(Calendar.MONTH);
                        day = currentTime.get(Calendar.DAY_OF_MONTH);
                        hour = currentTime.get(Calendar.HOUR_OF_DAY);
                        minute = currentTime.get(Calendar.MINUTE);

                        String actualTime = "" + year + (month + 1) + day + hour + minute;
                        // Formats the current time with ContractUploader's minute pattern; this
                        // string is what sendBolUpload receives.
                        String dateString = ContractUploader.DATE_MINUTE_FORMAT.format(new Date());

                        ContractUploader uploader = new ContractUploader("https://service.example/LEATAB/"
                                + HttpHelper.getRadical() + "/LEAService.svc/rest/uploadBOL");
                        returnVal = uploader.sendBolUpload( this,
                                vehicle, application.getLocale(), dateString,
                                application.getPhotosDir(), application.getCurrentAgent(),
                                application );

                        if(returnVal){
                            // Status 0 is written only after a true return; on false the record
                            // keeps its current status.
                            database.updateVehicleBolStatus(vehicleNumber, 0);
                            Log.d(TAG, "LogAL SubmitService onHandleIntent uploaded " + vehicleNumber);
                        }
                        // Sent after a false return too, so receivers learn that a run ended, not
                        // that it succeeded.
                        broadcastSubmitDone();

                    }catch(Exception e){
                        e.printStackTrace();
                        Log.d(TAG, "LogAL SubmitService error " + vehicleNumber);
                        errorLogger.logErrorWithNumber(CLASS_NAME, AppLogger.LogCategory.Error, AppLogger.ErrorType.NETWORK_ERROR, vehicleNumber);
                    }
                }else{
                    RentalContract contract;
                    Boolean isReturned, returnVal;

                    try {
                        contract = database.getContract(application, application.getCurrentAgent(), contractNumber);
                        Log.d(TAG, "LogAL SubmitService onHandleIntent getContract " + contract.getNumber());


                        // State 1 routes to the update endpoint with the application's early flag;
                        // any other state goes to upload with the early flag forced to false.
                        isReturned = contract.getState() == 1;

                        // Only contracts whose edited flag is 1 are sent; any other value skips
                        // the network and only adjusts the local status.
                        if (contract.getHasBeenEdited() == 1){
                            if(isReturned){
                                ContractUploader uploader = new ContractUploader("https://service.example/LEATAB/"
                                        + HttpHelper.getRadical() + "/LEAService.svc/rest/update");
                                returnVal = uploader.sendSubmitSynchro( this,
                                        contract, application.getLocale(), isReturned,
                                        application.isEarly(), application.getPhotosDir(),
                                        application );
                            }
                            else {
                                ContractUploader uploader = new ContractUploader("https://service.example/LEATAB/"
                                        + HttpHelper.getRadical() + "/LEAService.svc/rest/upload");
                                returnVal = uploader.sendSubmitSynchro( this,
                                        contract, application.getLocale(), isReturned,
                                        false, application.getPhotosDir(),
                                        application );
                            }

                            // On a false return no local state changes, though the broadcast below
                            // still fires.
                            if(returnVal){
                                if (isReturned == true) {
                                    // An early return resets state and status to 0;
                                    // a normal return sets the state to 2 and the status to 4.
                                    Log.d(TAG, "LogAL SubmitService onHandleIntent isReturn set uploaded " + contractNumber);
                                    if(application.isEarly() == true)
                                        database.updateContractStateAndStatus(contractNumber, 0, 0);
                                    else
                                        database.updateContractStateAndStatus(contractNumber, 2, 4);
                                } else {
                                    // A sent contract moves to state 1 with status 0; if it is
                                    // edited again, the next run sends it to the update endpoint
                                    // through the state check above.
                                    Log.d(TAG, "LogAL SubmitService onHandleIntent isPickedup set new " + contractNumber);
                                    database.updateContractStateAndStatus(contractNumber, 1, 0);
                                }
                                Log.d(TAG, "LogAL SubmitService onHandleIntent uploaded " + contractNumber);

                            }
                        }else{
                            // Unsent contracts get status 0 unless they are in state 2, where only
                            // status 3 is reset: state 0 with status 3 becomes 0, while state 2
                            // with status 4 is left alone.
                            if(contract.getState() != 2) {
                                database.updateContractStatus(contractNumber, 0);
                            }else if (contract.getStatus() == 3){
                                database.updateContractStatus(contractNumber, 0);
                            }
                        }
                        broadcastSubmitDone();
                    }catch(Exception e){
                        e.printStackTrace();
                        Log.d(TAG, "LogAL SubmitService error " + contractNumber);
                        // Any failure of lookup or upload is recorded as NETWORK_ERROR under the
                        // contract number, with no broadcast.
                        errorLogger.logErrorWithNumber(CLASS_NAME, AppLogger.LogCategory.Error, AppLogger.ErrorType.NETWORK_ERROR, contractNumber);
                    }
                }
            }else {
                Log.i(TAG, "Network Connected: " + info.isConnected());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
