/*
 * Lets an agent fill in the vehicle part of a contract: a vehicle picked by number plate or by
 * category, a fuel type, the pickup date and time, the pickup fuel level, kilometers and comments.
 * Each choice is written into the contract held by the application object. Vehicle lists come from
 * database cursors shown in managed dialogs. If the contract says vehicles are not loaded yet,
 * CheckVehicleTask first fetches them in the background, and handleResult then opens the dialog
 * that was asked for. onResume obtains the database helper that the task and the list dialogs use,
 * and onPause saves the field values back and closes the cursors so that onPrepareDialog queries
 * fresh ones the next time.
 */
package fr.lannedor.rent.Activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TimePicker;

import fr.lannedor.rent.DatabaseHelper;
import fr.lannedor.rent.MainApplication;
import fr.lannedor.rent.R;
import fr.lannedor.rent.adapter.VehicleCategoryAdapter;
import fr.lannedor.rent.Log.AppLogger;
import fr.lannedor.rent.http.DialogUtils;
import fr.lannedor.rent.http.HttpHelper;
import fr.lannedor.rent.model.AgentCredentials;
import fr.lannedor.rent.model.Vehicle;
import fr.lannedor.rent.upload.PingTask;

import java.util.Calendar;

public class VehicleTabBOLActivity extends BaseExitActivity {

    /**
     * Ids for dialogs managed through showDialog and onCreateDialog; they must differ from each
     * other and from DIALOG_EXIT, which the default branches pass up to the base class.
     */
    private static final int DIALOG_PROGRESS = 0;
    private static final int DIALOG_DATE = 1;
    private static final int DIALOG_TIME = 2;

    private static final int DIALOG_NUMBERPLATE = 3;
    private static final int DIALOG_CATEGORY = 4;
    private static final int DIALOG_FUEL = 5;

    /**
     * Codes returned by CheckVehicleTask and read by handleResult. The error codes 0 to 3 must not
     * overlap the request codes 4 and 5, because on success doInBackground returns the request
     * code it was given.
     */
    private static final int RESULT_CONNECTION_ERROR = 0;
    private static final int RESULT_SERVER_ERROR = 1;
    private static final int RESULT_INTERNAL_ERROR = 2;
    private static final int RESULT_LOADING_STOPPED = 3;

    private static final int RESULT_SHOW_NUMBERPLATE_DIALOG = 4;
    private static final int RESULT_SHOW_CATEGORY_DIALOG = 5;

    private Button vehicleButton, categoryButton, fuelButton;
    private EditText kilometersField, commentsField;
    private SeekBar pickupSeekBar, returnSeekBar;
    private Cursor vehicleCursor, categoryCursor;

    /**
     * Pickup date and time parts, seeded from the current time in onCreate and replaced by the
     * picker listeners. month is zero-based as Calendar uses it, so it indexes the months array
     * directly.
     */
    private int hour, minute;

    private int year, month, day;

    private Button dateButton, timeButton;

    private MainApplication application;

    private String[] fuelTypes;
    /**
     * Set in onResume and null before then; the list dialogs check it before querying.
     */
    private DatabaseHelper dataSource;

    private static final String TAG = VehicleTabBOLActivity.class.getName();

    private AppLogger logger;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vehicle_bol);

        logger = AppLogger.getInstance();

        // The application object is the shared store for the current contract, vehicle and agent
        // that every handler here reads and writes.
        application = (MainApplication) this.getApplicationContext();

        fuelTypes = getResources().getStringArray(R.array.gazolines);

        categoryButton = (Button) findViewById(R.id.buttonCategory);
        fuelButton = (Button) findViewById(R.id.buttonFuel);
        vehicleButton = (Button) findViewById(R.id.buttonVehicle);
        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);// Calendar.YEAR
        month = calendar.get(Calendar.MONTH);// Calendar.MONTH
        day = calendar.get(Calendar.DAY_OF_MONTH);// Calendar.DAY_OF_MONTH
        hour = calendar.get(Calendar.HOUR_OF_DAY);// Calendar.HOUR_OF_DAY
        minute = calendar.get(Calendar.MINUTE);// Calendar.MINUTE

        returnSeekBar = (SeekBar) findViewById(R.id.returnSeekBar);

        pickupSeekBar = (SeekBar) findViewById(R.id.pickupSeekBar);

        kilometersField = (EditText) findViewById(R.id.mKm);
        commentsField = (EditText) findViewById(R.id.editTextBolComments);

        vehicleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // If vehicles are already loaded, the list opens straight away. Otherwise the task
                // is given the request code, returns it on success, and handleResult then opens
                // the number-plate dialog.
                if (application.getContract().isVehiclesLoaded()) {
                    showDialog(DIALOG_NUMBERPLATE);
                } else {
                    new CheckVehicleTask().execute(RESULT_SHOW_NUMBERPLATE_DIALOG);
                }
            }
        });

        categoryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (application.getContract().isVehiclesLoaded()) {
                    showDialog(DIALOG_CATEGORY);
                } else {
                    // Same path as the vehicle button, but a successful load leads to the category
                    // dialog.
                    new CheckVehicleTask().execute(RESULT_SHOW_CATEGORY_DIALOG);
                }
            }

        });

        fuelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialog(DIALOG_FUEL);
            }

        });

        pickupSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every change of the bar, whether from the user or from a setProgress call in
                // this class, is stored straight into the contract as the pickup fuel level.
                application.getContract().setPickupGaz(progress);
            }
        });

        // VALUES OF VEHICLE UI COMPONENTS
        if (application.getVehicle() != null) {
            // With a vehicle already on the application its values are shown; otherwise the
            // buttons get a single space instead of empty text.
            vehicleButton.setText(application.getVehicle().toString());
            categoryButton.setText(application.getVehicle().getCategory());
            fuelButton.setText(application.getVehicle().getGasoline());
            pickupSeekBar.setProgress(application.getVehicle().getGaz());
        } else {
            categoryButton.setText(" ");
            fuelButton.setText(" ");
            vehicleButton.setText(" ");
        }

        // RETRIEVE DATE TIME FIELDS
        dateButton = (Button) findViewById(R.id.pDate);
        timeButton = (Button) findViewById(R.id.pTime);

        dateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialog(DIALOG_DATE);
            }

        });

        timeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialog(DIALOG_TIME);
            }
        });

        // Also writes the initial pickup time into the contract, so the contract gets a pickup
        // date even if the user never opens the pickers.
        updateDateTimeDisplay();// displays date and time on the pickup buttons
    }

    /**
     * Both picker listeners copy the chosen values into the fields and call updateDateTimeDisplay,
     * which redraws the buttons and recomputes the contract pickup date from all five fields.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {

            year = selectedYear;

            month = selectedMonth;

            day = selectedDay;

            updateDateTimeDisplay();
        }
    };

    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
            hour = selectedHour;
            minute = selectedMinute;

            updateDateTimeDisplay();
        }
    };

    /**
     * Create a VehicleCheck background task
     *
     */
    public class CheckVehicleTask extends AsyncTask<Integer, Void, Integer> {

        /**
         * Runs on a background thread. When online, it downloads vehicles into the database
         * through HttpHelper.saveVehicles and maps the returned code onto a result code. On
         * success it marks vehicles as loaded and returns the caller's request code params[0], for
         * example 4 for the number-plate dialog.
         */
        @Override
        protected Integer doInBackground(Integer... params) {

            AgentCredentials credentials = application.getCurrentAgent();
            boolean online = application.isOnline();

            if (online) {
                // dataSource is set in onResume; in this class the task is only started from
                // button clicks, which come after the activity has resumed.
                int result = HttpHelper.saveVehicles(credentials, dataSource).code;

                switch (result) {
                    case 0:

                        application.getContract().setVehiclesLoaded(true);

                        return params[0];

                    case 1:
                        logger.logError(TAG, AppLogger.LogCategory.Error, AppLogger.ErrorType.NETWORK_ERROR);
                        // Codes 1 to 3 are logged and also start a PingTask against
                        // PingTask.PING_HOST; any other code is only logged.
                        new PingTask().execute(PingTask.PING_HOST);
                        return RESULT_CONNECTION_ERROR;// show connection error

                    case 2:
                        logger.logError(TAG, AppLogger.LogCategory.Error, AppLogger.ErrorType.SERVER_ERROR);
                        new PingTask().execute(PingTask.PING_HOST);
                        return RESULT_SERVER_ERROR; // show server error

                    case 3:
                        logger.logError(TAG, AppLogger.LogCategory.Error, AppLogger.ErrorType.INTERNAL_ERROR);
                        new PingTask().execute(PingTask.PING_HOST);
                        return RESULT_INTERNAL_ERROR; // show internal error

                    default:
                        logger.logError(TAG, AppLogger.LogCategory.Error, AppLogger.ErrorType.INTERNAL_ERROR);
                        return RESULT_INTERNAL_ERROR; // show internal error
                }
            } else {

                // When offline, vehicles are marked as loaded so the list dialogs read what the
                // database already holds, and the request code is returned.
                application.getContract().setVehiclesLoaded(true);

                // Check if cache data present
                if (application.getContract().isVehiclesLoaded()) {

                    return params[0];
                } else
                {
                    logger.logError(TAG, AppLogger.LogCategory.Error, AppLogger.ErrorType.INTERNAL_ERROR);
                    return RESULT_INTERNAL_ERROR; // show internal error
                }
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task skips onPostExecute, so the loading-stopped toast is shown from
            // here instead.
            handleResult(RESULT_LOADING_STOPPED);
        }

        @Override
        protected void onPostExecute(Integer result) {

            logger.logBackgroundPhase(TAG, AppLogger.LogCategory.Background, AppLogger.BackgroundPhase.PostExecute);
            // removeDialog, not dismissDialog, so the progress dialog is built again the next time
            // showDialog asks for it.
            removeDialog(DIALOG_PROGRESS);
            handleResult(result.intValue());
        }

        @Override
        protected void onPreExecute() {
            logger.logBackgroundPhase(TAG, AppLogger.LogCategory.Background, AppLogger.BackgroundPhase.PreExecute);
            showDialog(DIALOG_PROGRESS);
        }
    }

    /**
     * Method in charge to deal with the AsyncTask output
     */
    private void handleResult(int result) {

        // Error codes become toasts. Request codes 4 and 5 open the matching list dialog, which
        // onPrepareDialog fills. Any other value does nothing.
        switch (result) {
            case RESULT_CONNECTION_ERROR:
                DialogUtils.showToast(this, getResources().getString(R.string.connection_error));
                break;

            case RESULT_INTERNAL_ERROR:
                DialogUtils.showToast(this, getResources().getString(R.string.internal_error));
                break;
            case RESULT_SERVER_ERROR:
                DialogUtils.showToast(this, getResources().getString(R.string.server_error));
                break;

            case RESULT_LOADING_STOPPED:
                DialogUtils.showToast(this, getResources().getString(R.string.loading_stopped));
                break;

            case RESULT_SHOW_NUMBERPLATE_DIALOG:
                showDialog(DIALOG_NUMBERPLATE);
                break;

            case RESULT_SHOW_CATEGORY_DIALOG:
                showDialog(DIALOG_CATEGORY);
                break;

        }

    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        switch (id) {
            case DIALOG_DATE: {
                logger.logDialog(TAG, AppLogger.LogCategory.Display, AppLogger.DisplayType.Dialog, "Date_dialog_id",
                        "DatePickerDialog");
                // The pickers start from the current fields. Managed dialogs are created once, so
                // later openings keep the picker's own state instead of reading these fields
                // again.
                return new DatePickerDialog(this, dateSetListener, year, month, day);
            }
            case DIALOG_TIME: {
                logger.logDialog(TAG, AppLogger.LogCategory.Display, AppLogger.DisplayType.Dialog, "Time_dialog_id",
                        "TimePickerDialog");
                // true selects 24-hour mode, which matches the HH:mm text built in
                // updateDateTimeDisplay.
                return new TimePickerDialog(this, timeSetListener, hour, minute, true);
            }
            case DIALOG_PROGRESS: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(this.getText(R.string.loading));
                progress.setIndeterminate(true);
                logger.logDialog(TAG, AppLogger.LogCategory.Display, AppLogger.DisplayType.Dialog,
                        "Dialog_progress_id", "ProgressDialog");
                return progress;
            }

            case DIALOG_NUMBERPLATE: {
                // The number-plate and category dialogs are empty shells here. Their lists and
                // adapters are attached in onPrepareDialog each time they are shown, because the
                // cursors behind them are closed in onPause.
                Dialog dialogVehicleByNumberplate = DialogUtils.createDialog(this, R.layout.list, R.string.choose_vehicle,
                        android.R.drawable.ic_menu_help);
                dialogVehicleByNumberplate.setCancelable(true);
                logger.logDialog(TAG, AppLogger.LogCategory.Display, AppLogger.DisplayType.Dialog,
                        "Vehicle_by_numberplate_dialog_id", "list");
                return dialogVehicleByNumberplate;
            }
            case DIALOG_CATEGORY: {
                Dialog dialogVehicleByCategory = DialogUtils.createDialog(this, R.layout.list, R.string.choose_vehicle,
                        android.R.drawable.ic_menu_help);
                dialogVehicleByCategory.setCancelable(true);
                logger.logDialog(TAG, AppLogger.LogCategory.Display, AppLogger.DisplayType.Dialog,
                        "Vehicle_by_category_dialog_id", "list");
                return dialogVehicleByCategory;
            }
            case DIALOG_FUEL: {
                Dialog dialog = DialogUtils.createDialog(this, R.layout.list, R.string.choose_fuel,
                        android.R.drawable.ic_menu_help);
                dialog.setCancelable(true);

                // The fuel list is fixed, so unlike the vehicle lists it is filled once when the
                // dialog is created, and a list position indexes fuelTypes directly.
                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_item, R.id.textView1,
                        fuelTypes);

                // fetch the listview of the dialog
                ListView vehicleList = (ListView) dialog.findViewById(R.id.listView);
                // set the adapter on the list
                vehicleList.setAdapter(adapter);
                adapter.notifyDataSetChanged();

                // set the list item click listener
                vehicleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {

                        // get designation at the clicked position
                        String fuel = fuelTypes[position];

                        // Choosing a fuel updates only the contract and the button, not the
                        // vehicle object.
                        application.getContract().setVehicleGaz(fuel);

                        fuelButton.setText(fuel);

                        dismissDialog(DIALOG_FUEL);
                    }

                });

                logger.logDialog(TAG, AppLogger.LogCategory.Display, AppLogger.DisplayType.Dialog,
                        "Gasolines_dialog_id", "list");
                return dialog;
            }
        }
        return super.onCreateDialog(id, args);
    }

    /**
     * Method that construct two digits time fields,
     *
     */

    private static String twoDigits(int n) {
        // Pads values below 10 with a leading zero: 7 becomes "07" and 42 stays "42".
        return (n >= 10) ? String.valueOf(n) : "0" + String.valueOf(n);
    }

    private void updateDateTimeDisplay() {

        // For example, day 5 and month 2 give "5 ", then the third entry of the months array, then
        // the year. Hour 9 and minute 5 give "09:05". The months array needs twelve entries
        // because month is zero-based.
        dateButton.setText(new StringBuilder().append(day).append(" ")
                .append(getResources().getStringArray(R.array.months)[month]).append(" ").append(year));
        timeButton.setText(new StringBuilder().append(twoDigits(hour)).append(":").append(twoDigits(minute)));

        Calendar calendar = Calendar.getInstance();
        // Seconds are set to 0, but the Calendar still carries the current milliseconds from
        // getInstance, which the next step removes.
        calendar.set(year, month, day, hour, minute, 0);

        // Get the representation of the date in milliseconds and set it
        // to the date field of the model object
        // Dropping MilliSeconds Value (last 3)
        long startTime = (calendar.getTimeInMillis() / 1000) * 1000;

        // Time in milli seconds on vehicle model
        application.getContract().setPickupDate(startTime);
    }

    /**
     * Fills the buttons and the km field after a list selection. The number plate and kilometers
     * are read from the contract's vehicle, which the click handler sets just before calling this.
     * The fuel bar is reset to 8 for each new vehicle, and the bar's listener also stores that 8
     * in the contract.
     */
    private void showVehicle(Vehicle v) {

        categoryButton.setText(v.getCategory());
        fuelButton.setText(v.getGasoline());
        String numberPlate = application.getContract().getVehicle().toString();
        vehicleButton.setText(numberPlate);

        pickupSeekBar.setProgress(8);

        // Change value of km field
        String kilometers = Integer.toString(application.getContract().getVehicle().getKm());
        kilometersField.setText(kilometers);
        // Puts the text cursor at the end of the km value, so typing adds to it.
        kilometersField.setSelection(kilometers.length());
    }

    /**
     * fill the list of the ListView with values from the cursor = data fetched from database
     *
     */
    private void populateDialogList(final Cursor cursor, CursorAdapter adapter, Dialog dialog,
                                    final int dialogId) {

        // fetch the vehicleList of the dialog
        ListView vehicleList = (ListView) dialog.findViewById(R.id.listView);

        vehicleList.setAdapter(adapter);

        adapter.notifyDataSetChanged();

        // Selecting a row reads it into a Vehicle, stores it as the contract vehicle, updates the
        // form and closes the dialog named by dialogId.
        vehicleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
                // List positions match cursor rows because the adapter wraps this same cursor.
                // readVehicle reads the row the cursor currently points at.
                cursor.moveToPosition(position);
                Vehicle vehicle = DatabaseHelper.readVehicle(cursor);

                application.getContract().setVehicle(vehicle);
                showVehicle(vehicle);
                // dialogId lets the same listener close either the number-plate dialog or the
                // category dialog.
                dismissDialog(dialogId);
            }

        });
    }

    /**
     * Runs before every display of a managed dialog. Cursors are queried lazily and reused while
     * the activity stays in the foreground, and a new adapter is attached each time. If the
     * database helper is not set yet, the list is left as it is.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog, Bundle args) {

        switch (id) {

            case DIALOG_NUMBERPLATE:
                if (dataSource != null) {
                    if (vehicleCursor == null) {
                        // Both queries filter on the category of the application's current
                        // vehicle: available vehicles for the number-plate list, and vehicles by
                        // category for the category list.
                        vehicleCursor = dataSource.queryAvailableVehicles(application.getVehicle().getCategory());
                    }
                    final SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.vehicle_row, vehicleCursor,
                            new String[]{"numberPlate", "descr"}, new int[]{
                            R.id.textView1, R.id.textView2});
                    populateDialogList(vehicleCursor, adapter, dialog, DIALOG_NUMBERPLATE);
                }
                break;

            case DIALOG_CATEGORY:
                if (dataSource != null) {
                    if (categoryCursor == null) {
                        categoryCursor = dataSource.queryVehiclesByCategory(application.getVehicle().getCategory());
                    }
                    // VehicleCategoryAdapter supplies the rows for the category list instead of
                    // the two-column number-plate rows.
                    populateDialogList(categoryCursor, new VehicleCategoryAdapter(this, categoryCursor), dialog, DIALOG_CATEGORY);
                }

                break;

            default:
                // Lets the base class prepare dialogs it owns, such as the exit dialog.
                super.onPrepareDialog(id, dialog, args);
                break;
        }
    }

    @Override
    protected void onPause() {
        // Saves the form into the shared objects so the values outlast this screen, then releases
        // the cursors.
        super.onPause();

        // With no vehicle there is nothing to hold the fuel level and Km readings.
        if (application.getVehicle() != null) {
            // save the position of the pickup seekbar
            application.getVehicle().setGaz(pickupSeekBar.getProgress());

            // save the value of Km readings
            String val = kilometersField.getText().toString();
            // A blank km field leaves the stored km value unchanged.
            if (!val.trim().equals("")) {
                application.getVehicle().setKm(Integer.parseInt(val));
            }
        }

        // save the text of the comments_BOL
        String comments = commentsField.getText().toString().trim();
        // Blank comments leave any earlier contract comment in place.
        if (comments.length() != 0) {
            application.getContract().setComment(comments);
        }

        // close the cursors
        if (dataSource != null) {
            // Cursors are set to null after closing so onPrepareDialog queries them again on the
            // next display.
            if (categoryCursor != null) {
                categoryCursor.close();
                categoryCursor = null;
            }

            if (vehicleCursor != null) {
                vehicleCursor.close();
                vehicleCursor = null;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // logger is normally set in onCreate; this covers the case where it is still null.
        if (logger == null) {
            logger = AppLogger.getInstance();
        }
        logger.logDisplay(TAG, AppLogger.LogCategory.Display, AppLogger.DisplayType.Layout, "vehicle_bol");

        // open database helper
        dataSource = DatabaseHelper.getInstance(this);

        // Restores the fuel bar from the contract, which the bar's listener keeps current, so
        // changes made on this screen carry over.
        pickupSeekBar.setProgress(application.getContract().getPickupGaz());

        // empty field if km is 0, or if there is no vehicle
        if (application.getVehicle() == null || application.getVehicle().getKm() == 0) {
            // A km value of 0 is shown as an empty field rather than "0"; onPause then leaves the
            // stored km unchanged because the field is blank.
            kilometersField.setText("");
        } else {
            String kilometers = Integer.toString(application.getVehicle().getKm());
            kilometersField.setText(kilometers);
            kilometersField.setSelection(kilometers.length());
        }

    }

}
