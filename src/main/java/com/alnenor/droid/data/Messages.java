/*
 * Defines integer codes for messages passed between components: generic failure and success,
 * worker and download completions in the 8000 range, and form outcomes. isSqlMessage recognises a
 * separate set of codes that have no named constant here.
 */
package com.alnenor.droid.data;

public class Messages
{
    public static final int MSG_GENERIC_FAILURE = 1000;
    public static final int MSG_GENERIC_SUCCESS = -1;
    
    public static final int MSG_DELETION_COMPLETE = 8000;
    public static final int MSG_DOWNLOAD_COMPLETE = 8001;
    public static final int MSG_GENERIC_BEST_OF_WORKER_RESULT = 8002;
    public static final int MSG_NOMINEE_DATA = 8003;
    public static final int MSG_GPS_DAEMON_RESULT = 8004;
    public static final int MSG_APP_DUMP_COMPLETE = 8005;
    public static final int MSG_GOT_RELATIONS = 8006;
    public static final int MSG_BITMAP = 8007;
    public static final int MSG_PASSPORT_ITEMS = 8008;
    public static final int MSG_APP_DUMP_FAILED = 8009;
    public static final int MSG_VOTING_RESULT = 8010;
    
    public static final int MSG_FORM_SUBMITTED = 9900001;
    public static final int MSG_FORM_FAILURE = 9900002;

    /**
     * Matches only these four literal values; any other code, including every constant above,
     * returns false.
     */
    public static boolean isSqlMessage(int message)
    {
        return (message == 100001 || message == 200002 
                || message == 300000 || message == 300001);
    }
}
