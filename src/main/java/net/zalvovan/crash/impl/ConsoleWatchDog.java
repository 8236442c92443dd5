package net.zalvovan.crash.impl;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Thread that reads logcat in "-v time" format and either sends each line by UDP to host:port or
 * appends it to a file under the app's files directory.
 */
@SuppressWarnings("SpellCheckingInspection")
class ConsoleWatchDog extends Thread {
    private static final int BUFFER_SIZE;

    enum LogMode {
        REALTIME,
        FILE,
        DISABLE
    }

    static {
        // Both the file writer and the logcat reader use the storage block size as their buffer
        // size.
        BUFFER_SIZE = SystemInfo.getBlockSize();
    }

    private Context context;
    private CrashReportComponent config;
    private LogMode mode;
    private String logName;

    private String host;
    private int port;

    private File logFile;
    private FileWriter fileWriter;
    private BufferedWriter bufferedWriter;
    private volatile Process logcat;

    ConsoleWatchDog(Context context, CrashReportComponent config, String logName, LogMode mode, String realTimeTarget) {
        this.context = context;
        this.logName = logName;
        this.config = config;

        try {
            if (mode == LogMode.REALTIME) {
                if (TextUtils.isEmpty(realTimeTarget)) {
                    return;
                } else {
                    parseTarget(realTimeTarget);
                }
            } else if (mode == LogMode.FILE) {
                openLogFile();
            } else {
                mode = LogMode.DISABLE;
            }
            this.mode = mode;
        } catch (IOException e) {
            // A malformed target or a log file that cannot be opened sets DISABLE, so run()
            // returns at once.
            this.mode = LogMode.DISABLE;
            return;
        }

        if (this.mode != LogMode.DISABLE) {
            enableZalvovanLog();
        }
    }

    private void parseTarget(String target) throws IOException {
        String[] hostportTokens;

        if (target != null) {
            hostportTokens = target.split(":");
        } else {
            hostportTokens = new String[0];
        }

        if (2 != hostportTokens.length) {
            throw new IOException();
        }

        host = hostportTokens[0];
        port = Integer.parseInt(hostportTokens[1]);
    }

    private void enableZalvovanLog() {
        CrashLog.setEnabled(true);
        Class netConf;
        try {
            // The Configuration class is looked up under two package names, and its log is turned
            // on only when output is being captured.
            try {
                netConf = Class.forName("net.zalvovan.Configuration");
            } catch (ClassNotFoundException cnfe) {
                netConf = Class.forName("com.zalvovan.Configuration");
            }
            Method methodSetUseLog = netConf.getDeclaredMethod("setUseLog", boolean.class);
            if (methodSetUseLog != null) {
                methodSetUseLog.setAccessible(true);
                methodSetUseLog.invoke(netConf, true);
            }
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            CrashLog.error("ZalvovanS Log Enable Failed");
        }
    }

    private void writeLine(String s) {
        if (TextUtils.isEmpty(s)) return;

        if (bufferedWriter == null && mode == LogMode.FILE) {
            try {
                openLogFile();
            } catch (IOException e) {
                CrashLog.error("IOException occurred during openLogFile of ConsoleWatchDog. Error Message : " + e.getMessage());
            }
        }

        if (bufferedWriter != null) {
            try {
                bufferedWriter.write(s);
                bufferedWriter.newLine();
            } catch (IOException e) {
                CrashLog.error("IOException occurred during saveDataToFile of ConsoleWatchDog. Error Message : " + e.getMessage());
            }
        }
    }

    private String getLogFilePath() {
        return "/nmscrash/console_current" + "/" + logName + ".console";
    }

    private void openLogFile() throws IOException {
        String destPath = getLogFilePath();
        logFile = new File(context.getFilesDir(), destPath);
        // Opens in append mode, so lines already in a file with the same logName are kept.
        fileWriter = new FileWriter(logFile, true);
        bufferedWriter = new BufferedWriter(fileWriter, BUFFER_SIZE);
    }

    public void closeWriter() {
        if (bufferedWriter != null) {
            try {
                bufferedWriter.flush();
                bufferedWriter.close();
            } catch (IOException e) {
                CrashLog.error("IOException occurred during flushWritterBuffer of ConsoleWatchDog. Error Message : " + e.getMessage());
            }
            bufferedWriter = null;
            fileWriter = null;
        }
    }

    @Override
    public void run() {
        setName("|Console-Tracker|");
        if (mode == LogMode.DISABLE) return;

        Process process = null;
        BufferedReader reader = null;
        try {
            final String cmd = "logcat";
            final String clearParams = "-v";
            final String format = "time";
            process = new ProcessBuilder(cmd, clearParams, format).redirectErrorStream(true).start();
            logcat = process;

            reader = new BufferedReader(new InputStreamReader(process.getInputStream()), BUFFER_SIZE);

            String line;
            // Loops until logcat's output ends or the watchdog is interrupted; redirectErrorStream
            // merges its error output into the same lines.
            while (!isInterrupted() && (line = reader.readLine()) != null) {
                if (mode == LogMode.REALTIME) {
                    ConsoleLogSender.sendUdpDatagram2(host, port, line, config.getAppId(), config.getUserName());
                }
                else if (mode == LogMode.FILE) {
                    writeLine(line);
                } else {
                    break;
                }
            }
        } catch (IOException e) {
            CrashLog.error("IO Exception during logcat log reading. Error message : " + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
            if (process != null) {
                process.destroy();
            }
            closeWriter();
        }
    }

    /**
     * Also ends logcat, since an interrupt alone does not unblock readLine.
     */
    @Override
    public void interrupt() {
        super.interrupt();
        Process process = logcat;
        if (process != null) {
            process.destroy();
        }
    }
}
