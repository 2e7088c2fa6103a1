/*
 * Keeps a SQLite table of recorded calls and turns its rows into CallRecord objects. Callers get
 * the shared helper from getInstance and then insert, update, query or delete rows. Reads go
 * through getCallById, queryCalls or searchCalls, and all three build records with cursorToCall,
 * which takes display names and notes from preferences rather than only from the table. queryCalls
 * also removes rows whose recording file is missing, and deleteExpiredCalls removes old
 * non-favorite rows and their files according to an auto-delete preference. Each method that
 * touches the database wraps its work in a transaction, which is committed only if
 * setTransactionSuccessful is reached before endTransaction.
 */
package com.dallavan.callrecorder.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.dallavan.callrecorder.model.CallRecord;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CallDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on an existing database, and onUpgrade
     * drops the calls table with all its rows.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "callRecorder";

    private static final String TABLE_CALLS = "calls";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_PHONE_NUMBER = "phoneNumber";
    private static final String COLUMN_PEOPLE_NAME = "peopleName";
    private static final String COLUMN_PEOPLE_NAME_EN = "peopleNameEn";
    private static final String COLUMN_TYPE = "type";
    private static final String COLUMN_CALL_AT = "callAt";
    private static final String COLUMN_NOTE = "note";
    private static final String COLUMN_IS_FAV = "isFav";
    private static final String COLUMN_FILE_PATH = "filePath";
    private static final String COLUMN_FILE_DURATION = "fileDuration";
    private static final String COLUMN_CREATE_DAY = "createDay";
    private static final boolean DEBUG = false;

    private static final String LOG_TAG = "DatabaseHelper";
    /**
     * Shared helper handed out by getInstance; the error paths of deleteExpiredCalls and
     * queryCalls set it back to null.
     */
    private static CallDatabaseHelper instance = null;
    /**
     * Read by cursorToCall to look up contact names and notes; when the helper is built through
     * getInstance it holds the application context.
     */
    private WeakReference<Context> contextRef;

    /**
     * Creates the helper lazily from the application context, so it never keeps an activity alive.
     * It is synchronized so two threads cannot both create one. After an error path has cleared
     * instance, the next call here builds a fresh helper.
     */
    public static synchronized CallDatabaseHelper getInstance(Context context){
        if (instance==null){
            AppLog.log("_instance == null");
            instance = new CallDatabaseHelper(context.getApplicationContext());
        }
        return instance;

    }
    public CallDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        contextRef = new WeakReference<Context>(context);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // id is INTEGER PRIMARY KEY, so SQLite assigns it on insert. isFav holds 1 or 0, and
            // callAt holds epoch millis, which cursorToCall compares with
            // System.currentTimeMillis().
            String CREATE_CALLS_TABLE = "CREATE TABLE " + TABLE_CALLS + "("
                    + COLUMN_ID + " INTEGER PRIMARY KEY," + COLUMN_PHONE_NUMBER + " TEXT,"
                    + COLUMN_PEOPLE_NAME + " TEXT,"
                    + COLUMN_PEOPLE_NAME_EN + " TEXT,"
                    + COLUMN_TYPE + " INTEGER,"
                    + COLUMN_CALL_AT + " LONG,"
                    + COLUMN_NOTE + " TEXT,"
                    + COLUMN_IS_FAV + " INTEGER,"
                    + COLUMN_FILE_PATH + " TEXT,"
                    + COLUMN_FILE_DURATION + " LONG,"
                    + COLUMN_CREATE_DAY + " LONG)";
            db.execSQL(CREATE_CALLS_TABLE);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs only when the stored version differs from DATABASE_VERSION.
        if (oldVersion != newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_CALLS);
        }
    }

    /**
     * Stores every field of call plus a transliterated copy of the name in peopleNameEn, so
     * searchCalls can also match that form. The record's own id is not written; SQLite assigns a
     * new one. Returns the new row id, or -1 when the insert fails or throws.
     */
    public long insertCall(CallRecord call) {
        long newId = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_PHONE_NUMBER, call.getPhoneNumber());
            values.put(COLUMN_PEOPLE_NAME, call.getPeopleName());
            values.put(COLUMN_PEOPLE_NAME_EN, AppUtils.toEnglishName(call.getPeopleName()));
            values.put(COLUMN_TYPE, call.getType());
            values.put(COLUMN_CALL_AT, call.getCallAt());
            values.put(COLUMN_NOTE, call.getNote());
            values.put(COLUMN_IS_FAV, call.isFav() ? 1 : 0);
            values.put(COLUMN_FILE_PATH, call.getFilePath());
            values.put(COLUMN_FILE_DURATION, call.getFileDuration());
            values.put(COLUMN_CREATE_DAY, call.getCreateDay());

            // Insert Row
            newId = db.insert(TABLE_CALLS, null, values);
            db.setTransactionSuccessful();       // Set a successful transaction
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "Error while trying to add call to database");
        } finally {
            // Commits only if setTransactionSuccessful was reached; after an exception the insert
            // is rolled back.
            db.endTransaction();           // End the transaction
        }
        return newId;
    }

    /**
     * Returns the record with this id, built by cursorToCall, or null when no row matches or the
     * query throws.
     */
    public CallRecord getCallById(int id) {
        CallRecord call = null;
        SQLiteDatabase db = this.getReadableDatabase();
        db.beginTransaction();
        try {
            Cursor cursor = db.query(TABLE_CALLS, null, COLUMN_ID + "=?", new String[]{String.valueOf(id)}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) call = cursorToCall(cursor);
                cursor.close();
                db.setTransactionSuccessful();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "Error while trying to get call from database");
        } finally {
            db.endTransaction();
        }
        return call;
    }

    /**
     * Builds a CallRecord from the row the cursor is on, so the caller must have moved the cursor
     * to a row first. Besides copying columns, it replaces the person name for real numbers and
     * the note with values from outside the table. It also flags calls from the last five minutes
     * as recent.
     */
    private CallRecord cursorToCall(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        CallRecord call = new CallRecord();
        call.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
        String num = cursor.getString(cursor.getColumnIndex(COLUMN_PHONE_NUMBER));
        call.setPhoneNumber(num);
        // Only rows whose number is the literal Incoming or Outgoing keep the stored peopleName.
        // For any other number the name comes from the contact-name preferences keyed by that
        // number, and it is null when nothing is saved there.
        if (num.equals("Incoming") || num.equals("Outgoing")) {
            call.setPeopleName(cursor.getString(cursor.getColumnIndex(COLUMN_PEOPLE_NAME)));
        } else {
            call.setPeopleName(AppUtils.getContactNamePreferences(contextRef.get()).getString(call.getPhoneNumber(),null));
        }
        call.setType(cursor.getInt(cursor.getColumnIndex(COLUMN_TYPE)));
        call.setCallAt(cursor.getLong(cursor.getColumnIndex(COLUMN_CALL_AT)));
        call.setNote(cursor.getString(cursor.getColumnIndex(COLUMN_NOTE)));
        call.setFav(cursor.getInt(cursor.getColumnIndex(COLUMN_IS_FAV)) == 1);
        call.setFilePath(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_PATH)));
        call.setFileDuration(cursor.getLong(cursor.getColumnIndex(COLUMN_FILE_DURATION)));
        call.setCreateDay(cursor.getString(cursor.getColumnIndex(COLUMN_CREATE_DAY)));
        // 5 * 60 * 1000 = 300000 ms. For example, a call at now minus 200000 ms is marked recent,
        // and one at now minus 400000 ms is not.
        if (System.currentTimeMillis() - call.getCallAt() < 5 * 60 * 1000) {
            call.isRecent = true;
        }
        // Replaces the note just read from the column with whatever AppUtils.getNoteByNumber
        // returns for this number.
        call.setNote(AppUtils.getNoteByNumber(contextRef.get(),call.getPhoneNumber()));
        return call;
    }
    /**
     * Deletes non-favorite calls older than the period chosen in the auto_delete_record
     * preference, then deletes the recording files of the removed rows. Rows are read newest first
     * and each one is checked on its own. If opening the database or starting the transaction
     * throws, the helper is closed and the singleton cleared, so getInstance will build a new one.
     */
    public void deleteExpiredCalls(Context context){
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            Cursor cursor = null;
            try {
                cursor = db.query(TABLE_CALLS, null, null, null, null, null, COLUMN_CALL_AT+" DESC");
                if(cursor.moveToFirst()){
                    SharedPreferences sharedPreferences = AppUtils.getPreferences(context.getApplicationContext());
                    long option = sharedPreferences.getInt("auto_delete_record",0);
                    long expired = 24*3600*1000;
                    // Maps the option to a period: 0 turns deletion off, 2 is two days, 3 is
                    // seven, 4 is fourteen and 5 is thirty. Option 1 or any other value keeps the
                    // one-day default of 86400000 ms.
                    switch ((int)option){
                        case 0:
                            expired = 0;
                            break;
                        case 2:
                            expired = 2*24*3600*1000;
                            break;
                        case 3:
                            expired = 7*24*3600*1000;
                            break;
                        case 4:
                            expired = 14*24*3600*1000;
                            break;
                        case 5:
                            // The 30L forces long arithmetic, because 30 days is 2592000000 ms,
                            // past the int limit of 2147483647. Fourteen days, 1209600000 ms,
                            // still fits in an int.
                            expired = 30L*24*3600*1000;
                            break;
                    }

                    long now = System.currentTimeMillis();
                    List<CallRecord> expiredCalls = new ArrayList<>();
                    do {
                        CallRecord callRecord = cursorToCall(cursor);
                        // Favorites are kept, and nothing is deleted when expired is 0. For
                        // example, with option 3 a call 8 days old (691200000 ms) meets the
                        // 604800000 ms limit and is deleted.
                        if(!callRecord.isFav() && (expired != 0) && ((now - callRecord.getCallAt()) >= expired)){
                            db.delete(TABLE_CALLS, COLUMN_ID + "=?", new String[]{String.valueOf(callRecord.getId())});
                            expiredCalls.add(callRecord);
                        }
                    }while (cursor.moveToNext());
                    // Marked before the file loop, so an exception while removing files still lets
                    // endTransaction commit the row deletions.
                    db.setTransactionSuccessful();
                    //Delete files once all their rows are deleted
                    for (CallRecord callRecord : expiredCalls) {
                        // The outcome of file deletion is only logged; the row is already gone
                        // whether or not the file existed or could be deleted.
                        File file = new File(callRecord.getFilePath());
                        if(file.exists()){
                            if(file.delete()){
                                AppLog.info("delete "+ callRecord.getFilePath());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(LOG_TAG, "Error while trying to get all calls from database");
            } finally {
                if (cursor != null) cursor.close();
                db.endTransaction();
            }
        } catch (Exception e){
            e.printStackTrace();
            // Closing the helper and clearing instance makes the next getInstance create a new
            // helper and reopen the database.
            super.close();
            instance = null;
        }

    }
    /**
     * Serves getAllCalls and the filtered getters. It returns matching rows newest first (callAt
     * descending), keeping only rows whose recording file exists; rows whose file is gone are
     * deleted in the same pass. whereClause and whereArgs go straight to db.query, so passing null
     * for both selects every row. After an error inside the loop, the records gathered so far are
     * returned and the deletions are rolled back.
     */
    public List<CallRecord> queryCalls(String whereClause, String[] whereArgs) {
        List<CallRecord> callRecordList = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            db.beginTransaction();
            Cursor cursor = null;
            try {
                cursor = db.query(TABLE_CALLS, null, whereClause, whereArgs, null, null, COLUMN_CALL_AT+" DESC");
                if (cursor.moveToFirst()) {
                    do {
                        CallRecord callRecord = cursorToCall(cursor);
                        //check file exists
                        File file = new File(callRecord.getFilePath());
                        if(file.exists()){
                            callRecordList.add(callRecord);
                        }else {
                            db.delete(TABLE_CALLS, COLUMN_ID + " = ?",
                                    new String[]{String.valueOf(callRecord.getId())});
                        }
                    } while (cursor.moveToNext());
                    // Commits the deletions of rows whose file is missing. When no row matches,
                    // nothing was deleted and the transaction simply ends.
                    db.setTransactionSuccessful();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(LOG_TAG, "Error while trying to get all calls from database");
            } finally {
                if (cursor != null) cursor.close();
                db.endTransaction();
            }
        } catch (Exception e){
            e.printStackTrace();
            super.close();
            instance = null;
        }

        return callRecordList;
    }

    public List<CallRecord> getAllCalls() {

        return queryCalls(null, null);
    }

    public List<CallRecord> getIncomingCalls() {

        // Filters on the type column; TYPE_INCOMING is 1, so the bound argument is "1".
        return queryCalls(COLUMN_TYPE + "=?", new String[]{String.valueOf(CallRecord.TYPE_INCOMING)});
    }

    public List<CallRecord> getOutgoingCalls() {
        return queryCalls(COLUMN_TYPE + "=?", new String[]{String.valueOf(CallRecord.TYPE_OUTGOING)});
    }

    public List<CallRecord> getFavoriteCalls() {

        // insertCall and updateCall store favorites as isFav = 1, so this selects exactly those
        // rows.
        return queryCalls(COLUMN_IS_FAV + "=?", new String[]{String.valueOf(1)});
    }

    public List<CallRecord> getCallsByNumber(String phoneNumber) {

        // Matches the stored number string exactly; the number is not normalized here.
        return queryCalls(COLUMN_PHONE_NUMBER + "=?", new String[]{phoneNumber});
    }

    /**
     * Returns calls whose name, number or transliterated name contains query, newest first. A null
     * or empty query, or a single space, returns an empty list without touching the database.
     * Unlike queryCalls, it neither checks nor removes rows whose file is missing.
     */
    public List<CallRecord> searchCalls(String query) {
        List<CallRecord> callRecordList = new ArrayList<>();
        if(!TextUtils.isEmpty(query) &&(!query.equals(" "))){
            SQLiteDatabase db = this.getReadableDatabase();
            db.beginTransaction();
            Cursor cursor = null;
            try {
                // Wraps the text as %query% so LIKE matches it anywhere, and the same pattern is
                // bound to all three placeholders. For example, "12" becomes "%12%" and matches a
                // number such as "4123".
                String q = query.length() != 0 ? "%"+ query +"%" : query;
                String queryString =  "select * from " + TABLE_CALLS
                        + " where " + COLUMN_PEOPLE_NAME + " like ?"
                        + " or " + COLUMN_PHONE_NUMBER + " like ?"
                        + " or " + COLUMN_PEOPLE_NAME_EN + " like ?"
                        + " order by " + COLUMN_CALL_AT + " desc";
                cursor = db.rawQuery(queryString, new String[]{q, q, q});
                if (cursor.moveToFirst()) {
                    do {
                        callRecordList.add(cursorToCall(cursor));
                    } while (cursor.moveToNext());
                    db.setTransactionSuccessful();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(LOG_TAG, "Error while trying to get all calls from database");
            } finally {
                if (cursor != null) cursor.close();
                db.endTransaction();
            }
            return callRecordList;
        }else {
            return callRecordList;
        }
    }

    /**
     * Overwrites every column of the row whose id is call.getId() and recomputes peopleNameEn from
     * the name. Returns the number of rows changed, 0 when no row has that id, or -1 after an
     * exception.
     */
    public int updateCall(CallRecord call) {
        int count = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_PHONE_NUMBER, call.getPhoneNumber());
            values.put(COLUMN_PEOPLE_NAME, call.getPeopleName());
            values.put(COLUMN_PEOPLE_NAME_EN, AppUtils.toEnglishName(call.getPeopleName()));
            values.put(COLUMN_TYPE, call.getType());
            values.put(COLUMN_CALL_AT, call.getCallAt());
            values.put(COLUMN_NOTE, call.getNote());
            values.put(COLUMN_IS_FAV, call.isFav() ? 1 : 0);
            values.put(COLUMN_FILE_PATH, call.getFilePath());
            values.put(COLUMN_FILE_DURATION, call.getFileDuration());
            values.put(COLUMN_CREATE_DAY, call.getCreateDay());
            count = db.update(TABLE_CALLS,
                    values,
                    COLUMN_ID + "=?",
                    new String[]{String.valueOf(call.getId())});
            db.setTransactionSuccessful();       // Set a successful transaction
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "Error while trying to update call from database");
        } finally {
            db.endTransaction();           // End the transaction
        }
        return count;
    }

    /**
     * Renames every row with exactly this phone number and keeps peopleNameEn in step. Returns the
     * count of rows changed, or -1 on error. Unlike updatePeopleNameById, it also catches a
     * failure to open the database.
     */
    public int updatePeopleNameByNumber(String phoneNumber, String peoPleName) {
        int count = -1;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put(COLUMN_PEOPLE_NAME, peoPleName);
                values.put(COLUMN_PEOPLE_NAME_EN, AppUtils.toEnglishName(peoPleName));
                count = db.update(TABLE_CALLS,
                        values,
                        COLUMN_PHONE_NUMBER + "=?",
                        new String[]{phoneNumber});
                db.setTransactionSuccessful();       // Set a successful transaction
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();           // End the transaction
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Same update as updatePeopleNameByNumber, but for the single row with this id.
     */
    public int updatePeopleNameById(int callId, String peoPleName) {
        int count = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_PEOPLE_NAME, peoPleName);
            values.put(COLUMN_PEOPLE_NAME_EN, AppUtils.toEnglishName(peoPleName));
            count = db.update(TABLE_CALLS,
                    values,
                    COLUMN_ID + "=?",
                    new String[]{String.valueOf(callId)});
            db.setTransactionSuccessful();       // Set a successful transaction
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "Error while trying to update call from database");
        } finally {
            db.endTransaction();           // End the transaction
        }
        return count;
    }

    /**
     * Grouping by phoneNumber returns each distinct number once. The query sets no order, and an
     * empty table or an error gives an empty list.
     */
    public List<String> getAllPhoneNumbers() {
        List<String> phoneList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        db.beginTransaction();
        try {
            Cursor c = db.query(TABLE_CALLS, new String[]{COLUMN_PHONE_NUMBER}, null, null,
                    COLUMN_PHONE_NUMBER, null, null);
            if (c != null && c.moveToFirst()) {
                do {
                    phoneList.add(c.getString(c.getColumnIndex(COLUMN_PHONE_NUMBER)));
                } while (c.moveToNext());
            }
            if (c != null) c.close();
            db.setTransactionSuccessful();       // Set a successful transaction
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();           // End the transaction
        }
        return phoneList;
    }

    /**
     * Returns the stored peopleName of the first row found for this number (limit 1, no ordering),
     * or null when no row matches. It reads the column directly, unlike cursorToCall, which takes
     * names from preferences.
     */
    public String getPeopleNameByNumber(String phoneNumber) {
        String s = null;
        SQLiteDatabase db = this.getReadableDatabase();
        db.beginTransaction();
        try {
            Cursor c = db.query(TABLE_CALLS,
                    new String[]{COLUMN_PEOPLE_NAME},
                    COLUMN_PHONE_NUMBER + "=?",
                    new String[]{phoneNumber},
                    null,
                    null,
                    null,
                    "1");
            if (c != null && c.moveToFirst()) {
                s = c.getString(c.getColumnIndex(COLUMN_PEOPLE_NAME));
                c.close();
            } else {
                if (c != null) {
                    c.close();
                }
                s = null;
            }
            db.setTransactionSuccessful();       // Set a successful transaction
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();           // End the transaction
        }
        return s;
    }

    /**
     * Deletes the row with call's id and returns the number of rows removed, 1 or 0 since id is
     * the primary key, or -1 if the delete throws. The recording file is left on disk.
     */
    public int deleteCall(CallRecord call) {
        int id = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            id = db.delete(TABLE_CALLS, COLUMN_ID + "=?", new String[]{String.valueOf(call.getId())});
            db.setTransactionSuccessful();       // Set a successful transaction
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error while trying to update call from database");
        } finally {
            db.endTransaction();           // End the transaction
        }
        return id;
    }
    /**
     * Same as deleteCall, but takes the id directly.
     */
    public int deleteCallById(int callId) {
        int id = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            id = db.delete(TABLE_CALLS, COLUMN_ID + "=?", new String[]{String.valueOf(callId)});
            db.setTransactionSuccessful();       // Set a successful transaction
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error while trying to update call from database");
        } finally {
            db.endTransaction();           // End the transaction
        }
        return id;
    }
}
