/*
 * Persists the app's local working data in one SQLite database: users and their tokens, agencies,
 * rental contracts with their checked options, agency vehicles, two further vehicle tables, damage
 * photos, four log upload flags and per-list last update dates. Callers get the single shared
 * helper from getInstance, then call its insert, query, update and delete methods; reads come back
 * either as Cursors, which the caller must close, or as model objects built by the read helpers
 * from those cursors. A contract is stored by insertContract, gets its pickup or return half from
 * the update methods, and is picked for upload once its status is 3, throttled by an upload error
 * code and a millisecond timestamp; vehicles in the vehiclesBOL table follow the same scheme with
 * status 2. Contract and vehicle writes also merge the attached photo lists into the photos table,
 * matching photos by name.
 */
package fr.lannedor.rent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import fr.lannedor.rent.model.AgentCredentials;
import fr.lannedor.rent.model.CheckOption;
import fr.lannedor.rent.model.Damage;
import fr.lannedor.rent.model.ReferenceCode;
import fr.lannedor.rent.model.RentalContract;
import fr.lannedor.rent.model.Vehicle;
import fr.lannedor.rent.model.VehicleCategories;
import fr.lannedor.rent.rest.Agency;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * SQLiteOpenHelper subclass whose constructor is private, so the only instance is the one
 * getInstance creates lazily. Methods that touch the database open it through getReadableDatabase
 * or getWritableDatabase on that shared helper. Many readers index cursor columns by position, so
 * they depend on the exact projection order of the query that feeds them; a column added to a
 * projection must go in at the index its reader expects, or every later index shifts.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Log tag taken from the class name; several methods append a method label to it before
     * logging.
     */
    private static final String TAG = DatabaseHelper.class.getSimpleName();

    // Database version
    private static final int DATABASE_VERSION=18;
    // Database name
    private static final String DATABASE_NAME="ada.db";
    // Users of the app table
    private static final String TABLE_USERS="users";
    // Agencies table
    private static final String TABLE_AGENCIES="agencies";
    // Rental contracts table
    private static final String TABLE_CONTRACTS="contracts";
    // Vehicles attached to agencies table
    private static final String TABLE_VEHICLES="vehicles";
    // Vehicles for bills of lift table
    private static final String TABLE_VEHICLES_BOL="vehiclesBOL";
    // Vehicles for end of leasing table
    private static final String TABLE_VEHICLES_EOL="vehiclesEOL";
    // Photos table
    private static final String TABLE_PHOTOS="photos";
    // Check options table
    private static final String TABLE_OPTIONS="options";
    // List of log file to upload table
    private static final String TABLE_LOGS="logs";
    // Last update date per list table
    private static final String TABLE_LAST="last";

    // Common column names
    public static final String ID="_id";
    /**
     * Shared by the photos table and the last table; in the last table NAME is the unique key of
     * each list's date row.
     */
    public static final String NAME="name";
    public static final String DATE="date";

    // Rental contracts table column names
    public static final String NUMBER="number"; // unique number as key for this table
    /**
     * insertContract stores 0 here for a pending contract and 1 for any other; the readers use it
     * to choose between the pickup and the return signature columns.
     */
    public static final String STATE="state";
    public static final String FIRST_NAME="firstname";
    public static final String LAST_NAME="lastname";
    public static final String EMAIL="email";
    public static final String CATEGORY="category";
    public static final String VEHICLE="vehicle";
    public static final String OFFICE="office";
    /**
     * Workflow code used by contracts, the vehicle tables and photos. In this class 3 marks
     * contracts waiting for upload, 2 marks BOL vehicles waiting for upload, and the bulk reset
     * methods move rows from 0 to 1.
     */
    private static final String STATUS="status";
    /**
     * Flag column of the logs table: 1 when the row's log waits for upload, 0 otherwise.
     */
    private static final String UPLOAD="upload";
    public static final String ALLOWANCE="allowance";
    public static final String ALLOWANCE_ACCEPTED="allowanceaccepted";
    /**
     * Pickup and return dates are written as the decimal text of a long and parsed back with
     * Long.parseLong, or read through Cursor.getLong.
     */
    public static final String PICKUP_DATE="pickupdate";
    public static final String RETURN_DATE="returndate";
    public static final String PICKUP_GAZ="pickupgaz";
    public static final String PICKUP_KM="pickupkm";
    public static final String REMOTE_PICKUP_KM="remotepickupkm";
    public static final String RETURN_GAZ="returngaz";
    public static final String RETURN_KM="returnkm";
    public static final String PICKUP_COMMENT="pickupcomment";
    public static final String RETURN_COMMENT="returncomment";
    public static final String PICKUP_AGENT="pickupagent";
    public static final String RETURN_AGENT="returnagent";
    public static final String IN_PICKUP="inpickup";

    /**
     * The table keeps separate pickup and return signature pairs, while the contract model holds
     * one agent and one client signature; readers choose the pair by STATE and the update methods
     * write the model's pair into the columns of the current mode.
     */
    private static final String PICKUP_AGENT_SIGNATURE="pickupagentsignature";
    private static final String PICKUP_CLIENT_SIGNATURE="pickupclientsignature";
    private static final String RETURN_AGENT_SIGNATURE="returnagentsignature";
    private static final String RETURN_CLIENT_SIGNATURE="returnclientsignature";
    public static final String HAS_ACCIDENT="hasaccident";
    public static final String OTHER_EQUIPMENT="otherequipement";
    /**
     * Written only when the contract's vehicle gas value differs from the vehicle's own gasoline
     * field, so it stays unset when the two match.
     */
    public static final String VGAZ="vgaz";

    // Upload retry columns
    private static final String UPLOAD_ERROR="uploaderror";
    /**
     * Text column holding the millisecond time of the last failed upload; the upload selectors
     * parse it with Long.valueOf and compare it with System.currentTimeMillis.
     */
    private static final String ERROR_TIMESTAMP="errortimestamp";

    // Vehicle summary column (another one is NUMBER)
    private static final String GASOLINE="gasoline";
    private static final String GAZ="gaz";
    private static final String KM="km";
    // Specific Vehicle column for BillOfLift(BOL)
    private static final String COLOR="color";

    public static final String HAS_BEEN_EDITED="hasbeenedited";

    // Agency table column names
    public static final String CODE="code";
    public static final String CODE_SOCIETE="codesociete";
    public static final String LIBELLE="libelle";

    // Our users
    public static final String USERNAME="username";
    /**
     * Stored as given by insertUser and matched by plain equality in getJeton.
     */
    private static final String PASSWORD="password";
    /**
     * Token string that getJeton returns for a matching username, password and office.
     */
    private static final String JETON="jeton";

    // Common vehicle and photo column names
    public static final String NUMBER_PLATE="numberPlate";
    public static final String DESCR="descr";

    // Photo table column names
    public static final String VID="vid";
    /**
     * Same strings as NAME and DATE, so either constant names the same photos column.
     */
    public static final String PHOTO_NAME="name";
    public static final String PHOTO_DATE="date";
    public static final String POSITION="position";
    public static final String VALUE="value";
    public static final String DAMAGE="damage";
    /**
     * Holds the photo's shortName.
     */
    public static final String SMALL="small";
    public static final String NOTE="note";

    // Options table column names
    public static final String RETURNED="returned";

    // Delay before retrying a failed upload, in milliseconds
    private static final Long EXPIRATION_DELAY=300000L;

    //create Table log of traffic
    private static final String CREATE_LOGS_TABLE=
            "CREATE TABLE " + TABLE_LOGS + "("
                    + ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + UPLOAD + " INTEGER NOT NULL"
                    +  ");";

    //create Table Last (last update date of the lists)
    private static final String CREATE_LAST_TABLE=
            "CREATE TABLE " + TABLE_LAST + "("
                    + NAME + " TEXT NOT NULL UNIQUE,"
                    + DATE + " TEXT NOT NULL"
                    + ");";

    //create Table Users
    private static final String CREATE_USERS_TABLE=
            "CREATE TABLE " + TABLE_USERS + "("
                    + ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + USERNAME + " TEXT NOT NULL,"
                    + PASSWORD + " TEXT NOT NULL,"
                    + OFFICE + " TEXT NOT NULL,"
                    + CODE_SOCIETE + " TEXT NOT NULL,"
                    + JETON + " TEXT NOT NULL,"
                    + "UNIQUE(" + USERNAME + ") ON CONFLICT REPLACE);"
            ;

    // Create Agencies Table
    private static final String CREATE_AGENCIES_TABLE=
            "CREATE TABLE " + TABLE_AGENCIES + "("
                    + ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + CODE + " TEXT NOT NULL,"
                    + CODE_SOCIETE + " TEXT NOT NULL,"
                    + LIBELLE + " TEXT NOT NULL,"
                    + "UNIQUE(" + CODE + ") ON CONFLICT REPLACE);";

    // Create Contracts Table
    private static final String CREATE_CONTRACTS_TABLE=
            "CREATE TABLE " + TABLE_CONTRACTS + "("
                    + ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + STATE + " INTEGER NOT NULL,"
                    + STATUS + " INTEGER NOT NULL,"
                    + HAS_BEEN_EDITED + " INTEGER,"
                    + NUMBER + " TEXT NOT NULL,"
                    + CATEGORY + " TEXT,"
                    + OFFICE + " TEXT NOT NULL,"
                    + VEHICLE + " TEXT NULL,"
                    + FIRST_NAME + " TEXT,"
                    + LAST_NAME + " TEXT,"
                    + EMAIL + " TEXT,"
                    + PICKUP_DATE + " TEXT,"
                    + RETURN_DATE + " TEXT,"
                    + PICKUP_GAZ + " INTEGER,"
                    + RETURN_GAZ + " INTEGER,"
                    + PICKUP_KM + " INTEGER,"
                    + RETURN_KM + " INTEGER,"
                    + REMOTE_PICKUP_KM + " INTEGER,"
                    + PICKUP_COMMENT + " TEXT,"
                    + RETURN_COMMENT + " TEXT,"
                    + PICKUP_AGENT + " INTEGER,"
                    + RETURN_AGENT + " INTEGER,"
                    + PICKUP_AGENT_SIGNATURE + " TEXT,"
                    + PICKUP_CLIENT_SIGNATURE + " TEXT,"
                    + RETURN_AGENT_SIGNATURE + " TEXT,"
                    + RETURN_CLIENT_SIGNATURE + " TEXT,"
                    + ALLOWANCE + " INTEGER,"
                    + ALLOWANCE_ACCEPTED + " INTEGER,"
                    + HAS_ACCIDENT + " INTEGER,"
                    + OTHER_EQUIPMENT + " TEXT,"
                    + VGAZ + " TEXT,"
                    + UPLOAD_ERROR + " INTEGER,"
                    + ERROR_TIMESTAMP + " TEXT,"
                    + "UNIQUE(" + NUMBER + ") ON CONFLICT REPLACE);" ;

    // Create Vehicles Table
    private static final String CREATE_VEHICLES_TABLE=
            "CREATE TABLE " + TABLE_VEHICLES + "("
                    + ID + " TEXT NOT NULL,"
                    + NUMBER_PLATE + " TEXT NOT NULL,"
                    + CATEGORY + " TEXT NOT NULL,"
                    + DESCR + " TEXT,"
                    + GASOLINE + " TEXT,"
                    + GAZ + " INTEGER,"
                    + KM + " INTEGER,"
                    + STATUS + " INTEGER NOT NULL,"
                    + "UNIQUE(" + NUMBER_PLATE + ") ON CONFLICT REPLACE);";

    // Create Vehicles for Bill Of Lifts Table
    private static final String CREATE_VEHICLES_BOL_TABLE=
            "CREATE TABLE " + TABLE_VEHICLES_BOL + "("
                    + ID + " TEXT NOT NULL,"
                    + NUMBER_PLATE + " TEXT NOT NULL,"
                    + CATEGORY + " TEXT NOT NULL,"
                    + DESCR + " TEXT,"
                    + GASOLINE + " TEXT,"
                    + GAZ + " INTEGER,"
                    + KM + " INTEGER,"
                    + COLOR + " TEXT,"
                    + STATUS + " INTEGER NOT NULL,"
                    + UPLOAD_ERROR + " INTEGER,"
                    + ERROR_TIMESTAMP + " TEXT,"
                    + "UNIQUE(" + NUMBER_PLATE + ") ON CONFLICT REPLACE);";

    // Create Vehicles for End Of Leasing Table
    private static final String CREATE_VEHICLES_EOL_TABLE=
            "CREATE TABLE " + TABLE_VEHICLES_EOL + "("
                    + ID + " TEXT NOT NULL,"
                    + NUMBER_PLATE + " TEXT NOT NULL,"
                    + CATEGORY + " TEXT NOT NULL,"
                    + DESCR + " TEXT,"
                    + GASOLINE + " TEXT,"
                    + GAZ + " INTEGER,"
                    + KM + " INTEGER,"
                    + COLOR + " TEXT,"
                    + "UNIQUE(" + NUMBER_PLATE + ") ON CONFLICT REPLACE);";

    // Create Photos Table
    private static final String CREATE_PHOTOS_TABLE=
            "CREATE TABLE " + TABLE_PHOTOS + "("
                    + ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + VID + " INTEGER NOT NULL,"
                    + NAME + " TEXT NOT NULL,"
                    + DATE + " TEXT NOT NULL,"
                    + DAMAGE + " TEXT NOT NULL,"
                    + POSITION + " TEXT NOT NULL,"
                    + STATUS + " INTEGER NOT NULL,"
                    + SMALL + " TEXT,"
                    + NOTE + " TEXT,"
                    + IN_PICKUP + " INTEGER NOT NULL DEFAULT 0,"
                    + "UNIQUE(" + NAME + "));";

    // Create Options table
    private static final String CREATE_OPTIONS_TABLE=
            "CREATE TABLE " + TABLE_OPTIONS + "("
                    + NUMBER + " TEXT NOT NULL,"
                    + VALUE + " TEXT NOT NULL,"
                    + RETURNED + " INTEGER NOT NULL DEFAULT 1"
                    + ");";

    /**
     * Set once by getInstance and returned to every later caller.
     */
    private static DatabaseHelper instance = null;

    /**
     * Passing DATABASE_VERSION makes SQLiteOpenHelper run onCreate for a new database file and
     * onUpgrade when the stored version is lower.
     */
    private DatabaseHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Returns the shared helper, creating it on the first call; later calls ignore the given
     * context.
     */
    public static DatabaseHelper getInstance(Context ctx)
    {
        if (instance == null)
        {
            // Use the application context, which will ensure that you
            // don't accidentally leak an Activity's context.
            instance = new DatabaseHelper(ctx.getApplicationContext());
        }
        return instance;
    }

    /**
     * Builds all ten tables on a fresh database; no table declares foreign keys, so the creation
     * order has no dependency.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_USERS_TABLE);
        db.execSQL(CREATE_AGENCIES_TABLE);
        db.execSQL(CREATE_CONTRACTS_TABLE);
        db.execSQL(CREATE_VEHICLES_TABLE);
        db.execSQL(CREATE_PHOTOS_TABLE);
        db.execSQL(CREATE_OPTIONS_TABLE);
        db.execSQL(CREATE_VEHICLES_BOL_TABLE);
        db.execSQL(CREATE_VEHICLES_EOL_TABLE);
        db.execSQL(CREATE_LOGS_TABLE);
        db.execSQL(CREATE_LAST_TABLE);
    }

    // Drops all tables and recreates them
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change wipes every table, including contracts and vehicles still waiting for
        // upload, because nothing is migrated; onCreate then rebuilds the current schema empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_AGENCIES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTRACTS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_VEHICLES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PHOTOS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_OPTIONS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_VEHICLES_BOL);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_VEHICLES_EOL);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOGS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LAST);
        onCreate(db);
    }

    /**
     * Cursor over every vehiclesBOL row sorted by plate, with columns id, plate, category,
     * description, gasoline, gaz, km, color, upload error and error timestamp in that order; the
     * caller must close it.
     */
    public Cursor queryVehiclesBol() {
        SQLiteDatabase db=getReadableDatabase();

        String[] columns={ID,NUMBER_PLATE,CATEGORY,DESCR,GASOLINE,GAZ,KM,COLOR,UPLOAD_ERROR,ERROR_TIMESTAMP} ;

        return(db.query(TABLE_VEHICLES_BOL,columns,null,null,null,null,NUMBER_PLATE+" ASC",null));
    }

    /**
     * Cursor over every vehiclesEOL row sorted by plate, in the column order id, plate, category,
     * description, gasoline, gaz, km, color; the caller must close it.
     */
    public Cursor queryVehiclesEol() {
        SQLiteDatabase db=getReadableDatabase();

        String[] columns={ID,NUMBER_PLATE,CATEGORY,DESCR,GASOLINE,GAZ,KM,COLOR} ;

        return(db.query(TABLE_VEHICLES_EOL,columns,null,null,null,null,NUMBER_PLATE+" ASC",null));
    }

    // Shifts the upload flags of the 4 log rows by one and clears the first one
    public int shiftLogUploads()

    {
        // Reads the logs rows in id order, storing each flag at its cursor position, then shifts
        // the flags one slot toward higher ids and writes them back to ids 1 to 4, so the flag of
        // id 4 drops off and id 1 ends at 0. Example: flags 1,0,1,1 for ids 1 to 4 become 0,1,0,1.
        // The four slots match the four rows insertLogs creates. Returns the row count of the last
        // update (normally 1, for id 4), or -1 when the table is empty and nothing is written.
        int temp[];temp = new int[4];
        SQLiteDatabase db=getReadableDatabase();


        Cursor cl=db.query(TABLE_LOGS,new String[] {ID,UPLOAD},null,null,null,null,ID+" "+"ASC",null);
        Log.d(TAG+" updateAllLogs",DatabaseUtils.dumpCursorToString(cl));
        int val=-1;
        int needToUpload;


        if (cl.moveToFirst())
        {
            do
            {
                needToUpload = cl.getInt(1);
                Log.d(TAG,"needToUpload: "+needToUpload);
                temp[cl.getPosition()]=needToUpload;
            }
            while (cl.moveToNext());

            int[] table;

            table = new int[4];

            // The copy keeps the original flags, so each slot reads an unshifted value; shifting
            // in place from index 1 upward would copy the first flag into every slot.
            System.arraycopy( temp, 0, table, 0, 4 );

            Log.d(TAG,"values[0] :"+temp[0]);
            for (int z=1;z<4;z++)
            {
                temp[z]=table[z-1];
                Log.d(TAG,"values["+z+"] :"+temp[z]);
            }

            // Cleared after the shift, so id 1 always ends with no pending upload.
            temp[0]=0;

            try
            {
                for (int i=0;i<4;i++)
                {

                    ContentValues cv=new ContentValues();

                    cv.put(UPLOAD,String.valueOf(temp[i])
                    );

                    // The row id is i+1 because the loop index is zero-based while the rows are
                    // expected at ids 1 to 4; an id that does not exist is simply not updated.
                    val=db.update(TABLE_LOGS,cv,ID+"=?", new String[]{String.valueOf((i+1))});
                    Log.d(TAG,"i= "+i+" value: "+temp[i]);

                    cv.clear();

                }
            }
            finally
            {

            }

        }
        cl.close();
        return val;
    }

    /**
     * Returns the zero-based index of the highest log id whose flag is 1, so id 3 gives 2, or -1
     * when no row is flagged; the DESC order makes the highest flagged id win when several are
     * set.
     */
    public int getFirstLogToUpload()

    {
        SQLiteDatabase db=getReadableDatabase();
         //find the row to upload

        Cursor c= db.query(TABLE_LOGS, new String[]{ID}, UPLOAD+"=?",
                new String[]{"1"}, null, null,ID+" "+"DESC",null);
        Log.d(TAG+" LogFileWaitingUpload",DatabaseUtils.dumpCursorToString(c));

        try {
            if (c.moveToFirst())
                return c.getInt(0)-1;
            else return -1;
        } finally {
            c.close();
        }

        }

    // Returns the id of the first log row flagged for upload, 0 if none
    public int getFirstUploadLogId()
    {
        int id=0;

        SQLiteDatabase db=getWritableDatabase();

        Cursor c=null;

        try
        {
            // SELECT * puts _id in column 0; with no ORDER BY the first flagged row is whichever
            // SQLite returns first, and id stays 0 when none is flagged.
            c=db.rawQuery("SELECT * FROM logs WHERE upload = 1",null);

            if (c.moveToFirst())
                id=c.getInt(0);
        }
        finally
        {
            if (c!=null)
                c.close();
        }

        return(id);
    }

    /**
     * Sets or clears the upload flag of the log row whose _id is i, which is the row id itself
     * rather than the zero-based index getFirstLogToUpload returns. Returns the number of rows
     * changed, 0 when no row has that id.
     */
    public int setLogUpload(int i,Boolean needToUpload)
        {
           int value= needToUpload?1:0;
            int m=0;
        SQLiteDatabase db=getWritableDatabase();
        try {

            ContentValues cv=new ContentValues();
            cv.put(UPLOAD,value);
            m=db.update(TABLE_LOGS,cv,ID+"=?", new String[]{String.valueOf(i)});
            Log.d("row updated",m +" "+value);
            cv.clear();
        }
        finally {
        }
        return m;
    }


    /**
     * Returns the number of rows in logs, 0 for an empty table.
     */
    public long countLogs()
    {
        long count=0;

        SQLiteDatabase db=getWritableDatabase();

        Cursor c=null;

        try
        {
            c=db.rawQuery("SELECT COUNT(*) FROM logs",null);

            if (c.moveToFirst())
                count=c.getInt(0);
        }
        finally
        {
            if (c!=null)
                c.close();
        }

        return(count);
    }

    /**
     * Appends four rows with flag 0 and returns 4. On a table that has never held rows,
     * AUTOINCREMENT gives them ids 1 to 4, the ids shiftLogUploads writes to; a second call adds
     * four more rows with higher ids.
     */
    public int insertLogs()
    {
        int i=0;

        SQLiteDatabase db=getWritableDatabase();

        try
        {
            for (int j=0;j<4;j++){

            ContentValues cv=new ContentValues();

            cv.put(UPLOAD,0);

            long newRowId=db.insert(TABLE_LOGS,null,cv);
            cv.clear();
            i++;
            Log.d(TAG,"newRowId: " +newRowId);

            }

        }
        finally
        {

        }
        return i;
    }

    // Set status 1 on all the BOL vehicles with status 0
    public int resetVehiclesBolStatus()
    {
        int count=0;
        SQLiteDatabase db=getWritableDatabase();
        ContentValues cv=new ContentValues();

        try
        {
            // The status is bound as the text "1" and the match value as "0"; the column's INTEGER
            // affinity turns both into integers, so rows holding 0 match and end up holding 1.
            // Returns how many rows changed.
            cv.put(STATUS,Integer.toString(1));

            String[] args={Integer.toString(0)};

            count=db.update(TABLE_VEHICLES_BOL,cv,STATUS+"=?", args);

        }
        finally
        {
            cv.clear();
        }
        return(count);
    }

    /**
     * update a row in the VEHICLE_BOL table
     * with a new status
     *
     */
    public void updateVehicleBolStatus(String vnumber,int st){
        // Matches the row by vehicle id, whereas updateVehicleStatus in mode 1 matches by plate; a
        // null id writes nothing.
        if (vnumber!=null){

        SQLiteDatabase db = getWritableDatabase();

        try {
            ContentValues cv = new ContentValues();


            cv.put(STATUS, st);

            int m = db.update(TABLE_VEHICLES_BOL, cv, ID + "=?", new String[]{vnumber});
            Log.d("Number of rows updated", "" + m);
            cv.clear();
        }

        finally {

        }

        }

    }

    //Vehicle BOL by number plate, with its photos
    public Vehicle getVehicleBolByPlate(String vnplate) {
        SQLiteDatabase db=getReadableDatabase();

        Cursor c=null;

        try {

            // The projection order is the one readVehicleBol indexes, ending with COLOR at 10.
            // Plates are UNIQUE in this table, so at most one row matches; the method returns null
            // when none does.
            c=db.query(TABLE_VEHICLES_BOL,new String[] {ID,NUMBER_PLATE,CATEGORY,DESCR,GASOLINE,GAZ,KM,STATUS,UPLOAD_ERROR,ERROR_TIMESTAMP,COLOR},
                    NUMBER_PLATE+"=?", new String[]{vnplate}, null, null, null, null);

            if (c.moveToFirst()) {
                Vehicle vt=readVehicleBol(c);


                return(vt);
            }
        }

        finally {
            if (c!=null) {
                c.close();
            }
        }

        return(null);
    }

    //Vehicle BOL by id, with its photos
    public Vehicle getVehicleBol(String vid) {
        SQLiteDatabase db=getReadableDatabase();

        Cursor c=null;

        try {

            // Same as getVehicleBolByPlate but keyed on the id column, which has no unique
            // constraint, so only the first matching row is read.
            c=db.query(TABLE_VEHICLES_BOL,new String[] {ID,NUMBER_PLATE,CATEGORY,DESCR,GASOLINE,GAZ,KM,STATUS,UPLOAD_ERROR,ERROR_TIMESTAMP,COLOR},
                    ID+"=?", new String[]{vid}, null, null, null, null);

            if (c.moveToFirst()) {
                Vehicle vt=readVehicleBol(c);


                return(vt);
            }
        }

        finally {
            if (c!=null) {
                c.close();
            }
        }

        return(null);
    }

    // Id of the next BOL vehicle to upload, "none" if there is none or its retry delay is not over
    public String getNextVehicleBolToUpload() {
        String vehicleNumber="none";

        SQLiteDatabase db=getWritableDatabase();
        Cursor cursor = null;
        // Keeps BOL vehicles with status 2, dropping those with error code 2 unless their
        // timestamp compares above 0; a row with both columns NULL is dropped too, since both
        // comparisons yield NULL. Rows are sorted by error code, then timestamp, so error-free
        // rows come first and older failures before newer ones.
        String rawQuery = "SELECT " + ID + ", " + UPLOAD_ERROR+ ", " + ERROR_TIMESTAMP +
                " FROM " + TABLE_VEHICLES_BOL + " WHERE " + STATUS + "=" + Integer.toString(2)  +
                " AND (" + UPLOAD_ERROR + "!=2 OR " + ERROR_TIMESTAMP + " > 0" +
                ") ORDER BY " + UPLOAD_ERROR + " ASC" +
                "," + ERROR_TIMESTAMP + " ASC";
        try {
            cursor = db.rawQuery(rawQuery, null);
            // Only the first row is examined: if its retry delay has not passed the method returns
            // "none" without trying later rows, and it also returns "none" when nothing qualifies.
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(ID);
                int uploadErrorIndex = cursor.getColumnIndex(UPLOAD_ERROR);
                int errorTimeStampIndex = cursor.getColumnIndex(ERROR_TIMESTAMP);

                vehicleNumber = cursor.getString(columnIndex);
                Vehicle vehicleToUpload = getVehicleBol(vehicleNumber);

                int uploadError = cursor.getInt(uploadErrorIndex);
                // The timestamp column must hold numeric text here, since Long.valueOf throws on
                // null or non-numeric text.
                Long errorTimeStamp = Long.valueOf(cursor.getString(errorTimeStampIndex));

                // A zero error code or a zero timestamp means no retry delay applies. Example:
                // error 1 stamped 120000 ms ago gives 120000 < 300000, so "none"; stamped 400000
                // ms ago, the id is returned.
                if(uploadError != 0 && errorTimeStamp != 0){
                    Long currentTimeStamp = System.currentTimeMillis();
                    if(currentTimeStamp - errorTimeStamp < EXPIRATION_DELAY){
                        vehicleNumber = "none";
                    }
                }
            } else {
                vehicleNumber = "none";
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return vehicleNumber;
    }

    // Number of the next contract to upload, "none" if there is none or its retry delay is not over
    public String getNextContractToUpload(Boolean isJustLoggedIn) {
        String contractNumber="none";

        SQLiteDatabase db=getWritableDatabase();
        MainApplication application = (MainApplication) MainApplication.getAppContext();
        Cursor cursor = null;
        // Same selection, ordering and first-row check as getNextVehicleBolToUpload, applied to
        // contracts with status 3 and returning the contract number.
        String rawQuery = "SELECT " + NUMBER + ", " + UPLOAD_ERROR+ ", " + ERROR_TIMESTAMP +
                " FROM " + TABLE_CONTRACTS + " WHERE " + STATUS + "=" + Integer.toString(3)  +
                " AND (" + UPLOAD_ERROR + "!=2 OR " + ERROR_TIMESTAMP + " > 0" +
                ") ORDER BY " + UPLOAD_ERROR + " ASC" +
                "," + ERROR_TIMESTAMP + " ASC";
        try {
            cursor = db.rawQuery(rawQuery, null);
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(NUMBER);
                int uploadErrorIndex = cursor.getColumnIndex(UPLOAD_ERROR);
                int errorTimeStampIndex = cursor.getColumnIndex(ERROR_TIMESTAMP);

                contractNumber = cursor.getString(columnIndex);

                int uploadError = cursor.getInt(uploadErrorIndex);
                Long errorTimeStamp = Long.valueOf(cursor.getString(errorTimeStampIndex));

                // isJustLoggedIn skips the retry delay, so right after a login the first candidate
                // is returned even if it failed moments ago.
                if(!isJustLoggedIn && uploadError != 0 && errorTimeStamp != 0){
                    Long currentTimeStamp = System.currentTimeMillis();
                    if(currentTimeStamp - errorTimeStamp < EXPIRATION_DELAY){
                        contractNumber = "none";
                    }
                }
            } else {
                contractNumber = "none";
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return contractNumber;
    }

    public long countContractsPendingVehiclesBol() {
        long count=0;

        SQLiteDatabase db=getWritableDatabase();

        Cursor c=null;

        try {
            // Counts vehiclesBOL rows with status 2, the pool getNextVehicleBolToUpload draws from
            // before its error filter.
            String rawQuery = "SELECT COUNT(*) FROM " + TABLE_VEHICLES_BOL + " WHERE " + STATUS + "=" + Integer.toString(2);
            c=db.rawQuery(rawQuery,null);

            if (c.moveToFirst()) {
                count=c.getInt(0);
            }
        }
        finally {
            if (c!=null) {
                c.close();
            }
        }

        return(count);
    }

    // Read a BOL vehicle with its photos; photos with status 0 go to the deleted list
    public Vehicle readVehicleBol(Cursor c) {
        // Expects the projection order of getVehicleBol: id, plate, category, description,
        // gasoline, gaz, km, status, upload error, error timestamp, color. After the vehicle's
        // photos are loaded by id, each photo whose actionType is Damage.ACTION_DELETE is moved
        // out of the photo list into the vehicle's deleted list; removing through the iterator
        // avoids a ConcurrentModificationException.
        Vehicle vt=new Vehicle();

        vt.setVehicleId(c.getString(0));
        vt.setNumberPlate(c.getString(1));
        vt.setCategory(c.getString(2));
        vt.setDescription(c.getString(3));
        vt.setGasoline(c.getString(4));
        vt.setGaz(c.getInt(5));
        vt.setKm(c.getInt(6));
        vt.setStatus(c.getInt(7));

        vt.setUploadError(c.getInt(8));
        vt.setErrorTimestamp(c.getLong(9));
        vt.setColor(c.getString(10));


        ArrayList<Damage> listPhotos = getPhotos(vt.getVehicleId());
        vt.setPhotos(listPhotos);

        ArrayList<Damage> deletedPhotos = vt.getDeleted();
        vt.setDeleted(deletedPhotos);
        Iterator<Damage> i = vt.getPhotos().iterator();
        while (i.hasNext()) {
            Damage p = i.next();
            if (p.actionType == Damage.ACTION_DELETE) {
                deletedPhotos.add(p);
                i.remove();
            }
        }

        return vt;
    }

    // Query all agencies
    public Cursor queryAgencies() {
        SQLiteDatabase db=getReadableDatabase();

        // Cursor over all agencies in the column order id, code, society code, label; the caller
        // must close it.
        return(db.query(TABLE_AGENCIES,new String[] {ID,CODE,CODE_SOCIETE,LIBELLE},
                null, null, null, null, null, null));
    }

    // Query the users of an office
    public Cursor queryUsers(final String office) {
        SQLiteDatabase db=getReadableDatabase();

        // The projection includes the stored password; rows come sorted by username.
        return(db.query(TABLE_USERS,new String[] {ID,USERNAME,PASSWORD},
                OFFICE+"=?", new String[]{office}, null, null, USERNAME+" ASC", null));
    }

    // Insert one photo into photos table
    public void insertPhoto(final Damage photo,String vid) {
        // Stores the photo's actionType as its status and its date as decimal text. The name is
        // UNIQUE with no conflict clause, so inserting a name already present fails, insert
        // returns -1 (ignored here) and the existing row keeps its values. A null photo writes
        // nothing.
        if (photo!=null) {
            SQLiteDatabase db=getWritableDatabase();

            try {

                ContentValues cv=new ContentValues();


                cv.put(VID,vid);
                cv.put(NAME,photo.name);
                cv.put(DATE,Long.toString(photo.date));
                cv.put(DAMAGE,photo.getDamage());
                cv.put(POSITION,photo.getPosition());
                cv.put(STATUS,photo.actionType);
                cv.put(SMALL,photo.shortName);
                cv.put(NOTE,photo.note);

                db.insert(TABLE_PHOTOS,null,cv);
            }
            finally {
            }
        }
    }

    /**
     * Sets status 0 on the photo row with the same name; deletePhotosOfVehicle later removes the
     * status-0 rows of a vehicle.
     */
    public void resetPhotoStatus(final Damage photo){
        if (photo!=null) {
            SQLiteDatabase db=getWritableDatabase();

            try {
                  ContentValues cv=new ContentValues();
                  cv.put(STATUS, 0);
                  db.update(TABLE_PHOTOS, cv, NAME + "=?", new String[]{photo.name});
            }
            finally {

            }
        }
    }

    /**
     * Writes st into the status of the row named pname; names are unique, so at most one row
     * changes. A null name writes nothing.
     */
    public void updatePhotoStatus(String pname, int st) {

        if (pname!=null) {

            SQLiteDatabase db=getWritableDatabase();

            try {


                ContentValues cv=new ContentValues();


                cv.put(STATUS,st);

                db.update(TABLE_PHOTOS,cv,NAME+"=?", new String[]{pname});
                cv.clear();

            }
            finally {

            }
        }
    }

    // Insert one pickup photo into photos table
    public void insertPickupPhoto(final Damage photo, String vehicleId) {
        // Stores the same fields as insertPhoto plus IN_PICKUP 1, the flag getPickupPhotos filters
        // on; insertPhoto leaves that column at its default 0.
        if (photo != null) {
            SQLiteDatabase db = getWritableDatabase();

            try {
                ContentValues cv = new ContentValues();

                cv.put(VID, vehicleId);
                cv.put(NAME, photo.name);
                cv.put(DATE, Long.toString(photo.date));
                cv.put(DAMAGE, photo.getDamage());
                cv.put(POSITION, photo.getPosition());
                cv.put(STATUS, photo.actionType);
                cv.put(SMALL, photo.shortName);
                cv.put(NOTE, photo.note);
                cv.put(IN_PICKUP, 1);

                db.insert(TABLE_PHOTOS,null,cv);
            }
            finally {

            }
        }
    }

    // Read a photo from a cursor
    public static Damage readPhoto(final Cursor c) {
        // The column order must be name, date, damage, position, status, small, note, as projected
        // by getPhotos, getPickupPhotos and getPhotosCursor; the date text goes through
        // Long.parseLong, which throws on null or non-numeric text.
        Damage p = new Damage();

        p.name = c.getString(0);
        p.date = Long.parseLong(c.getString(1));
        p.setDamage(c.getString(2));
        p.setPosition(c.getString(3));
        p.actionType = c.getInt(4);
        p.shortName = c.getString(5);
        p.note = c.getString(6);

        return p;
    }

    // Select the photos for a vehicle id and return an ArrayList
    public ArrayList<Damage> getPhotos(String vid) {
        SQLiteDatabase db=getReadableDatabase();
        ArrayList<Damage> lst = new ArrayList<>();
        Cursor c=null;

        try {
            // Returns every photo of the vehicle whatever its status, in table order, or an empty
            // list when none match; callers such as readContract split out the deleted ones
            // afterwards.
            c=db.query(TABLE_PHOTOS,new String[] {NAME,DATE,DAMAGE,POSITION,STATUS,SMALL,NOTE},
                    VID+"=?", new String[]{vid},
                    null, null, null, null);

            if (c.moveToFirst()) {
                do {
                    Damage p = readPhoto(c);
                    lst.add(p);

                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return lst;
    }

    // Select the pickup photos for a vehicle id and return an ArrayList
    // (Photos with IN_PICKUP = true).
    public ArrayList<Damage> getPickupPhotos(String vid) {
        SQLiteDatabase db=getReadableDatabase();
        ArrayList<Damage> lst = new ArrayList<>();
        Cursor c=null;

        try {
            // Same as getPhotos but keeps only rows flagged IN_PICKUP 1, which only
            // insertPickupPhoto writes.
            c=db.query(TABLE_PHOTOS,new String[] {NAME,DATE,DAMAGE,POSITION,STATUS,SMALL,NOTE},
                    VID+"=? AND "+ IN_PICKUP +"=1", new String[]{vid},
                    null, null, null, null);

            if (c.moveToFirst()) {
                do {
                    Damage p = readPhoto(c);
                    lst.add(p);
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return lst;
    }

    // Delete the photos of a vehicle with status 0
    public void deletePhotosOfVehicle(String vehicleId) {
        if (vehicleId!=null) {
            SQLiteDatabase db=getWritableDatabase();

            try {
                // Removes only the vehicle's status-0 photos, so photos with any other status
                // survive; a null id does nothing.
                db.delete(TABLE_PHOTOS,VID+"=? AND "+STATUS +"=?", new String[]{vehicleId,Integer.toString(0)});

            }
            finally {

            }
        }
    }

    /**
     * Both the table's UNIQUE(username) ON CONFLICT REPLACE rule and CONFLICT_REPLACE make a
     * second insert with the same username replace the earlier row, even when the office differs,
     * so a username holds one office, password and token at a time.
     */
    public void insertUser(final String name,final String pass,final String off,final String cs,final String jet) {

        SQLiteDatabase db=getWritableDatabase();

        try {

            ContentValues cv=new ContentValues();

            cv.put(USERNAME,name);
            cv.put(PASSWORD,pass);
            cv.put(OFFICE,off);
            cv.put(CODE_SOCIETE,cs);
            cv.put(JETON,jet);

            db.insertWithOnConflict(TABLE_USERS,null,cv,SQLiteDatabase.CONFLICT_REPLACE);
        }
        finally {

        }
    }

    // Insert or replace the last update date of a list
    public void insertLastDate(final String name,final long lastD) {

        // NAME is UNIQUE, so CONFLICT_REPLACE keeps one row per list name holding the last date
        // written; a null name writes nothing.
        if (name!=null) {
            SQLiteDatabase db=getWritableDatabase();

            try {

                ContentValues cv=new ContentValues();
                cv.put(NAME,name);
                cv.put(DATE,lastD);

                db.insertWithOnConflict(TABLE_LAST,null,cv,SQLiteDatabase.CONFLICT_REPLACE);
            }
            finally {

            }
        }
    }

    // Insert one agency into agencies table
    public void insertAgency(final Agency agency) {
        // UNIQUE(code) ON CONFLICT REPLACE makes this plain insert replace any agency with the
        // same code; a null agency writes nothing.
        if (agency!=null) {
            SQLiteDatabase db=getWritableDatabase();

            try {
                   ContentValues cv=new ContentValues();
                   cv.put(CODE,agency.getCode());
                   cv.put(CODE_SOCIETE,agency.getCodeSociete());
                   cv.put(LIBELLE,agency.getLibelle());
                   db.insert(TABLE_AGENCIES,null,cv);
            }
            finally {

            }
        }
    }

    public void deleteAgency(final ReferenceCode rc) {
        // Removes the agency whose code equals rc.code; a null rc does nothing.
        if (rc!=null) {
            SQLiteDatabase db=getWritableDatabase();

            try {

        db.delete(TABLE_AGENCIES,CODE+"=?", new String[]{rc.code});


            }
            finally {

            }
        }
    }

    public void deleteAgencies() {
        SQLiteDatabase db=getWritableDatabase();

        try {
            // Empties the agencies table.
            db.delete(TABLE_AGENCIES,null,null);
        }
        finally {

        }
    }

    public  fr.lannedor.rent.model.RentalContract getContract(Context context, AgentCredentials currentUser, String contract_num) {
        fr.lannedor.rent.model.RentalContract contract = new fr.lannedor.rent.model.RentalContract();
        SQLiteDatabase db = getReadableDatabase();

        Cursor c = null;

        try {

            // The 33-column projection is the order readContract indexes directly, for example
            // STATUS at 27, REMOTE_PICKUP_KM at 30 and VGAZ at 32; the method returns null when no
            // row has the number.
            c = db.query(TABLE_CONTRACTS, new String[]{ID, NUMBER, STATE, CATEGORY, OFFICE,
                            VEHICLE, FIRST_NAME, LAST_NAME, EMAIL, ALLOWANCE,
                            ALLOWANCE_ACCEPTED, OTHER_EQUIPMENT, PICKUP_DATE, PICKUP_GAZ,
                            PICKUP_KM, PICKUP_COMMENT, PICKUP_AGENT,
                            PICKUP_AGENT_SIGNATURE, PICKUP_CLIENT_SIGNATURE,
                            RETURN_DATE, RETURN_GAZ, RETURN_KM, RETURN_COMMENT,
                            RETURN_AGENT, RETURN_AGENT_SIGNATURE, RETURN_CLIENT_SIGNATURE,
                            HAS_ACCIDENT, STATUS, UPLOAD_ERROR, ERROR_TIMESTAMP, REMOTE_PICKUP_KM, HAS_BEEN_EDITED, VGAZ},
                    NUMBER + "=?", new String[]{contract_num},
                    null, null, null, null);

            if (c.moveToFirst()) {
                contract = readContract(context, currentUser, c);
                return contract;
            }

        } finally {
            if (c != null) {
                c.close();
            }
        }

        return (null);
    }

    // Read rental contract and all its related information
    public fr.lannedor.rent.model.RentalContract readContract(Context context, AgentCredentials currentUser, Cursor c) {


        // Builds a full contract from a getContract cursor. STATE chooses the mode: 0 treats the
        // contract as pending, making currentUser the pickup agent and reading the pickup
        // signatures; any other state makes currentUser the return agent and reads the return
        // signatures.
        fr.lannedor.rent.model.RentalContract contract = new fr.lannedor.rent.model.RentalContract();

        // Read contract table data
        contract.setNumber(c.getString(1));
        Log.d(TAG,"LogAL DBHelper toContract data number: "+ c.getString(1) );
        contract.setState(c.getInt(2));
        contract.setStatus(c.getInt(27));
        contract.setHasBeenEdited(c.getInt(31));
        contract.setUploadError(c.getInt(28));
        contract.setErrorTimestamp(c.getLong(29));
        contract.setCategory(c.getString(3));
        contract.setOffice(c.getString(4));
        // A NULL vehicle column leaves the contract without a vehicle, which the photo step at the
        // end checks to return early.
        if (!c.isNull(5)) {
            fr.lannedor.rent.model.Vehicle vehicle = new fr.lannedor.rent.model.Vehicle();
            vehicle.setVehicleId(c.getString(5));
            contract.setVehicle(vehicle);
        }
        contract.setFirstname(c.getString(6));
        contract.setLastname(c.getString(7));
        contract.setEmail(c.getString(8));
        contract.setAllowance(c.getInt(9));
        // Booleans are stored as integers; only 1 reads as true.
        contract.setAllowanceAccepted(c.getInt(10) == 1);
        contract.setOtherEquipment(c.getString(11));


        // Dates are parsed only when present, so a contract with no pickup or return yet keeps
        // whatever date a new model starts with.
        if (!c.isNull(12))
            contract.setPickupDate(Long.parseLong(c.getString(12)));

        contract.setPickupGaz(c.getInt(13));
        contract.setPickupKm(c.getInt(14));

        contract.setRemotePickupKm(c.getInt(30));
        contract.setVehicleGaz(c.getString(32));

        contract.setComment(c.getString(15));

        if (!c.isNull(19))
            contract.setReturnDate(Long.parseLong(c.getString(19)));

        contract.setReturnGaz(c.getInt(20));
        contract.setReturnKm(c.getInt(21));
        contract.setReturnComment(c.getString(22));


        if (c.getInt(2) == 0) {
            //Pending
            contract.setPickupAgent(currentUser);
            contract.setAgentSignature(c.getString(17));
            contract.setClientSignature(c.getString(18));
        } else {
            //PickedUp
            contract.setReturnAgent(currentUser);
            contract.setAgentSignature(c.getString(24));
            contract.setClientSignature(c.getString(25));
        }

        contract.setHasAccident(c.getInt(26) == 1);

        // Options
        OptionSection[] categories = OptionSection.loadDefaultSections(context.getResources());

        // Both branches mark stored options on the default sections loaded from resources: a
        // pending contract applies every stored option as required, a picked-up one applies only
        // the options with returned 0 as optional.
        if (c.getInt(2) == 0) {
            // Pending
            ArrayList<CheckOption> options = getContractOptions(contract.getNumber());
            OptionSection.applyRequiredOptions(categories, options);
        } else {
            // PickedUp
            ArrayList<CheckOption> options = getUnreturnedOptions(contract.getNumber());
            OptionSection.applyOptionalOptions(categories, options);
        }
        contract.setSections(categories);
        Log.d(TAG,"LogAL DBHelper toContract data client: "+ contract.getLastname());

        Vehicle vehi= contract.getVehicle();
        if (vehi == null)
            return contract; // a pending contract stored before a vehicle is given to it
        Log.d(TAG,"LogAL DBHelper toContract data vehi id: "+ vehi.getVehicleId());
        // Photos are keyed by vehicle id, so every contract using this vehicle sees the same photo
        // rows; deleted ones are moved to the vehicle's deleted list as in readVehicleBol.
        ArrayList<Damage> listPhotos = getPhotos(vehi.getVehicleId());
        vehi.setPhotos(listPhotos);

        ArrayList<Damage> deletedPhotos = vehi.getDeleted();
        vehi.setDeleted(deletedPhotos);
        Iterator<Damage> i = vehi.getPhotos().iterator();
        while (i.hasNext()) {
            Damage p = i.next();
            if (p.actionType == Damage.ACTION_DELETE) {
                deletedPhotos.add(p);
                i.remove();
            }
        }

        return contract;
    }

    // Read the basic rental contract information
    public static fr.lannedor.rent.model.RentalContract readContractBasic(Cursor c) {

        // Reads the eleven-column projection of queryPendingContracts: index 0 (row id) is
        // skipped, and 1 to 10 are number, state, category, office, vehicle, first name, last
        // name, email, allowance and allowance accepted. Static because it touches only the
        // cursor.
        fr.lannedor.rent.model.RentalContract contract = new fr.lannedor.rent.model.RentalContract();

        // Read contract table data
        contract.setNumber(c.getString(1));
        contract.setState(c.getInt(2));
        contract.setCategory(c.getString(3));
        contract.setOffice(c.getString(4));
        if (!c.isNull(5)) {
            Vehicle vehicle = new Vehicle();
            vehicle.setVehicleId(c.getString(5));
            contract.setVehicle(vehicle);
        }
        contract.setFirstname(c.getString(6));
        contract.setLastname(c.getString(7));
        contract.setEmail(c.getString(8));
        contract.setAllowance(c.getInt(9));
        contract.setAllowanceAccepted(c.getInt(10) == 1);

        return contract;
    }


    // Read rental contract with its pickup information
    public static fr.lannedor.rent.model.RentalContract readFullContract(Cursor c) {

        // Reads the projection of queryPickedUpContracts: after the eleven basic columns come
        // pickup date (11), gaz (12), km (13), comment (14), other equipment (15) and remote
        // pickup km (16).
        fr.lannedor.rent.model.RentalContract contract = new fr.lannedor.rent.model.RentalContract();

        // Read contract table data
        contract.setNumber(c.getString(1));
        contract.setState(c.getInt(2));
        contract.setCategory(c.getString(3));
        contract.setOffice(c.getString(4));
        if (!c.isNull(5)) {
            Vehicle vehicle = new Vehicle();
            vehicle.setVehicleId(c.getString(5));
            contract.setVehicle(vehicle);
        }
        contract.setFirstname(c.getString(6));
        contract.setLastname(c.getString(7));
        contract.setEmail(c.getString(8));
        contract.setAllowance(c.getInt(9));
        contract.setAllowanceAccepted(c.getInt(10) == 1);
        if (!c.isNull(11))
            contract.setPickupDate(Long.parseLong(c.getString(11)));
        contract.setPickupGaz(c.getInt(12));
        contract.setPickupKm(c.getInt(13));
        contract.setRemotePickupKm(c.getInt(16));
        contract.setComment(c.getString(14));
        contract.setOtherEquipment(c.getString(15));

        return contract;
    }

    // Read a contract with its return information, unreturned options and pickup photos
    public  fr.lannedor.rent.model.RentalContract readContractWithOptions(Context context, Cursor c) {

         // Expects basic columns 0 to 8, then return date (9), return gaz (10), return km (11),
         // return comment (12), return agent username (13), agent and client signatures (14, 15)
         // and has accident (16). The return date is parsed unconditionally, so column 9 must hold
         // numeric text.
         fr.lannedor.rent.model.RentalContract contract = new fr.lannedor.rent.model.RentalContract();

        // Read contract table data
        contract.setNumber(c.getString(1));
        contract.setState(c.getInt(2));
        contract.setCategory(c.getString(3));
        contract.setOffice(c.getString(4));
        if (!c.isNull(5)) {
            Vehicle vehicle = new Vehicle();
            vehicle.setVehicleId(c.getString(5));
            contract.setVehicle(vehicle);
        }
        contract.setFirstname(c.getString(6));
        contract.setLastname(c.getString(7));
        contract.setEmail(c.getString(8));
        contract.setReturnDate(Long.parseLong(c.getString(9)));
        contract.setReturnGaz(c.getInt(10));
        contract.setReturnKm(c.getInt(11));
        contract.setReturnComment(c.getString(12));

        // The return agent is rebuilt from the stored username and the contract's office, with the
        // password looked up in users; it is null when no such user is stored.
        String pass=getPassword(c.getString(13),c.getString(4));

        AgentCredentials currentUser =  new AgentCredentials(c.getString(13),pass,c.getString(4),null,null);

        contract.setReturnAgent(currentUser);

        contract.setAgentSignature(c.getString(14));
        contract.setClientSignature(c.getString(15));

        contract.setHasAccident(c.getInt(16) == 1);

        // Options
        ArrayList<CheckOption> options = getUnreturnedOptions(contract.getNumber());
        OptionSection[] categories = OptionSection.loadDefaultSections(context.getResources());
        OptionSection.applyOptionalOptions(categories, options);
        contract.setSections(categories);

        // Only photos flagged IN_PICKUP are attached, and the vehicle column must be non-null
        // since its id is dereferenced here.
        Vehicle vehi= contract.getVehicle();
        ArrayList<Damage> listPhotos = getPickupPhotos(vehi.getVehicleId());
        vehi.setPhotos(listPhotos);

        return contract;
    }

    // Read a contract with its pickup information, options and photos
    public fr.lannedor.rent.model.RentalContract readReturnContract(Context context, Cursor c) {

        // Expects basic columns 0 to 8, then pickup date (9), gaz (10), km (11), comment (12),
        // other equipment (13), pickup agent username (14), agent and client signatures (15, 16),
        // and remote pickup km at 30. The pickup date must be numeric text and the vehicle column
        // non-null.
        fr.lannedor.rent.model.RentalContract contract = new fr.lannedor.rent.model.RentalContract();

        contract.setNumber(c.getString(1));
        contract.setState(c.getInt(2));
        contract.setCategory(c.getString(3));
        contract.setOffice(c.getString(4));
        if (!c.isNull(5)) {
            Vehicle vehicle = new Vehicle();
            vehicle.setVehicleId(c.getString(5));
            contract.setVehicle(vehicle);
        }
        contract.setFirstname(c.getString(6));
        contract.setLastname(c.getString(7));
        contract.setEmail(c.getString(8));
        contract.setPickupDate(Long.parseLong(c.getString(9)));
        contract.setPickupGaz(c.getInt(10));
        contract.setPickupKm(c.getInt(11));
        contract.setRemotePickupKm(c.getInt(30));
        contract.setComment(c.getString(12));
        contract.setOtherEquipment(c.getString(13));

        String pass=getPassword(c.getString(14),c.getString(4));

        AgentCredentials currentUser =  new AgentCredentials(c.getString(14),pass,c.getString(4),null,null);

        contract.setPickupAgent(currentUser);

        contract.setAgentSignature(c.getString(15));
        contract.setClientSignature(c.getString(16));


        // All stored options are applied as required, as for a pending contract in readContract.
        ArrayList<CheckOption> options = getContractOptions(contract.getNumber());
        OptionSection[] categories = OptionSection.loadDefaultSections(context.getResources());
        OptionSection.applyRequiredOptions(categories, options);
        contract.setSections(categories);

        Vehicle vehi= contract.getVehicle();
        ArrayList<Damage> listPhotos = getPhotos(vehi.getVehicleId());
        vehi.setPhotos(listPhotos);

        // Photos whose actionType is ACTION_DELETE are moved from the photo list into the
        // vehicle's deleted list.
        ArrayList<Damage> deletedPhotos = vehi.getDeleted();
        Iterator<Damage> i = vehi.getPhotos().iterator();
        while (i.hasNext()) {
            Damage p = i.next();
            if (p.actionType == Damage.ACTION_DELETE) {
                deletedPhotos.add(p);
                i.remove();
            }
        }

        return contract;
    }

    // Return the contracts with status 3 (waiting for upload)
    public Cursor queryUploadableContracts() {
        SQLiteDatabase db=getReadableDatabase();

        // Contracts with status 3, highest row id first, in 28 columns ending with HAS_ACCIDENT at
        // 26 and HAS_BEEN_EDITED at 27; the caller must close the cursor.
        return(db.query(TABLE_CONTRACTS,new String[] {ID,NUMBER,STATE,CATEGORY,OFFICE,
                            VEHICLE,FIRST_NAME,LAST_NAME,EMAIL,ALLOWANCE,
                            ALLOWANCE_ACCEPTED,OTHER_EQUIPMENT,PICKUP_DATE,PICKUP_GAZ,
                            PICKUP_KM,PICKUP_COMMENT,PICKUP_AGENT,
                            PICKUP_AGENT_SIGNATURE,PICKUP_CLIENT_SIGNATURE,
                            RETURN_DATE,RETURN_GAZ,RETURN_KM,RETURN_COMMENT,
                            RETURN_AGENT,RETURN_AGENT_SIGNATURE,RETURN_CLIENT_SIGNATURE,
                            HAS_ACCIDENT,HAS_BEEN_EDITED},
                STATUS+"=?", new String[]{Integer.toString(3)},
                null, null, ID+" DESC", null));
    }

    // Return all the contracts
    public Cursor queryAllContracts() {
        SQLiteDatabase db=getReadableDatabase();

        // Every contract, unordered. This projection puts REMOTE_PICKUP_KM at 22, so the return
        // comment and every later column sit one index higher than in queryUploadableContracts; an
        // index-based reader written for one does not fit the other.
        return(db.query(TABLE_CONTRACTS,new String[] {ID,NUMBER,STATE,CATEGORY,OFFICE,
                            VEHICLE,FIRST_NAME,LAST_NAME,EMAIL,ALLOWANCE,
                            ALLOWANCE_ACCEPTED,OTHER_EQUIPMENT,PICKUP_DATE,PICKUP_GAZ,
                            PICKUP_KM,PICKUP_COMMENT,PICKUP_AGENT,
                            PICKUP_AGENT_SIGNATURE,PICKUP_CLIENT_SIGNATURE,
                            RETURN_DATE,RETURN_GAZ,RETURN_KM,REMOTE_PICKUP_KM,RETURN_COMMENT,
                            RETURN_AGENT,RETURN_AGENT_SIGNATURE,RETURN_CLIENT_SIGNATURE,
                            HAS_ACCIDENT,STATUS,UPLOAD_ERROR,HAS_BEEN_EDITED},
                null, null, null, null, null, null));
    }

    // Contracts waiting for upload that had an upload error
    public List<fr.lannedor.rent.model.RentalContract> getContractsWithError() {
        SQLiteDatabase db=getReadableDatabase();
        Cursor c=null;
        // Keeps contracts with status 3 that carry an error code other than 0 or a timestamp above
        // 0. Fields are read by column name below, so the projection order does not matter here.
        c=db.query(TABLE_CONTRACTS,new String[] {ID,NUMBER,STATE,STATUS,CATEGORY,OFFICE,
                        VEHICLE,FIRST_NAME,LAST_NAME,EMAIL,ALLOWANCE,
                        ALLOWANCE_ACCEPTED,OTHER_EQUIPMENT,PICKUP_DATE,PICKUP_GAZ,
                        PICKUP_KM,PICKUP_COMMENT,PICKUP_AGENT,
                        PICKUP_AGENT_SIGNATURE,PICKUP_CLIENT_SIGNATURE,
                        RETURN_DATE,RETURN_GAZ,RETURN_KM,RETURN_COMMENT,
                        RETURN_AGENT,RETURN_AGENT_SIGNATURE,RETURN_CLIENT_SIGNATURE,
                        HAS_ACCIDENT,HAS_BEEN_EDITED},
                "("+UPLOAD_ERROR+"!=?  OR "+ ERROR_TIMESTAMP +" > ?) AND "+STATUS+" = ?", new String[]{String.valueOf(0),String.valueOf(0),Integer.toString(3)},
                null, null, null, null);

        List<RentalContract> contractList = new ArrayList<>();


        if(c.moveToFirst()) {
            do {
                fr.lannedor.rent.model.RentalContract rc=new RentalContract();
                // A vehicle is attached to every contract, with a null id when the column is NULL.
                Vehicle vc=new Vehicle();
                rc.setNumber(c.getString(c.getColumnIndex(NUMBER)));
                rc.setState(c.getInt(c.getColumnIndex(STATE)));
                rc.setStatus(c.getInt(c.getColumnIndex(STATUS)));
                rc.setCategory(c.getString(c.getColumnIndex(CATEGORY)));
                rc.setOffice(c.getString(c.getColumnIndex(OFFICE)));
                vc.setVehicleId(c.getString(c.getColumnIndex(VEHICLE)));
                rc.setVehicle(vc);
                rc.setFirstname(c.getString(c.getColumnIndex(FIRST_NAME)));
                rc.setLastname(c.getString(c.getColumnIndex(LAST_NAME)));
                rc.setEmail(c.getString(c.getColumnIndex(EMAIL)));
                rc.setAllowance(c.getInt(c.getColumnIndex(ALLOWANCE)));
                rc.setAllowanceAccepted(c.getInt(c.getColumnIndex(ALLOWANCE_ACCEPTED)) == 1);
                rc.setOtherEquipment(c.getString(c.getColumnIndex(OTHER_EQUIPMENT)));
                // getLong converts the dates stored as text.
                rc.setPickupDate(c.getLong(c.getColumnIndex(PICKUP_DATE)));
                rc.setPickupGaz(c.getInt(c.getColumnIndex(PICKUP_GAZ)));
                rc.setPickupKm(c.getInt(c.getColumnIndex(PICKUP_KM)));
                rc.setComment(c.getString(c.getColumnIndex(PICKUP_COMMENT)));
                // Agents carry only their stored username; the other credential fields stay null.
                AgentCredentials ac=new AgentCredentials(c.getString(c.getColumnIndex(PICKUP_AGENT)),null,null,null,null);
                rc.setPickupAgent(ac);
                rc.setReturnDate(c.getLong(c.getColumnIndex(RETURN_DATE)));
                rc.setReturnGaz(c.getInt(c.getColumnIndex(RETURN_GAZ)));
                rc.setReturnKm(c.getInt(c.getColumnIndex(RETURN_KM)));
                rc.setReturnComment(c.getString(c.getColumnIndex(RETURN_COMMENT)));
                AgentCredentials ac2=new AgentCredentials(c.getString(c.getColumnIndex(RETURN_AGENT)),null,null,null,null);
                rc.setReturnAgent(ac2);
                rc.setHasAccident(c.getInt(c.getColumnIndex(HAS_ACCIDENT)) == 1);
                rc.setHasBeenEdited(c.getInt(c.getColumnIndex(HAS_BEEN_EDITED)));
                // State 1 takes the return signatures; any other state takes the pickup ones.
                if(rc.getState() == 1) {
                    rc.setAgentSignature(c.getString(c.getColumnIndex(RETURN_AGENT_SIGNATURE)));
                    rc.setClientSignature(c.getString(c.getColumnIndex(RETURN_CLIENT_SIGNATURE)));
                } else {
                    rc.setAgentSignature(c.getString(c.getColumnIndex(PICKUP_AGENT_SIGNATURE)));
                    rc.setClientSignature(c.getString(c.getColumnIndex(PICKUP_CLIENT_SIGNATURE)));
                }

                contractList.add(rc);
            } while (c.moveToNext());
        }
        // Logged after the loop, then closed; the returned list is empty when nothing matches.
        Log.d(TAG + " getContractsWithError()",DatabaseUtils.dumpCursorToString(c));
        c.close();
        return contractList;
    }

    // Return the pending contracts with status 0 => NUMBER DESC
    public Cursor queryPendingContracts() {
        SQLiteDatabase db=getReadableDatabase();

        // Pending (state 0) contracts still at status 0, sorted by contract number descending as
        // text, so "900" comes before "1000"; the columns fit readContractBasic.
        return(db.query(TABLE_CONTRACTS,new String[] {ID,NUMBER,STATE,CATEGORY,OFFICE,VEHICLE,FIRST_NAME,LAST_NAME,EMAIL,ALLOWANCE,ALLOWANCE_ACCEPTED},
                STATE+"=?" + " AND "+STATUS+"=?", new String[]{Integer.toString(0),Integer.toString(0)},
                null, null, NUMBER+" DESC", null));
    }

    // Return the picked up contracts with status 0 => NUMBER DESC (=> Return form )
    public Cursor queryPickedUpContracts() {
        SQLiteDatabase db=getReadableDatabase();

        // Picked-up (state 1) contracts at status 0, sorted by number descending as text; the
        // columns fit readFullContract.
        return(db.query(TABLE_CONTRACTS,new String[] {ID,NUMBER,STATE,CATEGORY,OFFICE,VEHICLE,FIRST_NAME,LAST_NAME,EMAIL,ALLOWANCE,ALLOWANCE_ACCEPTED,
                    PICKUP_DATE,PICKUP_GAZ,PICKUP_KM,PICKUP_COMMENT,OTHER_EQUIPMENT,REMOTE_PICKUP_KM},
                STATE+"=?" + " AND "+STATUS+"=?", new String[]{Integer.toString(1),Integer.toString(0)},
                null, null, NUMBER+" DESC", null));
    }

    // Select a vehicle by id
    public fr.lannedor.rent.model.Vehicle getVehicle(String vid) {
    SQLiteDatabase db=getReadableDatabase();

    Cursor c=null;

    try {

         // Looks up an agency vehicle by id with the eight columns readVehicle indexes, and
         // returns null when none matches.
         c=db.query(TABLE_VEHICLES,new String[] {ID,NUMBER_PLATE,CATEGORY,DESCR,GASOLINE,GAZ,KM,STATUS},
                        ID+"=?", new String[]{vid}, null, null, null, null);

         if (c.moveToFirst()) {
                fr.lannedor.rent.model.Vehicle vt=readVehicle(c);

                return(vt);
            }
    }

finally {
        if (c!=null) {
                c.close();
                }
    }

      return(null);
}

    // Select a vehicle with number plate
    public fr.lannedor.rent.model.Vehicle getVehicleByPlate(String vnplate) {
        SQLiteDatabase db=getReadableDatabase();

        Cursor c=null;

        try {

            // Same as getVehicle but keyed on the plate, which is UNIQUE, so at most one row
            // matches.
            c=db.query(TABLE_VEHICLES,new String[] {ID,NUMBER_PLATE,CATEGORY,DESCR,GASOLINE,GAZ,KM,STATUS},
                    NUMBER_PLATE+"=?", new String[]{vnplate}, null, null, null, null);

            if (c.moveToFirst()) {
                fr.lannedor.rent.model.Vehicle vt=readVehicle(c);

                return(vt);
            }
        }

        finally {
            if (c!=null) {
                c.close();
            }
        }

        return(null);
    }

    // Check whether a vehicle with this number plate exists (mode 0: vehicles, 1: vehicles BOL, 2: vehicles EOL)
    public Boolean hasVehicle(int mode, String numberPlate) {
        SQLiteDatabase db=getReadableDatabase();

        Cursor c=null;
        String table=null;
        // Mode 0 picks vehicles, 1 vehiclesBOL and 2 vehiclesEOL. Plates are UNIQUE in all three,
        // so at most one row matches, and the id columns are NOT NULL, so any match returns true.
        if (mode==0) {
            table=TABLE_VEHICLES;
        }
        else if (mode==1) {
            table=TABLE_VEHICLES_BOL;
        }
        else if (mode==2) {
            table=TABLE_VEHICLES_EOL;
        }

        try {
            c=db.query(table,new String[] {ID},
                    NUMBER_PLATE+"=?", new String[]{numberPlate}, null, null, null, null);

            if (c.moveToFirst()) {
                if (c.getString(0)!=null) {
                    return true;
                }
                else {
                    return false;
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return false;
    }

    // Read vehicle from a cursor
    public static fr.lannedor.rent.model.Vehicle readVehicle(Cursor c) {
        fr.lannedor.rent.model.Vehicle vt=new fr.lannedor.rent.model.Vehicle();

        // Indexes 0 to 7 follow the vehicle projections used in this class. COLOR is read only
        // when the cursor has it, since getColumnIndex gives -1 otherwise, so the same reader
        // serves the agency vehicles table, which has no color column.
        vt.setVehicleId(c.getString(0));
        vt.setNumberPlate(c.getString(1));
        vt.setCategory(c.getString(2));
        vt.setDescription(c.getString(3));
        vt.setGasoline(c.getString(4));
        vt.setGaz(c.getInt(5));
        vt.setKm(c.getInt(6));
        vt.setStatus(c.getInt(7));
        if (c.getColumnIndex(COLOR) != -1)
        vt.setColor(c.getString(c.getColumnIndex(COLOR)));

        return vt;
    }

    // Return all the vehicles of the agency
    public Cursor queryAllVehicles() {
        // A null category makes queryVehiclesByCategory apply no filter.
        return(queryVehiclesByCategory(null));
}

// Return the vehicles of the contract's category group not used by a BOL vehicle with status 2
    public Cursor queryAvailableVehicles(String category) {
        SQLiteDatabase db=getReadableDatabase();
        List<String> args=new ArrayList<String>();
        String[] columns={ID,NUMBER_PLATE,CATEGORY,DESCR,GASOLINE,GAZ,KM,STATUS} ;
        StringBuilder where=new StringBuilder();
        // Add all category conditions
        if (VehicleCategories.isCategoryLetter(category)) {
            // The category argument only chooses which list to match: every entry of
            // categoryLetters when it is a category letter, every entry of categoryCodes
            // otherwise. Each entry adds one "category=?" term joined by OR, so a three-entry list
            // gives (category=? OR category=? OR category=?) with the entries bound in order.
            args.addAll(Arrays.asList(VehicleCategories.categoryLetters));
        } else {
            args.addAll(Arrays.asList(VehicleCategories.categoryCodes));
        }
        where.append("(");
        boolean first=true;
        for (int i = 0; i < args.size(); i++) {
            if (!first) {
                where.append(" OR ");
            } else {
                first=false;
            }

            where.append(CATEGORY);
            where.append("=?");
        }
        where.append(")");
        // Exclude the number plates of the BOL vehicles waiting for upload
        List<String> usedVehicles = getPendingVehicleNumberPlates();
        // Each plate of a BOL vehicle with status 2 adds a "numberPlate !=?" term joined by AND,
        // and its value goes into args after the category entries, so placeholders and arguments
        // stay in the same order. Example: plates P1 and P2 append AND (numberPlate !=? AND
        // numberPlate !=?) with P1 and P2 as the last two arguments.
        if (!usedVehicles.isEmpty()) {
            boolean firstHere = true;
            where.append(" AND (");
            for (String numberPlate: usedVehicles) {
                if (!firstHere) {
                    where.append(" AND ");
                } else {
                    firstHere = false;
                }
                where.append(NUMBER_PLATE);
                where.append(" !=?");
                args.add(numberPlate);
            }
            where.append(")");
        }

        String selection = where.toString();
        // When the given array is too small, toArray allocates a new one of the full size, so
        // every argument is passed.
        String[] selectionArgs = args.toArray(new String[args.size()-1]);

        return(db.query(TABLE_VEHICLES,columns,
                selection, selectionArgs,
                null, null, NUMBER_PLATE+" ASC", null));
    }

    // Return the vehicles of the agency, filtered by the category group when a category is given
    public Cursor queryVehiclesByCategory(String category) {
        // With a non-null category, builds the same category and pending-plate clause as
        // queryAvailableVehicles; with null, the where clause and argument array stay empty and
        // every agency vehicle is returned. Results are ordered by category, then plate.
        SQLiteDatabase db=getReadableDatabase();

        String[] columns={ID,NUMBER_PLATE,CATEGORY,DESCR,GASOLINE,GAZ,KM,STATUS} ;
        String where = null;
        List<String> args = new ArrayList<>();

        if (category!=null) {

            StringBuilder whereBuilder=new StringBuilder();

            // Add all category conditions
            if (VehicleCategories.isCategoryLetter(category)) {
                args.addAll(Arrays.asList(VehicleCategories.categoryLetters));
            } else {
                args.addAll(Arrays.asList(VehicleCategories.categoryCodes));
            }
            whereBuilder.append("(");
            boolean first=true;
            for (int i = 0; i < args.size(); i++) {
                if (!first) {
                    whereBuilder.append(" OR ");
                } else {
                    first=false;
                }

                whereBuilder.append(CATEGORY);
                whereBuilder.append("=?");
            }
            whereBuilder.append(")");
            // Exclude the number plates of the BOL vehicles waiting for upload
            List<String> usedVehicles = getPendingVehicleNumberPlates();
            if (!usedVehicles.isEmpty()) {
                boolean firstHere = true;
                whereBuilder.append(" AND (");
                for (String numberPlate: usedVehicles) {
                    if (!firstHere) {
                        whereBuilder.append(" AND ");
                    } else {
                        firstHere = false;
                    }
                    whereBuilder.append(NUMBER_PLATE);
                    whereBuilder.append(" !=?");
                    args.add(numberPlate);
                }
                whereBuilder.append(")");
            }

            where = whereBuilder.toString();
        }
        String[] whereArgs =  args.toArray(new String[args.size()]);
        return(db.query(TABLE_VEHICLES,columns,
                where, whereArgs,
                    null, null, CATEGORY+" ASC, "+NUMBER_PLATE+" ASC", null));
    }

    // Return all the vehicles of the agency
    public Cursor queryVehiclesSummary() {
        SQLiteDatabase db=getReadableDatabase();

        // Unordered cursor over all agency vehicles, in the column order readVehicle indexes.
        return(db.query(TABLE_VEHICLES,new String[] {ID,NUMBER_PLATE,CATEGORY,DESCR,GASOLINE,GAZ,KM,STATUS},
                null, null, null, null, null, null));
    }

    // Count number of contracts in a particular state with status 3
    public long countContracts(int state) {
        long count=0;

        SQLiteDatabase db=getWritableDatabase();

        Cursor c=null;

        try {
            // Counts rows with the given state among contracts waiting for upload (status 3);
            // returns 0 when none match.
            c=db.rawQuery("SELECT COUNT(*) FROM contracts WHERE "
                              +STATE + "=" +Integer.toString(state)
                              +" AND "+ STATUS +"=" +Integer.toString(3),null);

            if (c.moveToFirst()) {
               count=c.getInt(0);
            }
        }
        finally {
            if (c!=null) {
                c.close();
            }
        }

        return(count);
    }


    // Count number of contracts with state 1 and status 3
    public long countContractsPending() {
        long count=0;

        SQLiteDatabase db=getWritableDatabase();


        try {

            String rawQuery="SELECT COUNT(*) FROM contracts WHERE "+STATE+"=?  AND "+STATUS+"=?";
            String[] where = {Integer.toString(1), Integer.toString(3)};
            // Counts picked-up contracts waiting for upload (state 1, status 3); longForQuery
            // returns the single value of the first row.
            count=DatabaseUtils.longForQuery(db,rawQuery,where);

        }
        finally {
        }

        return(count);
    }



    // Select the agency for a given code
    public ReferenceCode getAgency(String code) {
        SQLiteDatabase db=getReadableDatabase();
        // The limit is passed as the text "1"; codes are UNIQUE anyway, so at most one agency
        // matches, and null is returned when none does.
        String lim=new Integer(1).toString();

        Cursor c=null;

        try {
            c=db.query(TABLE_AGENCIES,new String[] {CODE,CODE_SOCIETE,LIBELLE},
                    CODE+"=?", new String[]{code}, null, null, null, lim);

            if (c.moveToFirst()) {
                ReferenceCode ace=readAgency(c);

                return(ace);
            }
        }

        finally {
            if (c!=null) {
                c.close();
            }
        }

        return(null);
    }

    // Select an Arraylist of agencies for a given agency code
    public ArrayList<ReferenceCode> getAgencies(String code) {
        SQLiteDatabase db=getReadableDatabase();

        ArrayList<ReferenceCode> lst=new ArrayList<ReferenceCode>();

        Cursor c=null;

        try {
            // Codes are unique, so the list holds at most one agency, and it is empty when the
            // code is unknown.
            c=db.query(TABLE_AGENCIES,new String[] {CODE,CODE_SOCIETE,LIBELLE},
                    CODE+"=?", new String[]{code}, null, null, null, null);

            if (c.moveToFirst()) {
                    do {
                        ReferenceCode m=readAgency(c);
                        lst.add(m);

                    } while (c.moveToNext());
                }
        } finally {
                 if (c != null) {
                        c.close();
                 }
        }

            return lst;
        }


    // Delete a contract by ID (the primary key, so one row at most: Android's SQLite takes no LIMIT on DELETE)
    public void deleteContract(String cid,String state) {
        SQLiteDatabase db=getWritableDatabase();

        try {
            // Both the id and the state must match, so a row whose state has changed stays in
            // place.
            db.delete(TABLE_CONTRACTS, ID + "=? AND " + STATE + "=?", new String[]{cid,state});

        }
        finally {

        }
    }

    // Delete all the contracts
    public void deleteContracts() {
        SQLiteDatabase db=getWritableDatabase();

        try {
            // Empties the contracts table, whatever the rows' status.
            db.delete(TABLE_CONTRACTS, null, null);

        }
        finally {

        }
    }

    // Delete all the contracts with status 1
    public void deleteContractsWithStatus1() {
        SQLiteDatabase db=getWritableDatabase();

        try {
            db.delete(TABLE_CONTRACTS, STATUS + "=?", new String[]{Integer.toString(1)});

        }
        finally {

        }
    }

    // Delete all the contracts with same state and status
    public void deleteContractsByState(int st,int status) {
        SQLiteDatabase db=getWritableDatabase();

        try {
            db.delete(TABLE_CONTRACTS, STATE + "=?"+ " AND "+ STATUS + "=?", new String[]{Integer.toString(st),Integer.toString(status)});

        }
        finally {

        }
    }

    // Delete one user by name and office
    public void deleteUser(final String name,final String off) {
        if (name!=null && off!=null) {
            SQLiteDatabase db=getWritableDatabase();

            try {

                // Needs both the name and the office; a null in either deletes nothing.
                db.delete(TABLE_USERS, USERNAME + "=? AND " + OFFICE + "=?", new String[]{name,off});

            }
            finally {

            }
        }
    }

    // Select the password of a user
    public String getPassword(String id,String offic) {
        SQLiteDatabase db=getReadableDatabase();

        Cursor c=null;

        try {
            // Returns the stored password for the username and office, or null when no such user
            // is stored.
            c=db.query(TABLE_USERS,new String[] {PASSWORD},
                   USERNAME+"=? AND "+OFFICE+"=?", new String[]{id,offic}, null, null, null, null);

            if (c.moveToFirst()) {
              String pass=c.getString(0);

                return(pass);
            }
        }

        finally {
            if (c!=null) {
                c.close();
            }
        }

        return(null);
    }

    // Select token(jeton) for a given  user
    public String getJeton(final String un,final String up,final String code) {
        SQLiteDatabase db=getReadableDatabase();

        Cursor c=null;

        try {
            // The token is returned only when username, password and office all match a stored
            // row; otherwise the result is null.
            c=db.query(TABLE_USERS,new String[] {ID,JETON},
                    USERNAME+"=? AND "+PASSWORD+"=? AND "+OFFICE+"=?", new String[]{un,up,code}, null, null, null, null);

            if (c.moveToFirst()) {
                String jea=c.getString(1);

                return(jea);
            }
        }

        finally {
            if (c!=null) {
                c.close();
            }
        }

        return(null);
    }

    // Read an agency from a cursor
    public static ReferenceCode readAgency(Cursor c) {
        ReferenceCode ace=new ReferenceCode();

        // Column order code, society code, label, as projected by getAgency and getAgencies.
        ace.code=c.getString(0);
        ace.societyCode=c.getString(1);
        ace.label=c.getString(2);

        return ace;
    }

    // Number plates of the BOL vehicles with status 2
    public List<String> getPendingVehicleNumberPlates() {
        SQLiteDatabase db=getWritableDatabase();
        Cursor cursor = null;
        List<String> results = new ArrayList<>();
        // Feeds the exclusion clauses of the vehicle queries; returns an empty list when no BOL
        // vehicle has status 2.
        String rawQuery = "SELECT " + NUMBER_PLATE +
                " FROM " + TABLE_VEHICLES_BOL + " WHERE " + STATUS + "=" + Integer.toString(2);
        try {
            cursor = db.rawQuery(rawQuery, null);
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(NUMBER_PLATE);
                do {
                    results.add(cursor.getString(columnIndex));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return results;
    }

    // Insert one rental contract into contracts table; state is 0 for "PENDING", 1 otherwise
    public void insertContract(fr.lannedor.rent.model.RentalContract contract,String state,int status) {


        // "PENDING" gives 1 here and the XOR flips it to 0; any other string gives 0, flipped to
        // 1. A null state throws at equals.
        int stateCode=state.equals("PENDING")?1:0;
        stateCode=stateCode^1;

        // Only header fields are stored: pickup and return columns stay NULL until the update
        // methods fill them, and the error code and timestamp start at 0, so the upload selectors
        // apply no delay to the row.
        if (contract!=null) {
            SQLiteDatabase db=getWritableDatabase();

            try {

                ContentValues cv=new ContentValues();

                cv.put(NUMBER,contract.getNumber());
                cv.put(STATE,stateCode);
                cv.put(STATUS,status);
                cv.put(HAS_BEEN_EDITED,contract.getHasBeenEdited());
                cv.put(CATEGORY,contract.getCategory());
                cv.put(OFFICE,contract.getOffice());
                if (contract.getVehicle()!=null)
                    cv.put(VEHICLE,contract.getVehicle().getVehicleId());

                cv.put(FIRST_NAME,contract.getFirstname());
                cv.put(LAST_NAME,contract.getLastname());
                cv.put(EMAIL,contract.getEmail());

                cv.put(ALLOWANCE,contract.getAllowance());
                cv.put(ALLOWANCE_ACCEPTED,(contract.isAllowanceAccepted()==true)?1:0);
                cv.put(UPLOAD_ERROR, 0);
                cv.put(ERROR_TIMESTAMP, 0);

                // NUMBER is UNIQUE with ON CONFLICT REPLACE, so inserting a number already present
                // replaces the whole row and clears any pickup or return data it had.
                db.insert(TABLE_CONTRACTS,null,cv);
            }
            finally {
            }
        }
    }

    // Update a contract table
    public void updateContract(fr.lannedor.rent.model.RentalContract contract) {
        if (contract!=null) {
            // Writes the common fields, then the pickup columns when state is 0 or the return
            // columns otherwise, matching the row by contract number. The vehicle must be set, as
            // must the pickup or return agent of the chosen mode, since each is dereferenced.
            String nbr=contract.getNumber();

            SQLiteDatabase db=getWritableDatabase();

            try {
                  ContentValues cv=new ContentValues();

                  cv.put(STATE,contract.getState());
                  cv.put(STATUS,contract.getStatus());
                  cv.put(HAS_BEEN_EDITED,contract.getHasBeenEdited());

                  cv.put(CATEGORY,contract.getCategory());
                  cv.put(OFFICE,contract.getOffice());

                  cv.put(VEHICLE,contract.getVehicle().getVehicleId());

                  cv.put(EMAIL,contract.getEmail());

                  cv.put(UPLOAD_ERROR,contract.getUploadError());
                  cv.put(ERROR_TIMESTAMP,Long.toString(contract.getErrorTimestamp()));

                if (contract.getState() == 0) {
                  cv.put(ALLOWANCE,contract.getAllowance());
                  cv.put(ALLOWANCE_ACCEPTED,contract.isAllowanceAccepted());

                  cv.put(PICKUP_AGENT,contract.getPickupAgent().username);
                  cv.put(PICKUP_DATE,Long.toString(contract.getPickupDate()));
                  cv.put(PICKUP_GAZ,contract.getPickupGaz());
                  cv.put(PICKUP_KM,contract.getPickupKm());

                  cv.put(PICKUP_AGENT_SIGNATURE,contract.getAgentSignature());
                  cv.put(PICKUP_CLIENT_SIGNATURE,contract.getClientSignature());

                    // Null comments and equipment are left out of the update, so the stored values
                    // remain.
                    if (contract.getComment()!=null)
                        cv.put(PICKUP_COMMENT,contract.getComment());

                    if (contract.getOtherEquipment()!=null)
                        cv.put(OTHER_EQUIPMENT,contract.getOtherEquipment());

                    // The vehicle gas value is stored only when it differs from the vehicle's own
                    // gasoline field.
                    if (contract.getVehicleGaz()!=null && (!contract.getVehicleGaz().equals(contract.getVehicle().getGasoline()))) {
                        cv.put(VGAZ,contract.getVehicleGaz());
                    }
                } else {
                    cv.put(RETURN_AGENT,contract.getReturnAgent().username);
                    cv.put(RETURN_DATE,Long.toString(contract.getReturnDate()));
                    cv.put(RETURN_GAZ,contract.getReturnGaz());
                    cv.put(RETURN_KM,contract.getReturnKm());

                    cv.put(RETURN_AGENT_SIGNATURE,contract.getAgentSignature());
                    cv.put(RETURN_CLIENT_SIGNATURE,contract.getClientSignature());

                    if (contract.getReturnComment()!=null)
                        cv.put(RETURN_COMMENT,contract.getReturnComment());

                    cv.put(HAS_ACCIDENT,contract.isHasAccident());
                }

                db.update(TABLE_CONTRACTS,cv,NUMBER+"=?", new String[]{contract.getNumber()});
                cv.clear();

                OptionSection[] os=contract.getSections();

                // Options are replaced as a whole: every row of the number is deleted, then the
                // checked options are inserted with their returned flag. A null sections array
                // leaves the stored options untouched.
                if (os!=null) {
                  deleteOptions(contract.getNumber());
                  insertOptions(os,contract.getNumber());
                }

                fr.lannedor.rent.model.Vehicle vt=contract.getVehicle();
                ArrayList<Damage> lst=vt.getPhotos();

                // Insert the photos not yet stored, update the status of the others
                if (lst!=null) {
                    // The stored photo list is fetched again for each photo, so one inserted
                    // earlier in this loop is seen by later passes; a name already stored gets its
                    // status set to the photo's actionType, and a new name is inserted.
                    for (Damage pt : lst) {
                        ArrayList<Damage> photoList = getPhotos(contract.getVehicle().getVehicleId());
                        if (photoList.size() > 0) {
                            Boolean notFound = true;
                            for (Damage photo : photoList) {
                                if (photo.name.equals(pt.name)) {
                                    notFound = false;
                                    break;
                                }
                            }
                            if (notFound) {
                                insertPhoto(pt, contract.getVehicle().getVehicleId());
                            } else {
                                updatePhotoStatus(pt.name, pt.actionType);
                            }
                        } else {
                            insertPhoto(pt, contract.getVehicle().getVehicleId());
                        }
                    }
                }

                lst = vt.getDeleted();
                if (lst!=null) {
                    // An empty deleted list removes the vehicle's status-0 photos through
                    // deletePhotosOfVehicle; a non-empty list is merged by name like the photo
                    // list, recording each deleted photo's actionType as its status.
                    if (lst.size()==0) {
                        deletePhotosOfVehicle(contract.getVehicle().getVehicleId());
                    }
                    else {
                        for (Damage pt : lst) {
                            ArrayList<Damage> photoList = getPhotos(contract.getVehicle().getVehicleId());
                            if (photoList.size() > 0) {
                                Boolean notFound = true;
                                for (Damage photo : photoList) {
                                    if (photo.name.equals(pt.name)) {
                                        notFound = false;
                                        break;
                                    }
                                }
                                if (notFound) {
                                    insertPhoto(pt, contract.getVehicle().getVehicleId());
                                } else {
                                    updatePhotoStatus(pt.name, pt.actionType);
                                }
                            } else {
                                insertPhoto(pt, contract.getVehicle().getVehicleId());
                            }
                        }
                    }
                }

            }
            finally {

            }
        }
    }

    public void updateContractStatus(String id,int st)
    {

        // Sets only the status of the contract with this number; a null number does nothing.
        if (id!=null) {

            SQLiteDatabase db=getWritableDatabase();

            try {


                ContentValues cv=new ContentValues();


                cv.put(STATUS,st);

                db.update(TABLE_CONTRACTS,cv,NUMBER+"=?", new String[]{id});
                cv.clear();

            }
            finally {

            }
        }
    }

    public void updateContractStateAndStatus(String id,int state,int status)
    {

        if (id!=null) {

            SQLiteDatabase db=getWritableDatabase();

            try {
                ContentValues cv=new ContentValues();
                cv.put(STATE, state);
                cv.put(STATUS, status);

                // Logs the changed row count, which is 0 when the number is unknown.
                int nbrows=db.update(TABLE_CONTRACTS,cv,NUMBER+"=?", new String[]{id});
                Log.e("nbRowUpdated",""+nbrows);

                cv.clear();

            }
            finally {

            }
        }

    }

    //Update Contract State
    public void updateContractState(String id,int st)
    {

        // Sets only the state of the contract with this number; a null number does nothing.
        if (id!=null) {

            SQLiteDatabase db=getWritableDatabase();

            try {
                ContentValues cv=new ContentValues();
                cv.put(STATE, st);

                int nbrows=db.update(TABLE_CONTRACTS,cv,NUMBER+"=?", new String[]{id});
                Log.e("nbRowUpdated",""+nbrows);

                cv.clear();

            }
            finally {

            }
        }

    }

    // Update a contract table (Pickup mode only)
    public void updateContractPickup(fr.lannedor.rent.model.RentalContract contract) {
        // Writes only the state, email, vehicle and pickup half. Unlike updateContract, it adds an
        // options row for each checked option without deleting earlier ones, so a second call for
        // the same contract stores each option again, each time with the default returned 1.
        if (contract!=null) {

            SQLiteDatabase db=getWritableDatabase();

            try {
                ContentValues cv=new ContentValues();

                cv.put(STATE,contract.getState());
                cv.put(EMAIL,contract.getEmail());
                cv.put(VEHICLE,contract.getVehicle().getVehicleId());

                cv.put(PICKUP_AGENT,contract.getPickupAgent().username);
                cv.put(PICKUP_DATE,Long.toString(contract.getPickupDate()));
                cv.put(PICKUP_GAZ,contract.getPickupGaz());
                cv.put(PICKUP_KM,contract.getPickupKm());
                cv.put(PICKUP_AGENT_SIGNATURE,contract.getAgentSignature());
                cv.put(PICKUP_CLIENT_SIGNATURE,contract.getClientSignature());
                if (contract.getComment()!=null)
                    cv.put(PICKUP_COMMENT,contract.getComment());
                if (contract.getOtherEquipment()!=null)
                    cv.put(OTHER_EQUIPMENT,contract.getOtherEquipment());

                if (contract.getVehicleGaz()!=null && (!contract.getVehicleGaz().equals(contract.getVehicle().getGasoline()))) {
                    cv.put(VGAZ, contract.getVehicleGaz());
                }

                db.update(TABLE_CONTRACTS,cv,NUMBER+"=?", new String[]{contract.getNumber()});
                cv.clear();

                OptionSection[] os=contract.getSections();

                if (os!=null) {
                    for (OptionSection s : os) {
                        for (CheckOption opt : s.options) {
                            if (opt.isChecked()) {
                                cv.put(NUMBER, contract.getNumber());
                                cv.put(VALUE, opt.getDescr());
                                db.insert(TABLE_OPTIONS, null, cv);
                                cv.clear();
                            }
                        }
                    }
                }

                fr.lannedor.rent.model.Vehicle vt=contract.getVehicle();
                ArrayList<Damage> lst=vt.getPhotos();

                if (lst!=null) {
                    for (Damage pt : lst) {
                        // Only photos with ACTION_NEW are inserted; photos in the deleted list get
                        // status 0 through resetPhotoStatus, which deletePhotosOfVehicle later
                        // removes.
                        if (pt.actionType == Damage.ACTION_NEW) {
                          insertPhoto(pt,contract.getVehicle().getVehicleId());
                        }
                    }
                }

                lst = vt.getDeleted();
                if (lst!=null) {
                    for (Damage pt: lst) {
                        resetPhotoStatus(pt);
                    }
                }

            }
            finally {

            }
        }
    }

    // Update a contract table (Return mode only)
    public void updateContractReturn(fr.lannedor.rent.model.RentalContract contract) {
        // Writes the state and return half, storing has-accident as 1 or 0; a null return comment
        // keeps the stored one.
        if (contract!=null) {

            SQLiteDatabase db=getWritableDatabase();

            try {
                ContentValues cv=new ContentValues();

                cv.put(STATE,contract.getState());
                cv.put(RETURN_AGENT,contract.getReturnAgent().username);
                cv.put(RETURN_DATE,Long.toString(contract.getReturnDate()));
                cv.put(RETURN_GAZ,contract.getReturnGaz());
                cv.put(RETURN_KM,contract.getReturnKm());
                cv.put(HAS_ACCIDENT,(contract.isHasAccident())?1:0);
                cv.put(RETURN_AGENT_SIGNATURE,contract.getAgentSignature());
                cv.put(RETURN_CLIENT_SIGNATURE,contract.getClientSignature());
                if (contract.getReturnComment()!=null)
                    cv.put(RETURN_COMMENT,contract.getReturnComment());

                db.update(TABLE_CONTRACTS,cv,NUMBER+"=?", new String[]{contract.getNumber()});
                cv.clear();

                OptionSection[] os=contract.getSections();

                if (os!=null) {
                    for (OptionSection s : os) {
                        for (CheckOption opt : s.options) {
                            if (opt.isChecked()) {
                                // A checked option that was not returned gets returned 0 on its
                                // existing row, matched by number and description, which makes
                                // getUnreturnedOptions list it; returned options keep their flag.
                                if (!opt.isReturned()) {
                                    cv.put(RETURNED,0);
                                    db.update(TABLE_OPTIONS, cv, NUMBER+"=? AND "+VALUE+"=?", new String[]{contract.getNumber(),opt.getDescr()});
                                    cv.clear();
                                }

                            }
                        }
                    }
                }

                fr.lannedor.rent.model.Vehicle vt=contract.getVehicle();
                ArrayList<Damage> lst=vt.getPhotos();

                if (lst!=null) {
                    for (Damage pt : lst) {
                        // Every photo that is not ACTION_OLD is inserted as a pickup photo with
                        // IN_PICKUP 1; a name already stored makes that insert fail, and the
                        // existing row keeps its flag.
                        if (pt.actionType != Damage.ACTION_OLD) {
                            insertPickupPhoto(pt,contract.getVehicle().getVehicleId());
                        }
                    }
                }

            }
            finally {

            }
        }
    }

    // Check whether a contract with a given number exists
    public Boolean hasContract(String id) {
        SQLiteDatabase db=getReadableDatabase();

        Cursor c=null;

        try {
            // True when a row with this number exists; NUMBER is NOT NULL, so a found row always
            // has a non-null value.
            c=db.query(TABLE_CONTRACTS,new String[] {ID,NUMBER},
                    NUMBER+"=?", new String[]{id}, null, null, null, null);

            if (c.moveToFirst()) {
                String id2=c.getString(1);

                if (id2!=null) {
                    return true;
                }
                else {
                    return false;
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return false;
    }

    // Insert the checked options of the sections into option table
    public void insertOptions(final OptionSection[] os, final String number) {
        // Inserts one row per checked option, with its returned flag from isReturned. The table
        // has no unique key, so a caller must delete the old rows first to avoid duplicates, as
        // updateContract does.
        if (os!=null) {

            SQLiteDatabase db=getWritableDatabase();

            try {

            for (OptionSection s:os) {
                for (CheckOption opt:s.options) {
                    if (opt.isChecked()) {
                        ContentValues cv=new ContentValues();

                        cv.put(NUMBER,number);
                        cv.put(VALUE,opt.getDescr());
                        cv.put(RETURNED,opt.isReturned());

                        db.insert(TABLE_OPTIONS,null,cv);
                        cv.clear();
                    }
                }
            }
         }
        finally {
        }
        }

    }

    // Delete the options of a contract
    public void deleteOptions(String number) {
        SQLiteDatabase db=getWritableDatabase();

        try {
            // Removes every option row of the contract number, returned or not.
            db.delete(TABLE_OPTIONS, NUMBER + "=?", new String[]{number});
        }
        finally {

        }
    }

    // Select the options of a contract
    public ArrayList<CheckOption> getContractOptions(String number) {
        SQLiteDatabase db=getReadableDatabase();
        ArrayList<CheckOption> lst = new ArrayList<>();
        Cursor c=null;

        try {
            // Every option description stored for the number, whatever its returned flag.
            c=db.query(TABLE_OPTIONS,new String[] {VALUE},
                    NUMBER+"=?", new String[]{number},
                    null, null, null, null);

            if (c.moveToFirst()) {
                do {
                    lst.add(new CheckOption(c.getString(0)));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return lst;
    }

    // Select the options of a contract that were not returned
    public ArrayList<CheckOption> getUnreturnedOptions(String number) {
        SQLiteDatabase db=getReadableDatabase();
        ArrayList<CheckOption> lst = new ArrayList<>();
        Cursor c=null;

        try {
            // Only rows with returned 0, which updateContractReturn sets for checked options the
            // contract did not return.
            c=db.query(TABLE_OPTIONS,new String[] {VALUE},
                    NUMBER+"=? AND "+RETURNED+"=0", new String[]{number},
                    null, null, null, null);

            if (c.moveToFirst()) {
                do {
                    lst.add(new CheckOption(c.getString(0)));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return lst;
    }


    // Insert one vehicle into vehicles table
    public void insertVehicle(fr.lannedor.rent.model.Vehicle vehicle) {
        // Plates are UNIQUE with ON CONFLICT REPLACE, so inserting a known plate replaces that
        // vehicle's row; the row id insert returns is only logged.
        if (vehicle!=null) {
            SQLiteDatabase db=getWritableDatabase();

            try {

                ContentValues cv=new ContentValues();
                cv.put(ID,vehicle.getVehicleId());
                cv.put(NUMBER_PLATE,vehicle.getNumberPlate());

                cv.put(CATEGORY,vehicle.getCategory());
                cv.put(DESCR,vehicle.getDescription());
                cv.put(GASOLINE,vehicle.getGasoline());

                cv.put(GAZ,vehicle.getGaz());
                cv.put(KM,vehicle.getKm());

                cv.put(STATUS,vehicle.getStatus());

                Long l=db.insert(TABLE_VEHICLES,null,cv);
               Log.d(TAG, "vehicles "  + l  );
            }
            finally {
            }
        }
    }

    // Insert one vehicle and its photos, the photos with status 1
    public void insertVehicleWithPhotos(fr.lannedor.rent.model.Vehicle vehicle) {
        if (vehicle!=null) {
            // Each photo's actionType is overwritten on the caller's objects before it is stored.
            insertVehicle(vehicle);
            ArrayList<Damage> lst=vehicle.getPhotos();
            if (lst!=null) {
                for (Damage pt : lst) {
                    pt.actionType=Damage.ACTION_OLD;
                    insertPhoto(pt,vehicle.getVehicleId());
                }
            }
        }
    }

    // Insert one vehicle into vehiclesBOL table
    public void insertVehicleBol(fr.lannedor.rent.model.Vehicle vehicle) {
        // Leaves the upload error and timestamp NULL; updateVehicle is the method here that writes
        // them.
        if (vehicle!=null) {
            SQLiteDatabase db=getWritableDatabase();

            try {

                ContentValues cv=new ContentValues();

                cv.put(ID,vehicle.getVehicleId());
                cv.put(NUMBER_PLATE,vehicle.getNumberPlate());

                cv.put(CATEGORY,vehicle.getCategory());
                cv.put(DESCR,vehicle.getDescription());
                cv.put(GASOLINE,vehicle.getGasoline());

                cv.put(GAZ,vehicle.getGaz());
                cv.put(KM,vehicle.getKm());
                cv.put(COLOR,vehicle.getColor());

                cv.put(STATUS,vehicle.getStatus());

                db.insert(TABLE_VEHICLES_BOL,null,cv);
            }
            finally {
            }
        }
    }

    // Insert one vehicle into vehiclesEOL table
    public void insertVehicleEol(fr.lannedor.rent.model.Vehicle vehicle) {
        // The EOL table has no status or upload columns, so only descriptive fields are stored; a
        // known plate replaces its row.
        if (vehicle!=null) {
            SQLiteDatabase db=getWritableDatabase();

            try {

                ContentValues cv=new ContentValues();

                cv.put(ID,vehicle.getVehicleId());
                cv.put(NUMBER_PLATE,vehicle.getNumberPlate());

                cv.put(CATEGORY,vehicle.getCategory());
                cv.put(DESCR,vehicle.getDescription());
                cv.put(GASOLINE,vehicle.getGasoline());

                cv.put(GAZ,vehicle.getGaz());
                cv.put(KM,vehicle.getKm());
                cv.put(COLOR,vehicle.getColor());

                db.insert(TABLE_VEHICLES_EOL,null,cv);
            }
            finally {
            }
        }
    }

    // Insert an ArrayList of vehicles into vehicle table
    public void insertVehicles(final ArrayList<fr.lannedor.rent.model.Vehicle> lst) {
        if (lst!=null) {
            SQLiteDatabase db=getWritableDatabase();

            try {

                // One ContentValues is reused and cleared after each insert, so no value carries
                // over to the next vehicle.
                ContentValues cv=new ContentValues();

                for (fr.lannedor.rent.model.Vehicle vt:lst) {

                    cv.put(ID,vt.getVehicleId());
                    cv.put(NUMBER_PLATE,vt.getNumberPlate());
                    cv.put(CATEGORY,vt.getCategory());
                    cv.put(DESCR,vt.getDescription());
                    cv.put(GASOLINE,vt.getGasoline());
                    cv.put(GAZ,vt.getGaz());
                    cv.put(KM,vt.getKm());
                    cv.put(STATUS,vt.getStatus());

                    db.insert(TABLE_VEHICLES,null,cv);
                    cv.clear();
                }
            }
            finally {
            }
        }
    }

    // delete all the vehicles from vehicles
    public void deleteAllVehicles() {
        SQLiteDatabase db=getWritableDatabase();

        try {
            db.delete(TABLE_VEHICLES, null, null);
        }
        finally {

        }
    }

    // delete vehicles for a specific status
    public void deleteVehiclesWithStatus(int st) {
        SQLiteDatabase db=getWritableDatabase();

        try {
            // Deletes agency vehicles with status st and keeps the others.
            db.delete(TABLE_VEHICLES, STATUS + "=?", new String[]{Integer.toString(st)});
        }
        finally {

        }
    }

    // delete all Vehicles BOL from vehicles BOL
    public void deleteAllVehiclesBol() {
        SQLiteDatabase db=getWritableDatabase();

        try {
            db.delete(TABLE_VEHICLES_BOL, null, null);
        }
        finally {

        }
    }

    // delete vehicles BOL for a specific status
    public void deleteVehiclesBolWithStatus(int st) {
        SQLiteDatabase db=getWritableDatabase();

        try {
            // Deletes BOL vehicles with status st and keeps the others.
            db.delete(TABLE_VEHICLES_BOL, STATUS + "=?", new String[]{Integer.toString(st)});
        }
        finally {

        }
    }

    public void deleteAllVehiclesEol() {
        SQLiteDatabase db=getWritableDatabase();

        try {
            // Empties the vehiclesEOL table.
            db.delete(TABLE_VEHICLES_EOL, null, null);
        }
        finally {

        }
    }

    // delete all photos
    public void deleteAllPhotos() {
        SQLiteDatabase db=getWritableDatabase();

        try {
            db.delete(TABLE_PHOTOS, null, null);
        }
        finally {

        }
    }

    // delete all options for rental contracts
    public void deleteAllOptions() {
        SQLiteDatabase db=getWritableDatabase();

        try {
            db.delete(TABLE_OPTIONS, null, null);
        }
        finally {

        }
    }

    public Cursor getPhotosCursor() {
        SQLiteDatabase db=getReadableDatabase();

        // Cursor over every photo in readPhoto's column order; the caller must close it.
        return(db.query(TABLE_PHOTOS,new String[] {NAME,DATE,DAMAGE,POSITION,STATUS,SMALL,NOTE},
                null, null,
                null, null, null, null));
    }

    // Set status 1 on the contracts of the given state ("PENDING" or "PICKEDUP") with status 0
    public int updateContractsStatus(String tab) {

        SQLiteDatabase db=getWritableDatabase();

        ContentValues cv=new ContentValues();

        int count=0;
        int state=-1;


        // Any other tab gives state -1, which matches no row insertContract writes, so the count
        // is 0.
        switch(tab) {
            case "PENDING":
                state=0;
                break;
            case "PICKEDUP":
                state=1;
                break;
            default:
                state=-1;
                break;
            }

            // The status bound as the text "1" is stored as an integer through the column's
            // INTEGER affinity.
            cv.put(STATUS,Integer.toString(1));

            String[] args={Integer.toString(state),Integer.toString(0)};

         try
        {
            // Returns how many contracts of that state moved from status 0 to 1.
            count=db.update(TABLE_CONTRACTS,cv,STATE+"=? AND "+STATUS +"=?", args);

        }
        finally
        {
            cv.clear();
        }
    return(count);
 }

    // Set status 1 on all the vehicles with status 0
    public int resetVehiclesStatus()
    {
    int count=0;
    SQLiteDatabase db=getWritableDatabase();
    ContentValues cv=new ContentValues();

        try
    {


        cv.put(STATUS,Integer.toString(1));

        String[] args={Integer.toString(0)};

        // Returns the number of agency vehicles moved from status 0 to 1.
        count=db.update(TABLE_VEHICLES,cv,STATUS+"=?", args);

    }
    finally
    {
        cv.clear();
    }
         return(count);
}

    // Update the status of a vehicle (mode 0: vehicles, 1: vehicles BOL)
    public void updateVehicleStatus(int mode,String nplate,int st)
    {
        if (nplate!=null) {

            SQLiteDatabase db=getWritableDatabase();
            String table=null;
            // Mode 0 updates the vehicles table and mode 1 vehiclesBOL, matching by plate; a null
            // plate does nothing.
            if (mode==0) {
                table=TABLE_VEHICLES;
            }
            else if (mode==1) {
                table=TABLE_VEHICLES_BOL;
            }

            try {
                ContentValues cv=new ContentValues();

                cv.put(STATUS,st);

                db.update(table,cv,NUMBER_PLATE+"=?", new String[]{nplate});
                cv.clear();

            }
            finally {

            }
        }
    }

    /*
* This will update a row in the VEHICLE_BOL table
*/
    public void updateVehicle(fr.lannedor.rent.model.Vehicle vehicle){

        if (vehicle!=null){
            // Overwrites every column of the BOL row with this plate, including the upload error
            // and timestamp, then merges the photo and deleted lists by name as updateContract
            // does for a contract's vehicle.
            String numberPlate=vehicle.getNumberPlate();

            SQLiteDatabase db=getWritableDatabase();
            try {
                ContentValues cv=new ContentValues();

                cv.put(ID,vehicle.getVehicleId());
                cv.put(NUMBER_PLATE,vehicle.getNumberPlate());
                cv.put(CATEGORY,vehicle.getCategory());
                cv.put(DESCR,vehicle.getDescription());
                cv.put(GASOLINE,vehicle.getGasoline());
                cv.put(GAZ,vehicle.getGaz());
                cv.put(KM,vehicle.getKm());
                cv.put(COLOR,vehicle.getColor());
                cv.put(STATUS, vehicle.getStatus());

                cv.put(UPLOAD_ERROR,vehicle.getUploadError());
                // The long timestamp lands in a TEXT column as its decimal text, which
                // getNextVehicleBolToUpload parses back with Long.valueOf.
                cv.put(ERROR_TIMESTAMP,vehicle.getErrorTimestamp());

                db.update(TABLE_VEHICLES_BOL,cv, NUMBER_PLATE+"=?", new String[]{numberPlate});
                cv.clear();

                ArrayList<Damage> lst=vehicle.getPhotos();

                if (lst!=null) {
                    for (Damage pt : lst) {
                        ArrayList<Damage> photoList = getPhotos(vehicle.getVehicleId());
                        if (photoList.size() > 0) {
                            Boolean notFound = true;
                            for (Damage photo : photoList) {
                                if (photo.name.equals(pt.name)) {
                                    notFound = false;
                                    break;
                                }
                            }
                            if (notFound) {
                                insertPhoto(pt, vehicle.getVehicleId());
                            } else {
                                updatePhotoStatus(pt.name, pt.actionType);
                            }
                        } else {
                            insertPhoto(pt, vehicle.getVehicleId());
                        }
                    }
                }

                lst=vehicle.getDeleted();
                if (lst!=null) {
                    // An empty deleted list removes the vehicle's status-0 photos; a non-empty one
                    // records each photo's actionType as its status, or inserts it when its name
                    // is new.
                    if (lst.size()==0) {
                        deletePhotosOfVehicle(vehicle.getVehicleId());
                    }
                    else {
                        for (Damage pt : lst) {
                            ArrayList<Damage> photoList = getPhotos(vehicle.getVehicleId());
                            if (photoList.size() > 0) {
                                Boolean notFound = true;
                                for (Damage photo : photoList) {
                                    if (photo.name.equals(pt.name)) {
                                        notFound = false;
                                        break;
                                    }
                                }
                                if (notFound) {
                                    insertPhoto(pt, vehicle.getVehicleId());
                                } else {
                                    updatePhotoStatus(pt.name, pt.actionType);
                                }
                            } else {
                                insertPhoto(pt, vehicle.getVehicleId());
                            }
                        }
                    }
                }

            }
            finally {

            }
        }
    }

    // gets last date for a given table/category of objects
    public long getLastDate(String tb)
    {
        long lastDate=0;

        SQLiteDatabase db=getReadableDatabase();

        Cursor c=null;

        try {
            // Returns the date stored for list tb, or 0 when that list has no row yet.
            c=db.query(TABLE_LAST,new String[] {DATE},
                    NAME+"=?", new String[]{tb}, null, null, null, null);

            if (c.moveToFirst()) {
                lastDate=c.getLong(0);
                return(lastDate);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return(lastDate);
    }


}
