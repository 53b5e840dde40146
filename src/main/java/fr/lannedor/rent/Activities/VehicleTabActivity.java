/*
 * Lets an agent fill in the vehicle part of the rental contract held by the application object, in
 * one of two modes picked by app.isReturning(). At pickup the agent chooses vehicle, category,
 * fuel, mileage, fuel gauge and date; at return the pickup values are read-only and only the
 * return mileage, gauge, date and time can be edited. Every widget writes straight into
 * app.getContract(), and onPause and onResume copy field values to and from the contract so they
 * survive leaving the tab. Vehicle lists are read from the local database; when they are not
 * loaded yet, LoadVehiclesTask downloads them and passes the requested dialog code to showError,
 * which then opens the list dialog.
 */
package fr.lannedor.rent.Activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.TimePicker;

import fr.lannedor.rent.DatabaseHelper;
import fr.lannedor.rent.ErrorCodes;
import fr.lannedor.rent.Log.AppLogger;
import fr.lannedor.rent.Log.AppLogger.BackgroundPhase;
import fr.lannedor.rent.Log.AppLogger.DisplayType;
import fr.lannedor.rent.Log.AppLogger.ErrorType;
import fr.lannedor.rent.Log.AppLogger.EventType;
import fr.lannedor.rent.Log.AppLogger.LogCategory;
import fr.lannedor.rent.MainApplication;
import fr.lannedor.rent.R;
import fr.lannedor.rent.adapter.VehicleCategoryAdapter;
import fr.lannedor.rent.http.DialogUtils;
import fr.lannedor.rent.http.HttpHelper;
import fr.lannedor.rent.model.AgentCredentials;
import fr.lannedor.rent.model.RentalContract;
import fr.lannedor.rent.model.Vehicle;
import fr.lannedor.rent.upload.PingTask;

import java.util.Calendar;

public class VehicleTabActivity extends BaseExitActivity  {

    private static final String SIMPLE_NAME = VehicleTabActivity.class.getSimpleName();
    private static final String CLASS_NAME = VehicleTabActivity.class.getName();

    private Button dateButton;
    private Button timeButton;
    private Button categoryButton;
    private Button fuelButton;
    private Button vehicleButton;

    private SeekBar returnSeekBar;
    private SeekBar pickupSeekBar;
    private EditText mileageEdit;
    private EditText returnKmEdit;
    /**
     * Return km typed before the last pause; 0 means nothing was saved, and onResume then falls
     * back to the contract values.
     */
    private int savedReturnKm = 0;
    /**
     * Watcher of the return km field, added on the first resume only.
     */
    private TextWatcher returnKmWatcher;
    /**
     * Date and time picked for the editable side (pickup or return), in Calendar's convention:
     * month is 0-based and hour runs 0–23. They start at the current time in onCreate and are
     * updated by the two picker listeners.
     */
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;

    // Error codes
    private static final int ERR_CONNECTION_CODE = 0;
    /**
     * Codes 0–3 produce a toast in showError; they are separate from the dialog ids below,
     * although the numbers overlap.
     */
    private static final int ERR_SERVER_CODE = 1;
    private static final int ERR_INTERNAL_CODE = 2;
    private static final int ERR_LOADING_STOPPED_CODE = 3;

    // Results that open a dialog
    private static final int ERR_VEHICLE_DIALOG = 4;
    private static final int ERR_CATEGORY_DIALOG = 5;
    private static final int ERR_KM_DIALOG = 6;

    // Dialogs
    private static final int LOADING_DIALOG_ID = 0;
    private static final int DATE_DIALOG_ID = 1;
    private static final int TIME_DIALOG_ID = 2;

    private static final int VEHICLE_DIALOG_ID = 3;
    private static final int CATEGORY_DIALOG_ID = 4;
    private static final int FUEL_DIALOG_ID = 5;
    private static final int KM_ERROR_DIALOG_ID = 6;

    /**
     * 86,400,000 ms, which still fits in int arithmetic before it is widened to long.
     */
    private static final long ONE_DAY_MILLIS = 24 * 3600 * 1000;

    /**
     * Highest average number of km per rental day that a return mileage may show and still count
     * as plausible.
     */
    private static final int KM_DEVIATION_LIMIT = 3000;

    private MainApplication app;
	private DatabaseHelper database;
    /**
     * Cursors behind the vehicle and category list dialogs; onPause closes them and sets them to
     * null, so onPrepareDialog queries again on the next showing.
     */
    private Cursor vehicleCursor;
    private Cursor categoryCursor;
    private String[] fuelTypes;
    // Log
    private AppLogger logger;

    /**
     * Stores the picked date and writes it into the contract at once through
     * updateDateTimeDisplay.
     */
    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            VehicleTabActivity.this.year = year;
            VehicleTabActivity.this.month = monthOfYear;
            VehicleTabActivity.this.day = dayOfMonth;
            updateDateTimeDisplay();
        }
    };

    /**
     * Stores the picked time (24-hour) and writes the combined date and time into the contract the
     * same way.
     */
    private TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
            VehicleTabActivity.this.hour = hourOfDay;
            VehicleTabActivity.this.minute = minuteOfHour;
            updateDateTimeDisplay();
        }
    };

    /**
     * Turns a result code into user feedback. Codes above 19 are read through ErrorCodes, codes
     * 0–6 are handled by the switch, and 7–19 have no case, so nothing is shown for them. Because
     * LoadVehiclesTask returns the caller's dialog code on success, a successful load also ends up
     * here and opens the list.
     */
    private void showError(final int err) {
        if (err > 19) {
            DialogUtils.showToast(this, ErrorCodes.getErrorMessage(err));
        } else {
            switch (err) {
                case ERR_CONNECTION_CODE:
                    DialogUtils.showToast(this, getResources().getString(R.string.connection_error));
                    break;
                case ERR_SERVER_CODE:
                    DialogUtils.showToast(this, getResources().getString(R.string.server_error));
                    break;
                case ERR_INTERNAL_CODE:
                    DialogUtils.showToast(this, getResources().getString(R.string.internal_error));
                    break;
                case ERR_LOADING_STOPPED_CODE:
                    DialogUtils.showToast(this, getResources().getString(R.string.loading_stopped));
                    break;
                case ERR_VEHICLE_DIALOG:
                    showDialog(VEHICLE_DIALOG_ID);
                    break;
                case ERR_CATEGORY_DIALOG:
                    showDialog(CATEGORY_DIALOG_ID);
                    break;
                case ERR_KM_DIALOG:
                    showDialog(KM_ERROR_DIALOG_ID);
                    break;
            }
        }
    }

    /**
     * Binds a cursor-backed adapter to the list in a list dialog and sets up the selection handler
     * that both vehicle dialogs share. The cursor passed in must still be open when the user taps
     * a row, since the handler moves it to the tapped position and reads the vehicle from it.
     */
    private void setupListDialog(final Cursor cursor, CursorAdapter cursorAdapter, Dialog dialog,
                                 final int dialogID) {
        ListView lv = (ListView) dialog.findViewById(R.id.listView);
        lv.setAdapter(cursorAdapter);
        cursorAdapter.notifyDataSetChanged();

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position matches the cursor row, because the adapter is backed by this
                // same cursor.
                cursor.moveToPosition(position);
                Vehicle v = DatabaseHelper.readVehicle(cursor);
                // The chosen vehicle's km is stored as the remote pickup km; the pickup and return
                // mileage checks later compare against this value.
                app.getContract().setVehicle(v);
                app.getContract().setRemotePickupKm(v.getKm());
                showVehicle(v);
                dismissDialog(dialogID);
            }
        });

    }

    /**
     * Left-pads to two digits for time display: 7 gives "07", 12 stays "12".
     */
    private static String pad(int number) {
        return number >= 10 ? String.valueOf(number) : "0" + String.valueOf(number);
    }

    /**
     * Shows year, month, day, hour and minute on the date and time buttons and saves the same
     * moment into the contract as epoch milliseconds. The month name comes from the months array
     * using the 0-based Calendar month as the index.
     */
    private void updateDateTimeDisplay() {
        dateButton.setText(new StringBuilder().append(day).append(" ").append(getResources().getStringArray(R.array.months)[month]).append(" ")
		.append(year));
	timeButton.setText(new StringBuilder().append(pad(hour)).append(":")
		.append(pad(minute)));

        // Calendar.getInstance() starts at the current instant; set() overwrites everything down
        // to the seconds, but the current milliseconds stay.
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day, hour, minute, 0);
        long time = cal.getTimeInMillis();
        // Drop the milliseconds
        time = (time/1000)*1000;

        if (app.isReturning()) {
            app.getContract().setReturnDate(time);
            // A new return date clears the return-km dialog dismissal flag, so the km warning can
            // come up again for the new date.
            app.getContract().setDialogReturnKMDismiss(false);
        } else {
            app.getContract().setPickupDate(time);
        }
    }

    /**
     * Shows category and fuel from v, but the vehicle label, gauge and km come from the contract's
     * vehicle. Callers set v as the contract vehicle first, so both sources hold the same vehicle.
     */
    private void showVehicle(Vehicle v) {
        categoryButton.setText(v.getCategory());
        fuelButton.setText(v.getGasoline());
        vehicleButton.setText(app.getContract().getVehicle().toString());
        pickupSeekBar.setProgress(app.getContract().getVehicle().getGaz());
        String km = Integer.toString(app.getContract().getVehicle().getKm());
        mileageEdit.setText(km);
        // Puts the cursor after the last digit so the agent can edit from the end.
        mileageEdit.setSelection(km.length());
    }

    /**
     * Writes the contract's key values to the app log. The return branch also records pickup data
     * and the comment, and expects a return agent; the pickup branch expects a pickup agent. Both
     * branches read the contract's vehicle, so it must not be null here.
     */
    private void logContract(boolean isReturning, RentalContract c) {
        logger.logKeyValue(CLASS_NAME, "ContractNumber", app.getContract().getNumber());
        logger.logKeyValue(CLASS_NAME, "VehicleNumberPlate", app.getContract().getVehicle().getNumberPlate());
        if (isReturning) {
            logger.logKeyValue(CLASS_NAME, "PickupDate", Long.toString(c.getPickupDate()));
            logger.logKeyValue(CLASS_NAME, "PickupKm", Integer.toString(c.getPickupKm()));
            logger.logKeyValue(CLASS_NAME, "PickupGas", Integer.toString(c.getPickupGaz()));
            logger.logKeyValue(CLASS_NAME, "PickupComment", c.getComment());
            logger.logKeyValue(CLASS_NAME, "ReturnAgent", c.getReturnAgent().username);
            logger.logKeyValue(CLASS_NAME, "ReturnDate", Long.toString(c.getReturnDate()));
        } else {
            logger.logKeyValue(CLASS_NAME, "PickupAgent", c.getPickupAgent().username);
            logger.logKeyValue(CLASS_NAME, "PickupDate", Long.toString(c.getPickupDate()));
            logger.logKeyValue(CLASS_NAME, "PickupKm", Integer.toString(c.getPickupKm()));
            logger.logKeyValue(CLASS_NAME, "PickupGas", Integer.toString(c.getPickupGaz()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.vehicle);

        logger = AppLogger.getInstance();

        app = (MainApplication) getApplicationContext();
        // Opening this tab marks the contract as edited.
        app.getContract().setHasBeenEdited(1);

        fuelTypes = getResources().getStringArray(R.array.gazolines);

        categoryButton = (Button) findViewById(R.id.buttonCategory);
        fuelButton = (Button) findViewById(R.id.buttonFuel);
        vehicleButton = (Button) findViewById(R.id.buttonVehicle);

        // Get the current date
        final Calendar c = Calendar.getInstance();
        // Defaults for the pickers are the current date and time; updateDateTimeDisplay at the end
        // of onCreate writes them into the contract as the pickup or return date.
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);

        TextView tv = (TextView) findViewById(R.id.mAllowance);
        tv.setText(Integer.toString(app.getContract().getAllowance()));

        returnSeekBar = (SeekBar) findViewById(R.id.returnSeekBar);
        pickupSeekBar = (SeekBar) findViewById(R.id.pickupSeekBar);
        mileageEdit = (EditText) findViewById(R.id.mKm);
        returnKmEdit = (EditText) findViewById(R.id.rKm);

        // Return mode: the pickup side is shown read-only, and only the return km, return gauge
        // and return date and time take input.
        if (app.isReturning()) {

            // Checks the return km when the field loses focus; a blank field leaves the contract
            // unchanged.
            returnKmEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        String newReturnKm = returnKmEdit.getText().toString();
                        if (!newReturnKm.trim().equals("")) {
                            // Average km per day over the rental, compared to the limit
                            float rentalDays = (app.getContract().getReturnDate() - app.getContract().getPickupDate()) / ONE_DAY_MILLIS + 1;
                            // Example: remote pickup km 10000, return km 16000 over 3 days gives
                            // 2000 km/day, under the 3000 limit, so the km is marked ok; 20000
                            // would give 3333 and be marked not ok. Either way the typed km is
                            // stored.
                            long avgKmPerDay = (long)((Integer.parseInt(newReturnKm.trim()) - app.getContract().getRemotePickupKm()) / rentalDays) ;
                            if (avgKmPerDay > KM_DEVIATION_LIMIT) {
                                app.getContract().setReturnKmOk(false);
                            } else {
                                app.getContract().setReturnKmOk(true);
                            }
                            app.getContract().setReturnKm(Integer.parseInt(newReturnKm));
                        }
                    }
                }

            });

            returnKmEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logger.logWidgetEvent(CLASS_NAME, LogCategory.GUI, EventType.Click, "rKm");
                }
            });

            returnSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Each gauge move is stored in the contract at once, whether it came from the
                    // user or from code.
                    app.getContract().setReturnGaz(progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    logger.logWidgetEventComment(CLASS_NAME, LogCategory.GUI, EventType.TouchTracking, "returnSeekBar", "startTrackingTouch");
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    logger.logWidgetEventComment(CLASS_NAME, LogCategory.GUI, EventType.TouchTracking, "returnSeekBar", "stopTrackingTouch");
                }
            });
            // Seekbar
            pickupSeekBar.setProgress(app.getContract().getPickupGaz());
            pickupSeekBar.setEnabled(false);
            // In return mode mileageEdit holds the pickup km; onPause compares the return km
            // against this text.
            mileageEdit.setText(Integer.toString(app.getContract().getPickupKm()));
            mileageEdit.setEnabled(false);
            mileageEdit.setClickable(false);
            mileageEdit.setFocusable(false);
            // Convert pickup date from Long to Calendar
            c.setTimeInMillis(app.getContract().getPickupDate());
            Button mPickupDate = (Button) findViewById(R.id.pDate);
            mPickupDate.setText(new StringBuilder().append(c.get(Calendar.DAY_OF_MONTH))
                    .append(" ").append(getResources()
                    .getStringArray(R.array.months)[c.get(Calendar.MONTH)])
                    .append(" ").append(c.get(Calendar.YEAR)));
            mPickupDate.setEnabled(false);
            Button mPickupTime = (Button) findViewById(R.id.pTime);
            mPickupTime.setText(new StringBuilder()
                    .append(pad(c.get(Calendar.HOUR_OF_DAY))).append(":")
                    .append(pad(c.get(Calendar.MINUTE))));
            mPickupTime.setEnabled(false);

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Get and set layout components
            Button mReturnCategoryDisplayButton = (Button) inflater.inflate(R.layout.vehicle_button, null);
            mReturnCategoryDisplayButton.setText(app.getContract().getVehicle().getCategory());
            LinearLayout returnCategoryLayout = (LinearLayout) findViewById(R.id.LA1);
            returnCategoryLayout.removeView(categoryButton);
            returnCategoryLayout.addView(mReturnCategoryDisplayButton);

            Button mReturnGasDisplayButton = (Button) inflater.inflate(R.layout.vehicle_button, null);
            mReturnGasDisplayButton.setText(app.getContract().getVehicle().getGasoline());
            LinearLayout returnGasLayout = (LinearLayout) findViewById(R.id.LA2);
            returnGasLayout.removeView(fuelButton);
            returnGasLayout.addView(mReturnGasDisplayButton);

            Button mReturnVehicleDisplayButton = (Button) inflater.inflate(R.layout.vehicle_button, null);
            mReturnVehicleDisplayButton.setText(app.getContract().getVehicle().toString());
            LinearLayout returnVehicleLayout = (LinearLayout) findViewById(R.id.LA3);
            returnVehicleLayout.removeView(vehicleButton);
            returnVehicleLayout.addView(mReturnVehicleDisplayButton);

            // Add listeners to Date/Time Buttons
            dateButton = (Button) findViewById(R.id.rDate);
            timeButton = (Button) findViewById(R.id.rTime);

            LinearLayout mReturnLayout = (LinearLayout) findViewById(R.id.layoutDeparture);
            mReturnLayout.setBackgroundResource(R.drawable.shape_transparent);
        } else {
            // Add listener to Km edit text
            mileageEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logger.logWidgetEvent(CLASS_NAME, LogCategory.GUI, EventType.Click, "mKm");
                }
            });

            // Add listener to vehicle button
            vehicleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logger.logWidgetEvent(CLASS_NAME, LogCategory.GUI, EventType.Click, "buttonVehicle");
                    // The first tap loads the vehicle list through the task, which opens the
                    // vehicle dialog once the load succeeds; later taps open it right away.
                    if (app.getContract().isVehiclesLoaded())
                        showDialog(VEHICLE_DIALOG_ID);
                    else
                        new LoadVehiclesTask().execute(ERR_VEHICLE_DIALOG);

                }
            });

            // Add listener to category button
            categoryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logger.logWidgetEvent(CLASS_NAME, LogCategory.GUI, EventType.Click, "buttonCategory");
                    if (app.getContract().isVehiclesLoaded())
                        showDialog(CATEGORY_DIALOG_ID);
                    else
                        new LoadVehiclesTask().execute(ERR_CATEGORY_DIALOG);
                }
            });

            // Add listener to fuel button
            fuelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logger.logWidgetEvent(CLASS_NAME, LogCategory.GUI, EventType.Click, "buttonFuel");
                    showDialog(FUEL_DIALOG_ID);
                }
            });

            // Add listeners to gasoline seek bar
            pickupSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Keeps the contract's pickup gauge in step with the bar, including the
                    // setProgress calls made in code.
                    app.getContract().setPickupGaz(progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    logger.logWidgetEventComment(CLASS_NAME, LogCategory.GUI, EventType.TouchTracking, "pickupSeekBar", "startTrackingTouch");
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    logger.logWidgetEventComment(CLASS_NAME, LogCategory.GUI, EventType.TouchTracking, "pickupSeekBar", "stopTrackingTouch");
                }
            });

            // A vehicle already chosen earlier fills the buttons and copies its gauge and km into
            // the contract as pickup values; with none chosen, only the contract's category is
            // shown and the other labels are set to a single space.
            if (app.getContract().getVehicle() != null) {
                vehicleButton.setText(app.getContract().getVehicle().toString());
                categoryButton.setText(app.getContract().getVehicle().getCategory());
                fuelButton.setText(app.getContract().getVehicle().getGasoline());
                app.getContract().setPickupGaz(app.getContract().getVehicle().getGaz());
                pickupSeekBar.setProgress(app.getContract().getVehicle().getGaz());
                app.getContract().setPickupKm(app.getContract().getVehicle().getKm());
            } else {
                categoryButton.setText(app.getContract().getCategory());
                fuelButton.setText(" ");
                vehicleButton.setText(" ");
            }

            LinearLayout mReturnLayout = (LinearLayout) findViewById(R.id.layoutReturn);
            mReturnLayout.setVisibility(View.INVISIBLE);

            LinearLayout mPickupLayout = (LinearLayout) findViewById(R.id.layoutDeparture);
            mPickupLayout.setBackgroundResource(R.drawable.shape);

            // Add listeners to Date/Time Buttons
            dateButton = (Button) findViewById(R.id.pDate);
            timeButton = (Button) findViewById(R.id.pTime);
        }

        // Add listener to Date Button
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.logWidgetEvent(CLASS_NAME, LogCategory.GUI, EventType.Click, "mDateDisplay");
                showDialog(DATE_DIALOG_ID);
            }
        });

        // Add listener to Time Button
        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.logWidgetEvent(CLASS_NAME, LogCategory.GUI, EventType.Click, "mTimeDisplay");
                showDialog(TIME_DIALOG_ID);
            }
        });

        // Display the current date
        updateDateTimeDisplay();

        // Print contract information
        logContract(app.isReturning(), app.getContract());
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        ProgressDialog loadingDialog;

        switch (id) {
            case LOADING_DIALOG_ID: // LOADING DIALOG (ASYNCTASK)
                loadingDialog = new ProgressDialog(this);
                loadingDialog.setMessage(getText(R.string.loading));
                loadingDialog.setIndeterminate(true);
                // The loading dialog cannot be cancelled; it goes away only through removeDialog
                // when LoadVehiclesTask finishes.
                loadingDialog.setCancelable(false);
                logger.logDialog(CLASS_NAME, LogCategory.Display, DisplayType.Dialog, "Dialog_progress_id", "loading");
                return loadingDialog;
            case DATE_DIALOG_ID: // DatePickerDialog
                logger.logDialog(CLASS_NAME, LogCategory.Display, DisplayType.Dialog, "Date_dialog_id", "DatePickerDialog");
                // The date and time pickers start from the stored fields only when first created;
                // onPrepareDialog has no case for them, so later showings keep the picker's own
                // state.
                return new DatePickerDialog(this, dateListener, year, month, day);
            case TIME_DIALOG_ID: // TimePickerDialog
                logger.logDialog(CLASS_NAME, LogCategory.Display, DisplayType.Dialog, "Time_dialog_id", "TimePickerDialog");
                return new TimePickerDialog(this, timeListener, hour, minute, true);
            case VEHICLE_DIALOG_ID: // VEHICLES
                // The vehicle and category dialogs share the list layout and title and differ only
                // in the cursor and adapter that onPrepareDialog binds to them.
                final Dialog vehicleDialog = DialogUtils.createDialog(this, R.layout.list,
                        R.string.choose_vehicle, android.R.drawable.ic_menu_help);
                vehicleDialog.setCancelable(true);
                logger.logDialog(CLASS_NAME, LogCategory.Display, DisplayType.Dialog, "Vehicle_by_numberplate_dialog_id", "list");
                return vehicleDialog;
            case CATEGORY_DIALOG_ID:
                final Dialog vehicleCategoryDialog = DialogUtils.createDialog(this, R.layout.list,
                        R.string.choose_vehicle, android.R.drawable.ic_menu_help);
                vehicleCategoryDialog.setCancelable(true);
                logger.logDialog(CLASS_NAME, LogCategory.Display, DisplayType.Dialog, "vehicle_by_category_dialog_id", "list");
                return vehicleCategoryDialog;
            case FUEL_DIALOG_ID:
                final Dialog gasolinesDialog = DialogUtils.createDialog(this, R.layout.list,
                        R.string.choose_fuel, android.R.drawable.ic_menu_help);
                gasolinesDialog.setCancelable(true);

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_item,
                        R.id.textView1, fuelTypes);
                ListView list = (ListView) gasolinesDialog.findViewById(R.id.listView);
                list.setAdapter(adapter);
                adapter.notifyDataSetChanged();

                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(final AdapterView<?> parent, final View view,
                                            final int position, final long id) {
                        logger.logDialogWidgetEvent(CLASS_NAME, LogCategory.GUI, EventType.Click, "Gasolines_dialog_id",
                                "listView", String.valueOf(position));
                        // The list position indexes the same fuelTypes array the adapter shows, so
                        // the fuel name stored matches the row tapped.
                        String fuelType = fuelTypes[position];
                        app.getContract().setVehicleGaz(fuelType);
                        fuelButton.setText(fuelType);
                        dismissDialog(FUEL_DIALOG_ID);
                    }
                });
                logger.logDialog(CLASS_NAME, LogCategory.Display, DisplayType.Dialog, "Gasolines_dialog_id", "list");
                return gasolinesDialog;
            case KM_ERROR_DIALOG_ID:
                // km_error_message
                final Dialog okDialog = DialogUtils.createDialogFromRelativeLayout(this, R.layout.ok,
                        R.string.warning, android.R.drawable.ic_dialog_alert);
                TextView message = (TextView) okDialog.findViewById(R.id.message);
                message.setText(getResources().getString(R.string.km_return_error));
                // Not cancellable, so the only way out is OK, which brings the agent back to the
                // vehicle tab.
                okDialog.setCancelable(false);
                Button ok = (Button) okDialog.findViewById(R.id.ok_button);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logger.logWidgetEventComment(CLASS_NAME, LogCategory.GUI, EventType.Click, "Km_error_dialog_id", "buttonOk");
                        // This activity runs inside a TabActivity; the cast expects getParent() to
                        // be one.
                        TabActivity tabActivity = (TabActivity) getParent();
                        tabActivity.getTabHost().setCurrentTabByTag("vehicle");
                        dismissDialog(KM_ERROR_DIALOG_ID);
                    }
                });
                logger.logDialog(CLASS_NAME, LogCategory.Display, DisplayType.Dialog, "Km_error_dialog_id", "ok");
                return okDialog;
            default:
                return super.onCreateDialog(id, args);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (app.isReturning()) {
            if (!returnKmEdit.getText().toString().equals("")) {
                // Kept in savedReturnKm so onResume can put the same value back in the field.
                savedReturnKm = Integer.parseInt(returnKmEdit.getText().toString());
                app.getContract().setReturnGaz(returnSeekBar.getProgress());
                // Flag a return km lower than the pickup km
                if (Integer.parseInt(returnKmEdit.getText().toString()) < Integer.parseInt(mileageEdit.getText().toString())
                        )
                    app.getContract().setReturnKMLower(true);
            } else {
                // A blank return km is flagged on the contract instead of being parsed.
                app.getContract().setReturnKMEmpty(true);
            }
        } else {
            app.getContract().setPickupGaz(pickupSeekBar.getProgress());
        }
        // Closed cursors are set to null so onPrepareDialog knows to query them again.
        if (database != null) {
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
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        switch (id) {
            case VEHICLE_DIALOG_ID:
                if (database != null) {
                    if (vehicleCursor == null)
                        vehicleCursor = database.queryAvailableVehicles(app.getContract().getCategory());
                    SimpleCursorAdapter vehicles = new SimpleCursorAdapter(this, R.layout.vehicle_row, vehicleCursor,
                            new String[]{"numberPlate", "descr"},
                            new int[]{R.id.textView1, R.id.textView2});
                    setupListDialog(vehicleCursor, vehicles, dialog, VEHICLE_DIALOG_ID);
                }
                break;
            case CATEGORY_DIALOG_ID:
                if (database != null) {
                    if (categoryCursor == null)
                        categoryCursor = database.queryVehiclesByCategory(app.getContract().getCategory());
                    VehicleCategoryAdapter vehicleCategories = new VehicleCategoryAdapter(this, categoryCursor);
                    setupListDialog(categoryCursor, vehicleCategories, dialog, CATEGORY_DIALOG_ID);
                }
                break;
            default:
                super.onPrepareDialog(id, dialog, args);
                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (logger == null)
            logger = AppLogger.getInstance();

        logger.logDisplay(CLASS_NAME, LogCategory.Display, DisplayType.Layout, "vehicle");

        // The database handle used by onPrepareDialog and LoadVehiclesTask is obtained here.
        database = DatabaseHelper.getInstance(this);

        if (app.isReturning()) {
            // Order for the return km: the value saved at pause if not 0; otherwise the pickup km
            // when the contract return km is -1 (not set yet); otherwise the contract return km.
            // Example: first visit with return km -1 and pickup km 12000 shows "12000".
            String savedReturnKmString;
            if (savedReturnKm != 0)
                savedReturnKmString = Integer.toString(savedReturnKm);
            // Without a saved return km, start from the pickup km
            else if (app.getContract().getReturnKm() == -1)
                savedReturnKmString = Integer.toString(app.getContract().getPickupKm());
            else
                savedReturnKmString = Integer.toString(app.getContract().getReturnKm());

            returnKmEdit.setText(savedReturnKmString);
            returnKmEdit.setSelection(savedReturnKmString.length());
            // Reset the return km dialog flag when the user changes the return km
            if (returnKmWatcher == null) {
                returnKmWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Any text other than the stored return km clears the dismissal flag, so
                        // the km warning can come back for the new value.
                        if (!s.toString().equals(Integer.toString(app.getContract().getReturnKm()))) {
                            app.getContract().setDialogReturnKMDismiss(false);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                };
                returnKmEdit.addTextChangedListener(returnKmWatcher);
            }
            int progress;
            // A return gauge of -1 means not set yet, so the bar starts at the pickup level.
            if (app.getContract().getReturnGaz() == -1)
                progress = app.getContract().getPickupGaz();
            else
                progress = app.getContract().getReturnGaz();
            returnSeekBar.setProgress(progress);
        } else {

            // Installed on each resume; setOnFocusChangeListener replaces the previous listener,
            // so only one is active at a time.
            mileageEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        String newPickupKm = mileageEdit.getText().toString();
                        if (!newPickupKm.trim().equals("")) {
                            // Pickup km must not be lower than the remote km
                            if (app.getContract().getRemotePickupKm() > Integer.parseInt(newPickupKm)) {
                                app.getContract().setPickupKmOk(false);
                            } else {
                                app.getContract().setPickupKmOk(true);
                                app.getContract().setPickupKm(Integer.parseInt(newPickupKm));
                            }
                            // Warn when the pickup km exceeds the remote km by more than 500
                            if (Integer.parseInt(newPickupKm) >  app.getContract().getRemotePickupKm()+500) {
                                app.getContract().setPickupKmWarning(true);
                            }
                        }
                    }
                }
            });
            pickupSeekBar.setProgress(app.getContract().getPickupGaz());
            // A pickup km of 0 is shown as an empty field instead of "0".
            if (app.getContract().getPickupKm() == 0) {
                mileageEdit.setText("");
            } else {
                String pickupKmString;
                if (app.getContract().isPickupKmOk()) {
                    pickupKmString = Integer.toString(app.getContract().getPickupKm());
                } else {
                    // When the last entry was rejected, the field goes back to the chosen
                    // vehicle's km; this path reads getVehicle(), so it needs a vehicle to be
                    // chosen.
                    pickupKmString = Integer.toString(app.getContract().getVehicle().getKm());
                }
                mileageEdit.setText(pickupKmString);
                mileageEdit.setSelection(pickupKmString.length());
            }

        }
    }

    /**
     * Downloads the vehicle list into the local database in the background with the loading dialog
     * on screen. The single parameter is the dialog code to return on success, which showError
     * then turns into opening that dialog.
     */
    public class LoadVehiclesTask extends AsyncTask<Integer, Void, Integer> {
        private final String logTag = LoadVehiclesTask.class.getName();

        @Override
        protected Integer doInBackground(Integer... params) {
            AgentCredentials c = app.getCurrentAgent();
            if (app.isOnline()) {
                // Codes from saveVehicles: 0 loads the list, 1, 2 and 105 are logged and also
                // start a ping of PingTask.PING_HOST, 3 is logged without a ping, and any other
                // code is reported as ErrorCodes.SERVER_ERROR_71.
                switch (HttpHelper.saveVehicles(c, database).code) {
                    case 0: // success
                        // Marks the vehicles as loaded, so later button taps open the dialogs
                        // directly without running this task again.
                        app.getContract().setVehiclesLoaded(true);
                        return params[0];
                    case 1: // connection error
                        logger.logError(logTag, LogCategory.Error, ErrorType.NETWORK_ERROR);
                        new PingTask().execute(PingTask.PING_HOST);
                        return ERR_CONNECTION_CODE;
                    case 2: // server error
                        logger.logError(logTag, LogCategory.Error, ErrorType.SERVER_ERROR);
                        new PingTask().execute(PingTask.PING_HOST);
                        return ERR_SERVER_CODE;
                    case 3: // internal error
                        logger.logError(logTag, LogCategory.Error, ErrorType.INTERNAL_ERROR);
                        return ERR_INTERNAL_CODE;
                    case 105: // server could not get the vehicles
                        logger.logError(logTag, LogCategory.Error, ErrorType.SERVER_ERROR_VEHICLES);
                        new PingTask().execute(PingTask.PING_HOST);
                        return ErrorCodes.VEHICLE_ERROR;
                    default:
                        return ErrorCodes.SERVER_ERROR_71;
                }
            } else {
                app.getContract().setVehiclesLoaded(true);
                if (app.getContract().isVehiclesLoaded()) {
                    return params[0];
                } else {
                    logger.logError(logTag, LogCategory.Error, ErrorType.INTERNAL_ERROR);
                    return ERR_INTERNAL_CODE;
                }
            }
        }

        @Override
        protected void onPostExecute(Integer resultCode) {
            logger.logBackgroundPhase(logTag, LogCategory.Background, BackgroundPhase.PostExecute);
            // removeDialog rather than dismissDialog, so the next load builds a fresh loading
            // dialog.
            removeDialog(LOADING_DIALOG_ID);
            // The result is either a toast code or the dialog code passed to execute.
            showError(resultCode);
        }

        @Override
        protected void onCancelled() {
            // Shows the loading-stopped toast.
            showError(ERR_LOADING_STOPPED_CODE);
        }

        @Override
        protected void onPreExecute() {
            logger.logBackgroundPhase(logTag, LogCategory.Background, BackgroundPhase.PreExecute);
            // Shown before doInBackground starts, so the non-cancellable dialog covers the whole
            // download.
            showDialog(LOADING_DIALOG_ID);
        }
    }

}
