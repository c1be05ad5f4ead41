/*
 * Creates via.db at schema version 1 with four tables: route, station, favorite and message.
 * SQLiteOpenHelper calls onCreate only when the file does not exist yet, so editing these
 * statements does not change databases already on a device. Only favorite has a key; the route,
 * station and message tables accept duplicate rows.
 */
package uz.via.android.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: the tables and columns RouteHelper reads and writes.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String NAME = "via.db";
    /**
     * Raising VERSION makes SQLiteOpenHelper call onUpgrade instead of onCreate for files already
     * on a device.
     */
    private static final int VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE route (mid INTEGER, mrname TEXT, stansbeginid INTEGER, stansendid INTEGER, "
                + "stansbeginname TEXT, stansbeginname_en TEXT, stansbeginname_ru TEXT, stansbeginname_uz TEXT, "
                + "stansendname TEXT, stansendname_en TEXT, stansendname_ru TEXT, stansendname_uz TEXT, "
                + "stansenddistance TEXT)");
        // column order = the values of RouteHelper.addStationListToDb's INSERT
        db.execSQL("CREATE TABLE station (num INTEGER, mid INTEGER, name TEXT, name_en TEXT, name_ru TEXT, "
                + "name_uz TEXT, uniqueId INTEGER, id INTEGER, d REAL, lat REAL, lng REAL, pid INTEGER)");
        // SQLite assigns dId on insert; with AUTOINCREMENT, the ids of deleted favorites are not
        // handed out again.
        db.execSQL("CREATE TABLE favorite (dId INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, mrname TEXT, "
                + "name TEXT, stansbeginname TEXT, stansendname TEXT, stationName TEXT, stationId INTEGER)");
        // read is an INTEGER column because SQLite has no boolean type.
        db.execSQL("CREATE TABLE message (date INTEGER, msg TEXT, read INTEGER, msg_type INTEGER, fromId TEXT, "
                + "toId TEXT, url TEXT, name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
