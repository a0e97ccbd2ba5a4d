/*
 * Keeps in-app purchases pending until both the game user and the server have acknowledged them.
 * Each purchase record carries userRecv and serverRecv flags that start at 0. userReceivedItem and
 * serverReceivedItem set these to 1, and a record with both flags at 1 is deleted. There are two
 * back ends: a SQLite table "pending" in kingdom.db, or an in-memory Vector mirrored to the
 * private file rtk_db.bin. useFileDB chooses between them, and the constructor fixes that choice.
 * Callers get one shared instance from GetInstance. The public operations lock that instance, and
 * queryAllPurchasedItems returns the first record still waiting on the chosen flag.
 */
package com.elravo.kingdom;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

public class PurchaseDatabase 
{
    private static final String TAG = "MC_RTKDatabase";
    static final boolean DEBUG = false;

    private static final String DATABASE_NAME = "kingdom.db";
    private static final int DATABASE_VERSION = 2;

    private static SQLiteDatabase mDb;
    private static DatabaseHelper mDatabaseHelper;
    /**
     * Counts GetInstance calls. close() only counts it down in SQLite mode and closes the helper
     * when it reaches zero.
     */
    private static int instanceCount = 0;

    private static PurchaseDatabase mSingleton = null;
    /**
     * Starts true, and every assignment shown also sets it to true.
     */
    private static boolean useFileDB = true;

    private static final String PURCHASE_TABLE_NAME = "pending";
    static final String HISTORY_ORDER_ID_COL = "_id";
    static final String HISTORY_STATE_COL = "state";
    static final String HISTORY_PRODUCT_ID_COL = "productId";
    static final String HISTORY_PURCHASE_TIME_COL = "purchaseTime";
    static final String HISTORY_DEVELOPER_PAYLOAD_COL = "developerPayload";
    static final String HISTORY_USER_RECEIVED_COL = "userRecv";
    static final String HISTORY_SERVER_RECEIVED_COL = "serverRecv";

    private static final String[] HISTORY_COLUMNS = { HISTORY_ORDER_ID_COL, HISTORY_PRODUCT_ID_COL, HISTORY_STATE_COL,
            HISTORY_PURCHASE_TIME_COL, HISTORY_DEVELOPER_PAYLOAD_COL, HISTORY_USER_RECEIVED_COL, HISTORY_SERVER_RECEIVED_COL };

    /**
     * Creates the singleton on the first call using the given context, and returns the same object
     * afterwards. The context passed on later calls is ignored.
     */
    public static PurchaseDatabase GetInstance(Context mc) 
    {
        instanceCount++;
        if (mSingleton != null) 
        {
            return mSingleton;
        }
        else 
        {
            mSingleton = new PurchaseDatabase(mc);
            return mSingleton;
        }
    }

    private PurchaseDatabase(Context context) 
    {
        // The TMARKET namespace forces the file store.
        if (Consts.namespaceType == Consts.NamespaceType.NAMESPACE_TMARKET)
        {
            useFileDB = true;
        }

        mDatabaseHelper = new DatabaseHelper(context);
        try 
        {
            // Only probes whether the file exists; the stream is closed at once. A missing file
            // leaves the choice as it was.
            FileInputStream tmp = context.openFileInput("rtk_db.bin");
            tmp.close();

            useFileDB = true;
        } 
        catch (FileNotFoundException e) 
        {
        } catch (IOException e) 
        {
            e.printStackTrace();
        }

        try 
        {
            if(!useFileDB) 
            {
                mDb = mDatabaseHelper.getWritableDatabase();
            }
        }
        catch (SQLiteException ex) 
        {
            // If the SQLite database cannot be opened, the code falls back to the file store.
            useFileDB = true;
        }

        if (useFileDB) 
        {
            // The list starts with room for 10 records and is filled from rtk_db.bin.
            fileRecords = new Vector<PurchaseDatabase.FileDBRecord>(10);
            ReadFile();
        }
    }

    private class DatabaseHelper extends SQLiteOpenHelper 
    {

        public DatabaseHelper(Context context) 
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        private void createPurchaseTable(SQLiteDatabase db) 
        {
            // The order ID is the primary key, so replace() in insertOrder overwrites a row with
            // the same ID. The table has no columns for purchase data or signature; only file
            // records keep those.
            db.execSQL("CREATE TABLE " + PURCHASE_TABLE_NAME 
                    + "(" 
                    + HISTORY_ORDER_ID_COL + " TEXT PRIMARY KEY, " 
                    + HISTORY_STATE_COL + " INTEGER, "
                    + HISTORY_PRODUCT_ID_COL + " TEXT, "
                    + HISTORY_DEVELOPER_PAYLOAD_COL + " TEXT, "
                    + HISTORY_PURCHASE_TIME_COL + " INTEGER, "
                    + HISTORY_USER_RECEIVED_COL + " INTEGER, "
                    + HISTORY_SERVER_RECEIVED_COL + " INTEGER" + ")");
        }

        @Override
        public void onCreate(SQLiteDatabase db) 
        {
            createPurchaseTable(db);
            IntLog.d(TAG, "DatabaseHelper onCreate");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
        {
            IntLog.d(TAG, "DatabaseHelper onUpgrade");
            if (newVersion != DATABASE_VERSION)
            {
                IntLog.d(TAG, "Database upgrade from old: " + oldVersion + " to: " + newVersion);
                db.execSQL("DROP TABLE IF EXISTS " + PURCHASE_TABLE_NAME);
                createPurchaseTable(db);
            }
        }
    }

    public void close() 
    {
        synchronized (this) 
        {
            if (!useFileDB)
            {
                instanceCount--;
                if (instanceCount == 0) 
                {
                    mDatabaseHelper.close();
                }
            }
        }
    }

    private static Vector<FileDBRecord> fileRecords;

    public class FileDBRecord 
    {
        public String orderID;
        public String productID;
        public String developerPayload;
        public String state;
        public int userRecv;
        public int serverRecv;
        public String purchaseTime;
        public String mPurchaseData;
        public String mPurchaseSign;
    }

    /**
     * Reads the file format written by UpdateFile: an int count, then for each record seven
     * strings and two ints in one fixed order. The two methods must change together. The list is
     * cleared first, so a missing file leaves it empty. On a read error the records already read
     * stay in the list and the error is only printed.
     */
    private void ReadFile() 
    {
        if (!useFileDB)
            return;

        fileRecords.removeAllElements();

        try 
        {
            FileInputStream fin = SDLActivity.mSingleton.openFileInput("rtk_db.bin");
            ObjectInputStream ois = new ObjectInputStream(fin);

            int count = ois.readInt();
            for (int i=0; i< count; i++) 
            {
                FileDBRecord rec = new FileDBRecord();
                rec.orderID = (String)ois.readObject();
                rec.productID = (String)ois.readObject();
                rec.developerPayload = (String)ois.readObject();
                rec.state = (String)ois.readObject();
                rec.userRecv = ois.readInt();
                rec.serverRecv = ois.readInt();
                rec.purchaseTime = (String)ois.readObject();
                rec.mPurchaseData = (String)ois.readObject();
                rec.mPurchaseSign = (String)ois.readObject();

                fileRecords.add(rec);
            }
            ois.close();
            fin.close();
        } 
        catch (FileNotFoundException e) 
        {
            e.printStackTrace();
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
        } 
        catch (ClassNotFoundException e) 
        {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the whole file from the list on every call. MODE_PRIVATE replaces the earlier
     * contents rather than appending.
     */
    private void UpdateFile() 
    {
        if (!useFileDB)
            return;

        try 
        {
            FileOutputStream fout = SDLActivity.mSingleton.openFileOutput("rtk_db.bin", SDLActivity.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fout);

            // The count goes first so ReadFile knows how many records follow.
            oos.writeInt(fileRecords.size());
            for (FileDBRecord rec : fileRecords) 
            {
                oos.writeObject(rec.orderID);
                oos.writeObject(rec.productID);
                oos.writeObject(rec.developerPayload);
                oos.writeObject(rec.state);
                oos.writeInt(rec.userRecv);
                oos.writeInt(rec.serverRecv);
                oos.writeObject(rec.purchaseTime);
                oos.writeObject(rec.mPurchaseData);
                oos.writeObject(rec.mPurchaseSign);
            }
            oos.flush();
            fout.flush();
            oos.close();
            fout.close();
        } 
        catch (FileNotFoundException e) 
        {
            e.printStackTrace();
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
        }
    }

    /**
     * In file mode a new record is appended without checking for a duplicate order ID, so the same
     * ID inserted twice gives two records. In SQLite mode replace() keeps one row per ID. Both
     * flags start at 0.
     */
    public void insertOrder(String orderId, String productId, Consts.PurchaseState state,
                long time, String developerPayload, String purchaseData, String purchaseSign) 
    {
        synchronized (this) 
        {
            if (useFileDB)
            {
                FileDBRecord rec = new FileDBRecord();
                rec.orderID = orderId;
                rec.productID = productId;
                rec.developerPayload = developerPayload;
                // The state is stored as the enum ordinal in text form; for example, an enum
                // constant at ordinal 2 is stored as "2".
                rec.state = String.valueOf(state.ordinal());
                rec.userRecv = 0;
                rec.serverRecv = 0;
                rec.purchaseTime = String.valueOf(time);

                rec.mPurchaseData = purchaseData;
                rec.mPurchaseSign = purchaseSign;

                fileRecords.add(rec);
                UpdateFile();
            }
            else
            {
                ContentValues values = new ContentValues();
                values.put(HISTORY_ORDER_ID_COL, orderId);
                values.put(HISTORY_PRODUCT_ID_COL, productId);
                values.put(HISTORY_STATE_COL, state.ordinal());
                values.put(HISTORY_PURCHASE_TIME_COL, time);
                values.put(HISTORY_DEVELOPER_PAYLOAD_COL, developerPayload);
                values.put(HISTORY_USER_RECEIVED_COL, 0);
                values.put(HISTORY_SERVER_RECEIVED_COL, 0);

                mDb.replace(PURCHASE_TABLE_NAME, null, values);
            }
        }
    }

    /**
     * Returns at most one record: the first whose userRecv (when the argument is true) or
     * serverRecv (when false) is still 0, or null if there is none. In file mode the result is the
     * live object from the list, not a copy.
     */
    public FileDBRecord queryAllPurchasedItems(boolean bCheckUserReceived)
    {
        synchronized (this) 
        {
            if (useFileDB)
            {
                FileDBRecord result = null;

                for (FileDBRecord rec : fileRecords) 
                {
                    if ((bCheckUserReceived && rec.userRecv == 0) || (!bCheckUserReceived && rec.serverRecv == 0))
                    {
                        result = rec;
                        break;
                    }
                }
                return result;

            }
            else
            {
                Cursor c = mDb.query(PURCHASE_TABLE_NAME, // table
                        HISTORY_COLUMNS, // columns
                        null, // selection
                        null, // selectArgs
                        null, // groupBy
                        null, // having
                        null // orderBy
                        );
                if (c != null)
                {
                    boolean anythingFound = false;
                    // The loop stops on the first matching row and leaves the cursor on it, so the
                    // code below reads that row. With no match the cursor is closed and null is
                    // returned.
                    while (c.moveToNext())
                    {
                        int columnIndex = c.getColumnIndex(bCheckUserReceived ? HISTORY_USER_RECEIVED_COL : HISTORY_SERVER_RECEIVED_COL);
                        int state = c.getInt(columnIndex);

                        if (state == 0)
                        {
                            anythingFound = true;
                            break;
                        }
                    }

                    if (!anythingFound)
                    {
                        c.close();
                        c = null;
                    }
                }

                // Records built from SQLite leave mPurchaseData and mPurchaseSign null, because
                // the table does not store them.
                FileDBRecord rec = null;
                if (c != null)
                {
                    rec = new FileDBRecord();
                    rec.orderID = c.getString(c.getColumnIndex(HISTORY_ORDER_ID_COL));
                    rec.productID = c.getString(c.getColumnIndex(HISTORY_PRODUCT_ID_COL));
                    rec.developerPayload = c.getString(c.getColumnIndex(HISTORY_DEVELOPER_PAYLOAD_COL));
                    rec.state = c.getString(c.getColumnIndex(HISTORY_STATE_COL));
                    rec.userRecv = c.getInt(c.getColumnIndex(HISTORY_USER_RECEIVED_COL));
                    rec.serverRecv = c.getInt(c.getColumnIndex(HISTORY_SERVER_RECEIVED_COL));
                    rec.purchaseTime = c.getString(c.getColumnIndex(HISTORY_PURCHASE_TIME_COL));

                    c.close();
                }

                return rec;
            }
        }
    }

    /**
     * Marks the server as having received the order. For example, if userRecv is already 1, both
     * flags become 1 and the record is removed. If userRecv is still 0, the record stays,
     * queryAllPurchasedItems(false) skips it, and queryAllPurchasedItems(true) still returns it.
     */
    public void serverReceivedItem(String orderID)
    {
        synchronized (this) 
        {
            if (useFileDB)
            {
                FileDBRecord found = null;

                for (FileDBRecord rec : fileRecords) 
                {
                    // Only the first record with this ID that is still unmarked is changed. The
                    // file is rewritten even when nothing matched.
                    if (rec.orderID.equals(orderID) && rec.serverRecv == 0)
                    {
                        rec.serverRecv = 1;
                        found = rec;
                        break;
                    }
                }
                UpdateFile();

                if (found == null)
                    return;
                String productID = found.productID;
                int userRecv = found.userRecv;
                int serverRecv = found.serverRecv;
                if (userRecv == 1 && serverRecv == 1) 
                {
                    fileRecords.remove(found);
                    UpdateFile();
                    return;
                }
            }
            else
            {
                ContentValues values = new ContentValues();

                values.put(HISTORY_SERVER_RECEIVED_COL, 1);

                // Sets the flag on the row with this ID, then reads the row back to see whether
                // both flags are now 1 and it can be deleted.
                mDb.update(PURCHASE_TABLE_NAME, values,
                        HISTORY_ORDER_ID_COL + "=?", 
                        new String[] { orderID} 
                );

                Cursor c = mDb.query(PURCHASE_TABLE_NAME, // table
                        HISTORY_COLUMNS, // columns
                        HISTORY_ORDER_ID_COL + "=?", // selection
                        new String[] { orderID }, // selectArgs
                        null, // groupBy
                        null, // having
                        null, // orderBy
                        null);
                if (c != null) {
                    if (c.moveToNext()) 
                    {
                        String productID = c.getString(c.getColumnIndex(HISTORY_PRODUCT_ID_COL));

                        int userRecv = c.getInt(c.getColumnIndex(HISTORY_USER_RECEIVED_COL));
                        int serverRecv = c.getInt(c.getColumnIndex(HISTORY_SERVER_RECEIVED_COL));
                        if (userRecv == 1 && serverRecv == 1) {
                            mDb.delete(PURCHASE_TABLE_NAME,
                                    HISTORY_ORDER_ID_COL + "=?",
                                    new String[] { orderID });
                        }
                    } else 
                    {
                        // Purchase record not present in the database.
                        if (DEBUG) 
                        {
                            IntLog.d(TAG, "Purchase record not present in the database.");
                        }
                        c.close();
                    }
                }
            }
        }
    }

    /**
     * Mirror of serverReceivedItem for the user flag. A record is removed once both the user and
     * the server have acknowledged it, whichever acknowledgement comes last.
     */
    public void userReceivedItem(String orderID)
    {
        synchronized (this) 
        {
            if (useFileDB)
            {
                FileDBRecord found = null;

                for (FileDBRecord rec : fileRecords) 
                {
                    // Only the first record with this ID that is still unmarked is changed. The
                    // file is rewritten whether or not one was found.
                    if (rec.orderID.equals(orderID) && rec.userRecv == 0)
                    {
                        rec.userRecv = 1;
                        found = rec;
                        break;
                    }
                }
                UpdateFile();
                if (found == null)
                    return;
                String productID = found.productID;
                int userRecv = found.userRecv;
                int serverRecv = found.serverRecv;
                if (userRecv == 1 && serverRecv == 1) 
                {
                    fileRecords.remove(found);
                    UpdateFile();
                    return;
                }
            }
            else
            {
                ContentValues values = new ContentValues();

                values.put(HISTORY_USER_RECEIVED_COL, 1);

                // Sets the user flag on the row with this ID, then reads the row back to decide
                // whether to delete it.
                mDb.update(PURCHASE_TABLE_NAME, values,
                        HISTORY_ORDER_ID_COL + "=?", 
                        new String[] { orderID} 
                );

                Cursor c = mDb.query(PURCHASE_TABLE_NAME, // table
                        HISTORY_COLUMNS, // columns
                        HISTORY_ORDER_ID_COL + "=?", // selection
                        new String[] { orderID }, // selectArgs
                        null, // groupBy
                        null, // having
                        null, // orderBy
                        null);
                if (c != null) {
                    if (c.moveToNext()) {
                        String productID = c.getString(c.getColumnIndex(HISTORY_PRODUCT_ID_COL));

                        int userRecv = c.getInt(c.getColumnIndex(HISTORY_USER_RECEIVED_COL));
                        int serverRecv = c.getInt(c.getColumnIndex(HISTORY_SERVER_RECEIVED_COL));
                        if (userRecv == 1 && serverRecv == 1) {
                            mDb.delete(PURCHASE_TABLE_NAME,
                                    HISTORY_ORDER_ID_COL + "=?",
                                    new String[] { orderID });
                        }
                    } else {
                        // Purchase record not present in the database.
                        if (DEBUG) {
                            IntLog.d(TAG, "Purchase record not present in the database.");
                        }
                        c.close();
                    }
                }
            }
        }
    }
}
