/*
 * Holds a best-of user's email, password and id, built directly through make or read from the
 * current row of a cursor.
 */
package com.alnenor.droid.data;

import android.database.Cursor;

public class BestOfUser {
    public String email, pass;
    public int id;

    private BestOfUser(){

    }

    public static BestOfUser make(String email, String pass, int id){
        BestOfUser user = new BestOfUser();
        user.email = email;
        user.pass = pass;
        user.id = id;
        return user;
    }

    /**
     * The caller must move the cursor to a row first; columns email, pass and user_id are read,
     * and a null cursor gives null.
     */
    public static BestOfUser fromCursor(Cursor positioned){
        BestOfUser user = null;
        if (positioned != null){
            user = new BestOfUser();
            user.email = DBUtils.getString(positioned, "email");
            user.pass = DBUtils.getString(positioned, "pass");
            user.id = DBUtils.getInt(positioned, "user_id");
        }

        return user;
    }
}
