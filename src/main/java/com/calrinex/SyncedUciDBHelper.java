/*
 * Stores UCI strings with their display names in a single SQLite table in syncedUci.db, schema
 * version 1. Each method opens the database, runs one statement or query, and closes it in
 * finally, so no connection stays open between calls.
 */
package com.calrinex;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

class SyncedUciDBHelper extends SQLiteOpenHelper {

    // ---------------------------------------------------------------------------------------
    public SyncedUciDBHelper(Context context) {
        super(context, "syncedUci.db", null, 1);
    }

    // ---------------------------------------------------------------------------------------
    @Override
    public void onCreate(SQLiteDatabase db) {
        // uci is the primary key, so each UCI appears at most once; display_name may be null.
        db.execSQL("create table syncedUci ( uci text primary key not null," + "display_name text " + " )");
    }

    // ---------------------------------------------------------------------------------------
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    // ---------------------------------------------------------------------------------------
    public void addUci(String uci, String displayName) {

        Log.d("Calrinex", uci + " " + displayName);
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // insert or replace overwrites the name of a UCI already stored instead of failing on
            // the key.
            SQLiteStatement st = db.compileStatement("insert or replace into syncedUci(uci, display_name) values( ?,?)");
            st.bindString(1, uci);
            // bindString throws IllegalArgumentException on null, so displayName must not be null.
            st.bindString(2, displayName);
            st.execute();
        } finally {
            db.close();
        }
    }

    public void removeUciByType(String type) {

        SQLiteDatabase db = this.getWritableDatabase();
        try {
            SQLiteStatement st = db.compileStatement("delete from syncedUci where uci like ?");
            // Prefix match: type "ab" deletes every row whose uci starts with "ab". LIKE is
            // case-insensitive for ASCII in SQLite, and % or _ in type act as wildcards.
            st.bindString(1, type + "%");
            st.execute();
        } finally {
            db.close();
        }
    }

    public String getDisplayName(String uci) {

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor csr = db.rawQuery("select display_name from syncedUci where uci = ?", new String[]{uci});
        try {
            // Only the first row is read, and the key allows no more. null means either no such
            // uci or no stored name.
            if (csr.moveToNext()) {
                return csr.getString(0);
            } else {
                return null;
            }
        } finally {
            // The cursor is closed before the database it reads from.
            csr.close();
            db.close();
        }
    }

    // ---------------------------------------------------------------------------------------
    public Set<Uci> findAll() {

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor csr = db.rawQuery("select uci from syncedUci", null);
        try {
            Set<Uci> list = new HashSet<Uci>();
            while (csr.moveToNext()) {
                String s = csr.getString(0);

                // Rebuilds Uci objects from the stored strings; the HashSet drops equal ones.
                Uci u = new Uci(s);
                list.add(u);
            }
            return list;
        } finally {
            csr.close();
            db.close();
        }
    }

    // ---------------------------------------------------------------------------------------
    public void removeAllUci() {

        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // Deletes every row but keeps the table.
            SQLiteStatement st = db.compileStatement("delete from syncedUci");
            st.execute();
        } finally {
            db.close();
        }
    }
}
