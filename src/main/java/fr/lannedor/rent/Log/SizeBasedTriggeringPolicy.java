/*
 * Signals a rollover when the active file is at least the configured maximum size, parsing the
 * size text on every check, e.g. "10MB" as 10,485,760 bytes.
 */
package fr.lannedor.rent.Log;

import ch.qos.logback.core.util.FileSize;

import java.io.File;

public class SizeBasedTriggeringPolicy<E> extends ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy<E> {

    @Override
    public boolean isTriggeringEvent(final File activeFile, final E event) {

        long fileSize = activeFile.length();
        String maxFileSize = getMaxFileSize();
        FileSize fs = FileSize.valueOf(maxFileSize);
        return fileSize >= fs.getSize();
    }
}
