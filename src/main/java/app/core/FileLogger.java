/*
 * Writes debug log entries to one file in the app's data directory, newest first, and does so only
 * while the debug flag in AppPreferences is on. Each log call reads the whole file into memory and
 * rewrites it with the new entry at the top, so a call costs more as the file grows. A lazily
 * created singleton holds the timestamp format, and log is synchronized on it so two rewrites in
 * this process cannot interleave.
 */
package app.core;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLogger {

    private static FileLogger instance;

    private final SimpleDateFormat dateFormat;

    private FileLogger() {
        dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss");
    }

    private File getLogFile(Context context) {
        // This directory must already exist: createNewFile does not create missing parents and
        // throws IOException, which is only printed.
        File logDir = new File(context.getApplicationInfo().dataDir + "/app_flutter");

        File logFile = new File(logDir, "smartmex.log");
        if (!logFile.exists()) {
            try {
                Log.d("FileLogger","file:" + logFile.getAbsolutePath());
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return logFile;
    }

    private String currentTimestamp() {
        Date now = new Date();
        // SimpleDateFormat is not thread-safe; this private method is reached only from the
        // synchronized log method.
        return dateFormat.format(now);
    }

    public static FileLogger getInstance() {
        synchronized (FileLogger.class) {
            if (instance == null) {
                instance = new FileLogger();
            }
        }
        return instance;
    }

    // Prepends the entry to the log file so the newest entries come first
    public synchronized void log(Context context, long callId, String tag, String message) {
        // Read from storage on every call, so switching the flag takes effect without a restart.
        boolean isDebugEnabled = AppPreferences.getInstance(context).refreshDebugEnabled();

        if (isDebugEnabled) {
            if (message == null) {
                message = "Null";
            }
            Log.d(tag, message);

            File logFile = getLogFile(context);
            StringBuilder contentsBuilder = new StringBuilder();

            // If the file cannot be read, the builder stays empty and the rewrite below writes
            // only the new entry.
            try {
                BufferedReader br = new BufferedReader(new FileReader(logFile));

                String line;
                while ((line = br.readLine()) != null) {
                    contentsBuilder.append(line);
                    contentsBuilder.append('\n');
                }
                br.close();
            } catch (IOException e) {
                Log.w("FileLogger", "Error while reading log file contents");
            }

            try {
                BufferedWriter bw = new BufferedWriter(new FileWriter(logFile));

                // An entry is the timestamp, the call id in parentheses, " - ", the tag, "::" and
                // the message, followed by a blank line; for example, call id 42 gives "(42) -
                // Tag::text" after the time.
                bw.append(currentTimestamp());
                bw.append("(").append(String.valueOf(callId)).append(")");
                bw.append(" - ").append(tag).append("::").append(message);
                bw.newLine();
                bw.newLine();

                bw.append(contentsBuilder.toString());

                bw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
