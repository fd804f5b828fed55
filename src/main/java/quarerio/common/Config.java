package quarerio.common;

import android.os.Environment;

/**
 * Where the app's server is and where it keeps its files.
 */
public class Config {
    // REST API of the app's server (users, sessions, messages, files, whiteboards)
    public static final String API_URL = "https://api.example/v1/";

    // downloaded documents and their pages
    public static final String DEFAULT_PATH_FILE = Environment.getExternalStorageDirectory().getPath() + "/quarerio/files/";
    // files the user downloads to keep
    public static final String CACHE_PATH_FILE = Environment.getExternalStorageDirectory().getPath() + "/quarerio/download/";
}
