/*
 * Opens the SQLite database nodes2.db at schema version 510. onCreate builds the schema by
 * splitting a raw SQL resource on semicolons and running each piece. Each upgrade drops the nodes
 * table, recreates the schema, and resets two saved markers, the generated date to "0"; upgrades
 * from 506 or earlier also clear a stored form flag.
 */
package com.alnenor.droid.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.alnenor.droid.R;
import com.alnenor.droid.rest.GetBestOfData;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.L;

import java.lang.ref.WeakReference;

public class BestOfDbHelper extends SQLiteOpenHelper {

    private WeakReference<Context> mContextRef;

    BestOfDbHelper(Context context) {
        super(context, "nodes2.db", null, 510);
        // Held weakly so the helper does not keep the Context alive; if it has been collected,
        // onCreate runs no SQL.
        mContextRef = new WeakReference<Context>(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (mContextRef != null){
            Context context = mContextRef.get();
            if (context != null) {
                String sql = A.readRawText(context, R.raw.bestofsql);
                // execSQL runs one statement at a time, so run each separately
                String[] queries = sql.split(";");
                for (String query : queries) {
                    // split drops the semicolons, so each piece gets its own back before it runs.
                    db.execSQL(query + ";");
                }
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only for upgrades from 506 or earlier, the form__Passport preference is set to false.
        if (oldVersion <= 506){
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContextRef.get());
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("form__Passport", false);
            editor.commit();

        }
        // Runs on every upgrade regardless of version, so rows in nodes are lost and rebuilt by
        // onCreate.
        db.execSQL("drop table nodes;");
        L.p("Dumping database on upgrade");
        onCreate(db);
        GetBestOfData.resetLastCheck();
        BestOfUtils.saveLastGeneratedDate("0");
    }
}
