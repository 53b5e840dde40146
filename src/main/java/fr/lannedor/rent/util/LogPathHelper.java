package fr.lannedor.rent.util;

import android.content.Context;

import java.io.File;

public class LogPathHelper {

    /**
     * The folder of the log files, ending with a separator: callers append the file name.
     */
    public static String getLogDirectory(Context context) {
        return context.getFilesDir().getAbsolutePath() + File.separator;
    }
}
