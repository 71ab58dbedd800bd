/*
 * Stores Auth records in a single SQLite table. The SQLiteOpenHelper callbacks create the table
 * and recreate it empty whenever the version number rises. getAuth, addUser and delUsers each open
 * the database, run one statement and close it again. Rows map to Auth by column position, so the
 * CREATE TABLE order and the indexes in getAuth must change together.
 */
package com.torderix.store.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {
    static final String dbName = "pedefacilstore";
    static final String authTable = "pedefacilstoredb";
    static final String codColumn = "cod";
    static final String storeColumn = "store";
    public static String KeyColumn = "auth_key";
    public static String KeyStoreColumn = "keystore";
    public static String TitleColumn = "title";
    public static String AutoPrintColumn = "autoprint";
    public static String StoreTablesColumn = "storeTables";
    public static String ResolutionColumn = "resolution";
    public static String WidthColumn = "width";
    public static String CharsColumn = "chars";
    public static String StrictColumn = "strict";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which drops the table, so every
     * stored row is lost.
     */
    static final int dbVersion = 13;

    public DatabaseHelper(Context context) {
        super(context, dbName, null, dbVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF EXISTS keeps the drop harmless both on a fresh database and after onUpgrade has
        // already dropped the table.
        String dropTable = "DROP TABLE IF EXISTS " + authTable;
        db.execSQL(dropTable);
        // SQLite does not enforce the declared sizes such as TEXT(35); cod as primary key allows
        // at most one row per cod.
        String createTable = "CREATE TABLE " + authTable + " (" + codColumn + " INTEGER(1) PRIMARY KEY, " + storeColumn + " INTEGER(1), " + KeyColumn + " TEXT(35), " + KeyStoreColumn + " TEXT(35), " + TitleColumn + " TEXT(30), " + AutoPrintColumn + " INTEGER(1), " + StoreTablesColumn + " INTEGER(1), " + ResolutionColumn + " INTEGER(3), " + WidthColumn + " INTEGER(2), " + CharsColumn + " INTEGER(2), " + StrictColumn + " INTEGER(1) );";

        db.execSQL(createTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades do not migrate data; the table is dropped and rebuilt empty.
        String dropTable = "DROP TABLE IF EXISTS " + authTable;

        db.execSQL(dropTable);

        onCreate(db);
    }


    /**
     * cod is bound as a query parameter; getAuth("1") yields a list of at most one Auth because
     * cod is the primary key.
     */
    public List<Auth> getAuth(String cod) {
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String query = "select * from " + authTable + " where cod = ?";
            Cursor cursor = db.rawQuery(query, new String[]{cod});
            // Stays null when no row matches, so callers get null both for no match and for an
            // exception, never an empty list.
            List<Auth> auths = null;
            if (cursor.moveToFirst()) {
                auths = new ArrayList<Auth>();
                do {
                    Auth auth = new Auth();
                    // Indexes follow the CREATE TABLE column order that select * returns.
                    auth.setCod(cursor.getInt(0));
                    auth.setStore(cursor.getInt(1));
                    auth.setAuth_key(cursor.getString(2));
                    auth.setKeyStore(cursor.getString(3));
                    auth.setTitle(cursor.getString(4));
                    auth.setAutoprint(cursor.getInt(5));
                    auth.setStoreTables(cursor.getInt(6));
                    auth.setResolution(cursor.getInt(7));
                    auth.setWidth(cursor.getInt(8));
                    auth.setChars(cursor.getInt(9));
                    auth.setStrict(cursor.getInt(10));
                    auths.add(auth);
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
            return auths;
        } catch (Exception ex) {
            return null;
        }
    }

    public void addUser(Auth auth) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(codColumn, auth.getCod());
        cv.put(storeColumn, auth.getStore());
        cv.put(KeyColumn, auth.getAuth_key());
        cv.put(KeyStoreColumn, auth.getKeyStore());
        cv.put(TitleColumn, auth.getTitle());
        cv.put(AutoPrintColumn, auth.getAutoprint());
        cv.put(StoreTablesColumn, auth.getStoreTables());
        cv.put(ResolutionColumn, auth.getResolution());
        cv.put(WidthColumn, auth.getWidth());
        cv.put(CharsColumn, auth.getChars());
        cv.put(StrictColumn, auth.getStrict());
        // insert does not throw on a constraint violation; with a cod already present it returns
        // -1 and the existing row stays unchanged.
        db.insert(authTable, null, cv);
        db.close();
    }

    public void delUsers() {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause deletes every row while keeping the table.
        db.delete(authTable, null, null);
        db.close();
    }

}
