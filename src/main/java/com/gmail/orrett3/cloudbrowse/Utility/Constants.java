/*
 * Holds shared string keys and labels: the preference file and its keys, operation flags, intent
 * extra keys and the display names of the supported cloud services.
 */
package com.gmail.orrett3.cloudbrowse.Utility;

/**
 * A Location to hold global constants
 */
public class Constants {

    public static String APP_PREFERENCES = "cloud_browse_preferences";
    public static String SHOW_SPLASH = "show_splash";

    public static String IS_FOLDER = "folder";
    public static String NEW_FOLDER = "new_folder";
    public static String RENAME = "rename";
    public static String UPLOAD = "upload";
    public static String SHARE = "share";

    public static String ACCESS_TOKEN = "accessToken";
    public static String CLOUD_SERVICE = "serviceName";

    public static String DROPBOX = "Dropbox";
    public static String BOX = "Box";
    public static String DRIVE = "Google Drive";
    public static String ONE = "OneDrive";
    public static String BITCASA = "Bitcasa";

    public static String CURRENT_PATH = "currentPath";
    /**
     * Read in OneDriveUtil.downloadFile, with default true, to decide whether a single downloaded
     * file opens automatically.
     */
    public static String DL_PREF = "pref_key_open_on_dl";
}
