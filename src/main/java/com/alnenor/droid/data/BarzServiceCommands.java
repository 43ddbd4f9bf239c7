package com.alnenor.droid.data;

/**
 * Integer command codes in one numeric block, so each constant must stay distinct from the others
 * when a new one is added.
 */
public class BarzServiceCommands {
    /**
     * Get a full site dump of the JSON API
     */
    public static final int SEVICE_COMMAND_GET_APP_DUMP = 110001;

    /**
     * Download a file from the given url. The browsable url is given to
     * the service as a Bundle with key = "url".
     */
    public static final int COMMAND_DOWNLOAD_IMAGE = 110002;

    /**
     * Saves a stamp in the local SQLite instance
     */
    public static final int COMMAND_SAVE_STAMP = 110003;

    /**
     * Method for retrieving the latest best of data
     */
    public static final int SEVICE_COMMAND_GET_BEST_OF = 110004;

    /**
     * Forces a refresh of cached best of lists
     */
    public static final int SEVICE_COMMAND_FORCE_GET_BEST_OF = 110005;
    /**
     * Follows the best-of codes in sequence; the next new command would take 110007.
     */
    public static final int SEVICE_COMMAND_REFERSH_NODES = 110006;

}
