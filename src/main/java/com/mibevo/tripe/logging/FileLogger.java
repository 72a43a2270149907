/*
 * Appends log records to a local file named from the JVMNAME system property (default java) and
 * the current day, and switches to a new file when the day changes. The constructor and log both
 * go through rollLogFile, which flushes and closes the current writer before opening the next. If
 * opening fails, records go to a standard-error writer instead. The writer and the date are
 * static, so every FileLogger instance writes through the one shared file.
 */
package com.mibevo.tripe.logging;

import com.mibevo.tripe.logging.Logger.LogLevel;
import com.mibevo.tripe.os.OS;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FileLogger implements LogDevice{

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
    /**
     * Time of the most recent record. log reads the previous day from it before overwriting it,
     * and openLogFile builds the file name from it.
     */
    private static final Date lastDate = new Date();

    private static PrintWriter out;
    private static final PrintWriter stdErr = new PrintWriter(new OutputStreamWriter(System.err), true);

    public FileLogger(){
        rollLogFile();
    }
    
    private void openLogFile(){
        // Build the file name
        String filename = System.getProperty("JVMNAME", "java") + "." + DATE_FORMAT.format(lastDate) + ".log";
        try {
            // The file is opened in append mode, so reopening the same day's file adds to it
            // rather than truncating it.
            out = new PrintWriter(new BufferedWriter(new FileWriter(filename, true)));
        }
        catch (IOException ioe) {
            System.err.println("Unable to open log file:" + filename);
            System.err.println(ioe.getMessage());
            out = stdErr;
        }
    }
    
    private void closeLogFile(){

        if (out == null) return;
        out.flush();
        // The fallback writer wraps System.err, so it is flushed but never closed.
        if (out != stdErr) out.close();
    }
    
    private void rollLogFile(){
        closeLogFile();
        openLogFile();
    }

    public void log(LogLevel level, StringBuilder header, StringBuilder sb) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(lastDate.getTime());
        int prevDay = calendar.get(Calendar.DAY_OF_WEEK);
        lastDate.setTime(System.currentTimeMillis());
        calendar.setTimeInMillis(lastDate.getTime());
        // Only the day-of-week field is compared: a record at 23:59 followed by one at 00:01 gives
        // different values and triggers a roll. By then lastDate already holds the new time, so
        // the new file name carries the new day.
        if (prevDay != calendar.get(Calendar.DAY_OF_WEEK)) {
            rollLogFile();
            out.write("Rolled daily log"); out.write(OS.EOL);
        }
        out.write(level.toString());out.write(' ');
        out.write(header.toString());
        out.write(sb.toString());
        out.write(OS.EOL);
        out.flush();
        
    }

}
