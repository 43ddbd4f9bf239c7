/*
 * Runs an ordered batch of SQLite operations collected through OperationBuilder, either on the
 * calling thread via execute or on its own thread via start. A builder gathers settings and
 * Operation objects in call order, and build wraps it in a worker. run then executes the batch,
 * posts the resulting cursors to a weakly held receiver's handler, and updates the UI through the
 * activity's UI thread. The builder is the worker's only state, and clean empties it at the end,
 * so a builder serves a single run.
 */
package com.alnenor.droid.data;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Message;
import android.widget.Toast;

import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.rest.RestInterfaces;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * this is to be used in a separate thread that is allowed to kill its self when it's done.
 */
public class SqlWorker extends Thread {

    /**
     * This is the same object as the builder that created the worker, not a copy; mergeWorkerJobs
     * can give the same builder to a second worker.
     */
    private OperationBuilder mBuilder;

    private SqlWorker(OperationBuilder builder) {
        this.mBuilder = builder;
    }

    /**
     * invokes the execution of the worker on the current thread.
     *
     * @return the cursors that were received by executing the sql statements.
     */
    public List<Cursor> execute() {
        // nothing to do on a closed database
        if (!mBuilder.database.isOpen()) {
            // A closed database yields null. run treats that as nothing to report, and no busy
            // dialog has been shown at this point.
            return null;
        }

        // The busy dialog goes through runOnUiThread, so when this runs off the UI thread it may
        // appear after the statements have started.
        showDialog(mBuilder);

        // Only QUERY and RAW_QUERY add cursors, and they are added in operation order. For [QUERY,
        // INSERT, RAW_QUERY] the list holds two cursors: the query's at index 0 and the raw
        // query's at index 1. No cursor is closed here; the receiver gets them open.
        List<Cursor> result = new ArrayList<Cursor>();
        Cursor tempCursor;
        for (OperationBuilder.Operation query : mBuilder.queries) {
            switch (query.type) {
                case QUERY:
                    tempCursor = query(mBuilder, query);
                    result.add(tempCursor);
                    break;
                case INSERT:
                    // replace inserts the row, or replaces an existing row that conflicts on a
                    // unique constraint.
                    mBuilder.database.replace(query.table, null, query.contentValues);
                    break;
                case UPDATE:
                    mBuilder.database.update(query.table, query.contentValues, query.whereClause, query.whereArgs);
                    break;
                case COPY:

                    break;
                case DELETE:
                    mBuilder.database.delete(query.table, query.whereClause, query.whereArgs);
                    break;
                case DELETE_WITH_ID:
                    break;
                case SQL:
                    // execSQL returns nothing, so statements run this way add no entry to the
                    // result list.
                    mBuilder.database.execSQL(query.sql);
                    break;
                case RAW_QUERY:
                    tempCursor = mBuilder.database.rawQuery(query.sql, null);
                    result.add(tempCursor);
                    break;
            }
        }

        return result;
    }

    @Override
    public void run() {
        // After start() this runs on the worker's own thread; calling run() directly runs
        // everything on the caller's thread.
        final List<Cursor> results = execute();

        // Null means the database was closed. The dialog is hidden and the builder is cleaned
        // without posting anything or showing the toast.
        if (results == null) {
            hideDialog(mBuilder.activity);
            mBuilder.clean();
        } else {
            if (mBuilder.handler != null) {
                // handler is a WeakReference, so the receiver can be garbage collected while the
                // batch runs.
                final RestInterfaces.SQLCursorHandler hand = (RestInterfaces.SQLCursorHandler) mBuilder.handler
                        .get();
                // the receiver may already have been collected
                if (hand != null) {
                    // A receiver that accepts it gets the cursors wrapped by its own
                    // buildHandlerResult; otherwise it gets the plain list. Both messages carry
                    // what 100001, arg1 the operationId and arg2 -1. StaticHandler dispatches only
                    // HandlerResult objects.
                    if (hand.canAcceptHandlerResult()) {
                        final HandlerResult result = hand.buildHandlerResult(results);
                        final Message message = Message.obtain(hand
                                .getHandler(), 100001, mBuilder.operationId, -1, result);
                        message.sendToTarget();
                    } else
                        Message.obtain(hand.getHandler(), 100001, mBuilder.operationId, -1, results).sendToTarget();
                }
            }
            // hideDialog and showToast read the activity, so they must run before clean sets it to
            // null.
            hideDialog(mBuilder.activity);
            showToast(mBuilder.toastMessage);
            // Sets the handler, activity and operation list to null, so the builder has nothing
            // left for a second execute.
            mBuilder.clean();
        }
    }

    private Cursor query(OperationBuilder builder, OperationBuilder.Operation query) {
        // Passes the Operation's query fields straight to SQLiteDatabase.query, so unset fields go
        // in as null and distinct defaults to false.
        return builder.database.query(query.distinct, query.table, query.columns, query.selection, query.selectionArgs, query.groupBy, query.having, query.orderBy, query.limit);
    }

    /**
     * to avoid null values of {@link com.alnenor.droid.data.SqlWorker.OperationBuilder#activity}, show "busy" dialog
     * if given. make sure to run it on the UI Thread!
     */
    private void showDialog(final OperationBuilder ob) {
        // Without an activity no dialog is shown, and execute runs silently.
        if (ob.activity != null) {
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    DialogManager.showSimpleBusyDialog(ob.activity, ob.dialogTitle, ob.dialogMessage, true);
                }
            };
            // runOnUiThread runs the Runnable at once when called on the UI thread, and posts it
            // to that thread otherwise.
            ob.activity.runOnUiThread(r);
        }
    }

    private void hideDialog(final Activity act) {
        if (act != null) {
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    DialogManager.hideDialogs(act);
                }
            };
            act.runOnUiThread(r);
        }
    }

    private void showToast(final String msg) {
        final Activity act = mBuilder.activity;
        // The toast is shown only when both an activity and a message were set.
        if (act != null && msg != null) {
            final Runnable r = new Runnable() {
                public void run() {
                    Toast.makeText(act, msg, Toast.LENGTH_SHORT).show();
                }
            };
            act.runOnUiThread(r);
        }
    }

    /**
     * combines multiple workers to one
     *
     * @param workers the workers to merge
     * @return the new worker that can be started with {@link #start()}
     */
    public static SqlWorker mergeWorkerJobs(SqlWorker... workers) {
        // Null or empty input gives null.
        if (workers == null || workers.length < 1) {
            return null;
        }
        // The first worker's builder is reused, not copied. Its handler, activity, dialog texts,
        // toast and operationId govern the merged run, and the returned worker shares that builder
        // with workers[0].
        final SqlWorker ret = workers[0];
        final SqlWorker wrk = new SqlWorker(ret.mBuilder);
        for (int i = 1; i < workers.length; i++) {
            if (workers[i] != null && workers[i].mBuilder != null) {
                // Null workers and null builders are skipped. Example: merging A, with two
                // operations, and B, with three, gives one worker that runs five, A's first. B's
                // builder is cleaned afterwards; that empties only B's own list, because addAll
                // already copied the Operation references.
                wrk.mBuilder.mergeWith(workers[i].mBuilder);
                workers[i].mBuilder.clean();
            }
        }

        return wrk;
    }

    /**
     * Fluent builder: setters return this, each newX method appends an Operation and returns it,
     * and Operation.getBuilder leads back to the builder to keep chaining. The order of the newX
     * calls is the order in which execute runs the operations.
     */
    public static class OperationBuilder {
        /**
         * if this is given, the loaded operation will be reported to the given handler
         */
        public WeakReference<RestInterfaces.SQLCursorHandler> handler;
        /**
         * the identifier that the handler will understand
         */
        public int operationId;
        /**
         * to ensure UI operations by the restHandler.
         */
        public Activity activity;
        public String dialogTitle;
        public String dialogMessage;
        /**
         * if not null, a short toast with the given message will be shown after the operation succeeds
         */
        String toastMessage;
        /**
         * the sql operations to perform, in order.
         */
        List<Operation> queries = new ArrayList<Operation>();
        /**
         * Used for every operation in the batch; execute returns null if it is closed.
         */
        public SQLiteDatabase database;


        public OperationBuilder(SQLiteDatabase db) {
            this.database = db;
        }


        /**
         * you can receive the result in a handler. for that, the receiving object must implement RestInterfaces.SQLCursorHandler
         */
        public OperationBuilder setHandler(RestInterfaces.SQLCursorHandler handler) {
            // Only a weak reference is kept, so registering a receiver doesn't keep it alive; run
            // skips posting if the receiver has been collected.
            this.handler = new WeakReference<RestInterfaces.SQLCursorHandler>(handler);
            return this;
        }

        /**
         * to identify an operation that is handled by rest-interface
         */
        public OperationBuilder setOperationId(int operationId) {
            this.operationId = operationId;
            return this;
        }

        /**
         * if you need a UI operation, i.e. showing a toast, you can set the parent activity.
         */
        public OperationBuilder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public OperationBuilder setDialogTitle(String title) {
            this.dialogTitle = title;
            return this;
        }

        public OperationBuilder setDialogMessage(String msg) {
            this.dialogMessage = msg;
            return this;
        }

        public OperationBuilder setToastMessage(String toast) {
            this.toastMessage = toast;
            return this;
        }

        /**
         * The operation is appended before it is returned, so it runs even if the caller sets
         * nothing else on it.
         */
        public Operation newOperation(Operation.OperationType type) {
            Operation query = new Operation(this, type);
            queries.add(query);
            return query;
        }

        public Operation newQuery() {
            return newOperation(Operation.OperationType.QUERY);
        }

        public Operation newRawQuery() {
            return newOperation(Operation.OperationType.RAW_QUERY);
        }

        public Operation newInsert() {
            return newOperation(Operation.OperationType.INSERT);
        }

        public Operation newUpdate() {
            return newOperation(Operation.OperationType.UPDATE);
        }

        public Operation newCopy() {
            return newOperation(Operation.OperationType.COPY);
        }

        public Operation newDelete() {
            return newOperation(Operation.OperationType.DELETE);
        }

        public Operation newDeleteWithId() {
            return newOperation(Operation.OperationType.DELETE_WITH_ID);
        }

        public Operation newSql() {
            return newOperation(Operation.OperationType.SQL);
        }


        /**
         * end of building a list of statements/transactions
         */
        public SqlWorker build() {
            // The worker keeps this very builder, so changes made to the builder before the worker
            // starts still take effect.
            return new SqlWorker(this);
        }

        public void mergeWith(OperationBuilder other) {
            // The null checks let a cleaned builder, whose list is null, take part in a merge as a
            // no-op.
            if (other.queries != null && this.queries != null) {
                this.queries.addAll(other.queries);
            }
        }

        public void clean() {
            this.handler = null;
            this.activity = null;


            // After this, queries is null and the builder takes no more operations.
            queries.clear();
            queries = null;
        }


        /**
         * represents a statement or transaction (or DBAccess method)
         */
        public static class Operation {
            /**
             * Back-reference that getBuilder returns for chaining.
             */
            OperationBuilder builder;
            public enum OperationType {QUERY, INSERT, UPDATE, COPY, DELETE, DELETE_WITH_ID, SQL, RAW_QUERY}

            /**
             * Decides which of the fields below execute reads. QUERY uses the query fields, INSERT
             * uses table and contentValues, and UPDATE adds whereClause and whereArgs to those.
             * DELETE uses table with whereClause and whereArgs, and SQL and RAW_QUERY use only
             * sql.
             */
            OperationType type;
            String table;
            boolean distinct;
            String[] columns;
            String selection;
            String[] selectionArgs;
            String whereClause;
            String[] whereArgs;
            String groupBy;
            String having;
            String orderBy;
            String limit;
            String sql; // raw-sql
            ContentValues contentValues;
            String fromTable;
            long itemId;

            public Operation(OperationBuilder parent, OperationType type) {
                this.builder = parent;
                this.type = type;
            }

            public Operation setDistinct(boolean distinct) {
                this.distinct = distinct;
                return this;
            }

            public Operation setTable(String table) {
                this.table = table;
                return this;
            }

            public Operation setColumn(String column) {
                // Wraps the single column in a one-element array, replacing any columns set
                // earlier.
                this.columns = new String[]{column};
                return this;
            }

            public Operation setColumns(String... columns) {
                this.columns = columns;
                return this;
            }

            public Operation setSelection(String selection) {
                this.selection = selection;
                return this;
            }

            public Operation setSelectionArgs(String[] selectionArgs) {
                this.selectionArgs = selectionArgs;
                return this;
            }

            public Operation setWhereClause(String whereClause) {
                this.whereClause = whereClause;
                return this;
            }

            public Operation setWhereArgs(String[] whereArgs) {
                this.whereArgs = whereArgs;
                return this;
            }

            public Operation setGroupBy(String groupBy) {
                this.groupBy = groupBy;
                return this;
            }

            public Operation setHaving(String having) {
                this.having = having;
                return this;
            }

            public Operation setOrderBy(String orderBy) {
                this.orderBy = orderBy;
                return this;
            }

            /**
             * limit is a string, as SQLiteDatabase.query expects: for example "10", or "20,10" to
             * take 10 rows after skipping 20.
             */
            public Operation setLimit(String limit) {
                this.limit = limit;
                return this;
            }

            public Operation setContentValues(ContentValues cv) {
                this.contentValues = cv;
                return this;
            }

            public Operation setFromTable(String fromTable) {
                this.fromTable = fromTable;
                return this;
            }

            public Operation setItemId(long itemId) {
                this.itemId = itemId;
                return this;
            }

            public Operation setSql(String sql) {
                this.sql = sql;
                return this;
            }

            public OperationBuilder getBuilder() {
                return this.builder;
            }
        }


    }
}
