package fr.lannedor.rent.http;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;

public class FileUtils {

    private static final String FILE_NAME_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    /**
     * Random letters and digits, safe in a file name, a URL and the upload XML.
     */
    public static String randomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(FILE_NAME_CHARS.charAt(random.nextInt(FILE_NAME_CHARS.length())));
        }
        return builder.toString();
    }

    /**
     * Copies the file; false when it could not be copied.
     */
    public static boolean copyFile(String source, String destination) {
        try {
            HttpHelper.copyFile(new File(source), new File(destination));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
