package util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local database: favourite vouchers and the saved shipping addresses.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * The database file "w38s.db" at version 1. onCreate runs only when the file does not exist
     * yet, and onUpgrade runs when the version number here rises.
     */
    public DatabaseHelper(Context context) {
        super(context, "w38s.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // One row per favourite, keyed by product, provider and voucher ids.
        db.execSQL("create table favorites (id integer primary key autoincrement, product_id text, provider_id integer, voucher_id integer)");
        // Province and city are each stored both as an id and as a name.
        db.execSQL("create table shipping_address (id integer primary key autoincrement, name text, phone text, province_id integer, province text, city_id integer, city text, postal_code text, address text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
