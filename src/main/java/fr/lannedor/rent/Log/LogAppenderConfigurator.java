/*
 * Builds a logback rolling file appender in code, attaches it to the logger named customLogger and
 * returns that logger. File paths and patterns come from properties of the logback context plus
 * the directory from LogPathHelper. The active file rolls into numbered files once it grows past
 * 10 MB. The appender is also stored on MainApplication so that other code can force a rollover.
 */
package fr.lannedor.rent.Log;

import android.content.Context;
import android.util.Log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.status.OnConsoleStatusListener;
import ch.qos.logback.core.util.StatusPrinter;

import fr.lannedor.rent.MainApplication;
import fr.lannedor.rent.util.LogPathHelper;

import org.slf4j.LoggerFactory;

public class LogAppenderConfigurator {

    /**
     * Preference keys; LogFileUploader writes the current time in milliseconds under
     * LAST_TIME_LOG_FILE_SEND after each upload attempt.
     */
    public static final String LOG_FILES_NOT_SENT = "logFilesNotSend";
    public static final String LAST_TIME_LOG_FILE_SEND = "lastTimeLogFileSend";
    private static final String LOG_TAG_NAME = "EDLogFile";

    //--------------------------------------------------------------------------------------------------
    public static Logger createLogger(Context applicationContext) {

        // The cast only holds when logback is the SLF4J binding in use.
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        MainApplication application = (MainApplication) MainApplication.getAppContext();

        String logVersion = loggerContext.getProperty("LOG_VERSION");
        String logDirectory = LogPathHelper.getLogDirectory(applicationContext);
        String fileName = loggerContext.getProperty("FILE_NAME");
        String extension = loggerContext.getProperty("EXTENSION");

        //-----------------------Définir l'encoder-----------------------------------------------------
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(loggerContext);
        encoder.setPattern(loggerContext.getProperty("DEFAULT_PATTERN"));

        //-----------------------Définir l'appender----------------------------------------------------
        final RollingFileAppender<ILoggingEvent> rfAppender = new RollingFileAppender<>();
        rfAppender.setAppend(true);
        rfAppender.setContext(loggerContext);
        rfAppender.setEncoder(encoder);
        // Active file name, e.g. a FILE_NAME of "app", LOG_VERSION "3" and EXTENSION ".log" give
        // logDirectory + "appV3.log". LogFileUploader rebuilds the same name, so both places must
        // change together.
        rfAppender.setFile(logDirectory + fileName + "V" + logVersion + extension);

        //-----------------------Définir la fréquence de roulement-------------------------------------
        FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
        rollingPolicy.setParent(rfAppender);
        rollingPolicy.setContext(loggerContext);
        // With the default minimum index of 1, at most three rolled files are kept; on a further
        // rollover logback deletes the file at index 3 before shifting the others up.
        rollingPolicy.setMaxIndex(3);
        String rollingStrategy = loggerContext.getProperty("ROLLING_TEMPLATE");
        // The ROLLING_TEMPLATE text sits between a dot and the extension. logback needs an %i
        // token in this pattern to number the files, and LogFileUploader expects the bare index in
        // that position.
        rollingPolicy.setFileNamePattern(logDirectory + fileName + "V" + logVersion + "." + rollingStrategy + extension);
        rfAppender.setRollingPolicy(rollingPolicy);
        //--------------------------------------------------------------------------------------------------------------

        //-----------------------Définir la taille de log maximale-------------------------------------
        ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy<ILoggingEvent> triggeringPolicy = new ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy<>();
        // logback's own policy, named in full so that this package's subclass of the same name is
        // not used.
        triggeringPolicy.setContext(loggerContext);
        triggeringPolicy.setMaxFileSize("10MB");
        Log.w("CustomLogger", triggeringPolicy.getMaxFileSize());
        rfAppender.setTriggeringPolicy(triggeringPolicy);

        //-----------------------
        encoder.start();
        // All parts are started before rfAppender, which relies on them from its own start()
        // onward.
        rollingPolicy.start();
        triggeringPolicy.start();
        rfAppender.start();

        //-------Ajouter l'appender à un logger----------------------------------------------------
        Logger logger = loggerContext.getLogger("customLogger");
        logger.addAppender(rfAppender);
        // DEBUG lets debug, info and higher events through to the file.
        logger.setLevel(Level.DEBUG);

        //-----------------------Print logback's internal status---------------------[optional]---
        loggerContext.getStatusManager().add(new OnConsoleStatusListener());
        StatusPrinter.print(loggerContext);
        // Stores the started appender so that LogFileUploader can call rollover() on it.
        application.setFileAppender(rfAppender);
//--------------------------------------------------------------------------------------------------------------
        return logger;
    }
}
