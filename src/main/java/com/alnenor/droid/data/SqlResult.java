/*
 * Bundles a cursor list, an operation id and an error code into one value, built either directly
 * or from a handler Message.
 */
package com.alnenor.droid.data;

import android.database.Cursor;
import android.os.Message;

import java.util.List;

/**
 * for simplicity to allow passing multiple things in one
 */
public class SqlResult {
    public List<Cursor> cursors;
    public long operationId;
    public long errorCode;

    public static SqlResult make(long code, long id, List<Cursor> cursors) {
        final SqlResult ret = new SqlResult();
        ret.cursors = cursors;
        ret.operationId = id;
        ret.errorCode = code;
        return ret;
    }

    /**
     * Reads obj as the cursor list, arg1 as operationId and what as errorCode. For a plain-list
     * message posted by SqlWorker, errorCode is therefore 100001.
     */
    public static SqlResult fromMessage(Message msg) {
        final SqlResult ret = new SqlResult();
        ret.cursors = (List<Cursor>) msg.obj;
        ret.operationId = msg.arg1;
        ret.errorCode = msg.what;
        return ret;
    }
}
