/*
 * Records breadcrumbs, which are short timestamped events, one file each under the app files
 * directory in nmscrash/bc_current, and reads them back for crash reports. Each file name is the
 * session start time, a three-digit sequence number and .bc or .fbs.bc. initialize moves the
 * previous session's files to bc_last, clears them when the dump directory is empty, writes a
 * session-start breadcrumb and only then enables the component. leaveBreadcrumb shortens and
 * de-duplicates content through RepeatFilter, takes a number from the shared sequence counter,
 * trims per-type history through trackFile and writes flatbuffer or JSON bytes. loadBreadcrumbs
 * and loadLastBreadcrumbs read files back in sequence order, capped by maxBreadcrumbFiles.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

class BreadcrumbComponent extends ComponentBase {
    private CrashReportNDKSupport ndkSupport;

    /**
     * Next sequence number for breadcrumb file names. leaveBreadcrumb and saveSessionStart share
     * it, and RepeatFilter steps it back so a repeated entry overwrites the previous file.
     */
    private AtomicInteger sequence;
    /**
     * Clamped to 2..1000 in the constructor; caps how many files one load returns.
     */
    private int maxBreadcrumbFiles;

    /**
     * Returned by buildBreadcrumbBytes when building JSON fails; callers treat a zero-length
     * result as nothing to write.
     */
    private final byte[] emptyBytes = new byte[] {};
    /**
     * Names of this session's network-event and handled-exception files, oldest first;
     * pruneOldFiles deletes from the front once a list reaches six.
     */
    private CopyOnWriteArrayList<String> networkEventFiles;
    private CopyOnWriteArrayList<String> handledExceptionFiles;
    private RepeatFilter repeatFilter;
    /**
     * Set once a non-network breadcrumb with content CRASH is recorded; after that leaveBreadcrumb
     * refuses every further breadcrumb.
     */
    private AtomicBoolean crashSet;

    /**
     * Chooses which directory loadBreadcrumbs reads: bc_last for PREVIOUS_SESSION_BREADCRUMB,
     * bc_current otherwise.
     */
    enum BreadcrumbSource {
        PREVIOUS_SESSION_BREADCRUMB, CURRENT_SESSION_BREADCRUMB
    }

    /**
     * Codes written into each breadcrumb's type field; SESSION_START and USER_DEFINED share code
     * 1, so the type code alone does not tell them apart.
     */
    public enum BreadcrumbType {
        BREADCRUMB_SESSION_START(1), BREADCRUMB_USER_DEFINED(1), BREADCRUMB_HANDLED_EXCEPTION(2),
        BREADCRUMB_NETWORK_EVENT(3), BREADCRUMB_SYSTEM_EVENT(4), BREADCRUMB_CRASH(5);

        private int code;

        BreadcrumbType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Fields are set up before the argument check, but a null context or ndk throws, so no usable
     * instance results. The file cap is clamped: 0 becomes 2, 5000 becomes 1000, and 50 stays 50.
     */
    BreadcrumbComponent(Context context, CrashReportNDKSupport ndk, int maxBreadcrumbFiles) throws Exception {
        this.sequence = new AtomicInteger();

        this.networkEventFiles = new CopyOnWriteArrayList<String>();
        this.handledExceptionFiles = new CopyOnWriteArrayList<String>();
        this.repeatFilter = new RepeatFilter();
        this.crashSet = new AtomicBoolean(false);

        if (context == null || ndk == null) {
            throw new Exception("Invalid construct arguments.");
        }

        this.context = context;
        this.ndkSupport = ndk;

        int maximumNumberOfAllowedBreadcrumbFiles;
        if (maxBreadcrumbFiles <= 2) {
            maximumNumberOfAllowedBreadcrumbFiles = 2;
        } else if (1000 < maxBreadcrumbFiles) {
            maximumNumberOfAllowedBreadcrumbFiles = 1000;
        } else {
            maximumNumberOfAllowedBreadcrumbFiles = maxBreadcrumbFiles;
        }

        this.maxBreadcrumbFiles = maximumNumberOfAllowedBreadcrumbFiles;
    }

    /**
     * Only handled-exception and network-event files are tracked. The name is added before the
     * file is written, so pruning can delete an older file of that type even if the new write
     * later fails.
     */
    private void trackFile(File file, BreadcrumbType type) {
        if (type.equals(BreadcrumbType.BREADCRUMB_HANDLED_EXCEPTION)
                || type.equals(BreadcrumbType.BREADCRUMB_NETWORK_EVENT)) {
            CopyOnWriteArrayList<String> list = type.equals(BreadcrumbType.BREADCRUMB_HANDLED_EXCEPTION) ?
                    handledExceptionFiles : networkEventFiles;
            list.add(file.getName());

            pruneOldFiles(type);
        }
    }

    /**
     * Runs after each add, so a list reaches six at most once per call and drops its oldest entry,
     * keeping five. After the sixth network event, for example, the first one's file is deleted.
     * The path is built under bc_current, so files already moved to bc_last are left alone.
     */
    private void pruneOldFiles(BreadcrumbType type) {
        File file = null;

        if (type.equals(BreadcrumbType.BREADCRUMB_HANDLED_EXCEPTION)) {
            if (handledExceptionFiles.size() >= 6) {
                file = new File(context.getFilesDir(), "/nmscrash//bc_current/" +
                        handledExceptionFiles.get(0));
                handledExceptionFiles.remove(0);
            }
        } else if (type.equals(BreadcrumbType.BREADCRUMB_NETWORK_EVENT)) {
            if (networkEventFiles.size() >= 6) {
                file = new File(context.getFilesDir(), "/nmscrash//bc_current/" +
                        networkEventFiles.get(0));
                networkEventFiles.remove(0);
            }
        }

        if (null != file && file.exists()) {
            file.delete();
        }
    }

    /**
     * The format follows the file name. Names containing fbs get flatbuffer bytes when NDK support
     * is on: from networkLogData when it is present or for a network event, otherwise a plain
     * breadcrumb. Anything else becomes JSON with content, now and type, and network events store
     * networkLogData's JSON array as content.
     */
    private byte[] buildBreadcrumbBytes(File file, String content, BreadcrumbType type, CrashReportData.NetworkLogData networkLogData, long now) {
        if (file.getName().contains("fbs")
                && ndkSupport.isNdkEnabled()) {

            if (networkLogData != null || type.equals(BreadcrumbType.BREADCRUMB_NETWORK_EVENT)) {
                return networkLogData.toBreadcrumbBytes(now, type.getCode());
            } else {
                return FlatbuffersUtils.createBreadcrumb(content, now, type.getCode());
            }
        } else {
            JSONObject json = new JSONObject();
            try {
                json.put("content", type.equals(BreadcrumbType.BREADCRUMB_NETWORK_EVENT) ?
                        networkLogData.toJsonArray() : content);
                json.put("now", now);
                json.put("type", type.getCode());

                return json.toString().getBytes();
            } catch (JSONException e) {
                CrashLog.error("Error to make json object. exception message : " + e.getMessage());
                return emptyBytes;
            }
        }
    }

    /**
     * Rebuilds the list one name at a time. Once it holds maxBreadcrumbFiles entries, each new
     * name evicts index 1, so the first name stays and the rest are the newest. With a cap of 3
     * and names a, b, c, d, the result is a, c, d.
     */
    private String[] limitFileList(String[] files) {
        CopyOnWriteArrayList<String> limitedList = new CopyOnWriteArrayList<String>();

        for (String name : files) {
            if (limitedList.size() >= maxBreadcrumbFiles) {
                limitedList.remove(1);
            }
            limitedList.add(name);
        }
        return limitedList.toArray(new String[limitedList.size()]);
    }

    /**
     * Returns every readable, non-empty breadcrumb of this session from the chosen directory, in
     * sequence order. The list is empty when the component is disabled or the directory is
     * missing.
     */
    ArrayList<byte[]> loadBreadcrumbs(BreadcrumbSource source) {
        ArrayList<byte[]> ret = new ArrayList<byte[]>();

        if (!isEnabled()) {
            CrashLog.error("BreadcrumbComponent is not available.");
            return ret;
        }

        String pathToFiles = source == BreadcrumbSource.PREVIOUS_SESSION_BREADCRUMB ?
                "/nmscrash//bc_last" : "/nmscrash//bc_current";

        // Reading the previous session first moves anything left in bc_current into bc_last, so
        // those files are read from there as well.
        if (source == BreadcrumbSource.PREVIOUS_SESSION_BREADCRUMB) {
            moveCurrentToLast();
            pathToFiles = "/nmscrash//bc_last";
        }

        File dir = new File(context.getFilesDir(), pathToFiles);
        if (!dir.exists()) {
            CrashLog.warn("Application files directory does not exist! The application may not be installed correctly. Please try reinstalling.");
            return new ArrayList<byte[]>();
        }

        CrashLog.debug("Looking for files in " + dir.getAbsolutePath());
        // Matching on the .bc ending covers both plain and .fbs.bc names.
        String[] breadcrumbs = dir.list(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".bc");
            }
        });

        // Sorts numerically by the second dot-separated part, which is the sequence number: for
        // names ending .009.bc and .010.bc it compares 9 and 10. A name that fails to parse
        // compares equal to everything.
        Arrays.sort(breadcrumbs, new Comparator<String>() {
            public int compare(String first, String second) {
                int n1;
                int n2;
                try {
                    n1 = Integer.parseInt(first.split("\\.")[1]);
                    n2 = Integer.parseInt(second.split("\\.")[1]);
                } catch (Exception exception) {
                    return 0;
                }

                return n1 - n2;
            }
        });

        // Only lists longer than the cap are trimmed; limitFileList decides which names survive.
        if (breadcrumbs.length > maxBreadcrumbFiles) {
            breadcrumbs = limitFileList(breadcrumbs);
        }

        for (String name : breadcrumbs) {
            // Only names containing this instance's startTime are read, so files from other
            // sessions in the same directory are skipped.
            if (name.contains(startTime)) {
                byte[] bytes = CrashFileUtils.readFileBytes(new File(context.getFilesDir(), pathToFiles + "/" + name));
                if (bytes.length < 1) continue;

                // Flatbuffer files that fail validation are dropped instead of being returned.
                if (name.contains("fbs")
                        && !FlatbuffersUtils.isValidFlatbuffer(FlatbuffersUtils.FlatbuffersLogType.BREADCRUMB, bytes)) continue;

                ret.add(bytes);
            }
        }

        return ret;
    }

    /**
     * Deletes every bc_last file whose name starts with prefix, whatever its extension.
     */
    void deleteLastFilesByPrefix(final String prefix) {
        File dir = new File(context.getFilesDir(), "/nmscrash//bc_last");

        if (!dir.exists()) {
            CrashLog.warn("Application files directory does not exist! The application may not be installed correctly. Please try reinstalling.");
            return;
        }

        CrashLog.debug("Looking for files in " + dir.getAbsolutePath());

        String[] breadcrumbs = dir.list(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                return filename.startsWith(prefix);
            }
        });

        for (String name  : breadcrumbs) {
            new File(context.getFilesDir(), "/nmscrash//bc_last/" + name).delete();
        }
    }

    /**
     * Returns true only when a file was written. Synchronized, so RepeatFilter's plain fields and
     * its sequence step-back stay paired with this call's own getAndIncrement.
     */
    synchronized boolean leaveBreadcrumb(String content, BreadcrumbType type, CrashReportData.NetworkLogData networkLogData) {
        if (!isEnabled()) {
            CrashLog.error("BreadcrumbComponent is not available.");
            return false;
        }

        // This check runs before crashSet is set below, so the CRASH breadcrumb itself is still
        // written and only later ones are refused.
        if (crashSet.get()) return false;

        if (type == null) return false;

        if (!type.equals(BreadcrumbType.BREADCRUMB_NETWORK_EVENT) && "CRASH".equals(content)) {
            crashSet.set(true);
        }

        // Content of 500 characters or more is cut to its first 490 for every type except
        // user-defined and network, which keep their full length.
        if (!BreadcrumbType.BREADCRUMB_USER_DEFINED.equals(type) &&
                !BreadcrumbType.BREADCRUMB_NETWORK_EVENT.equals(type) && content != null && content.length() >= 500) {
            content = content.substring(0, 490);
        }

        // User-defined and network breadcrumbs break a repeat run, so the next identical message
        // counts from 1 again. Other types pass through the filter before the sequence number is
        // taken, which lets a repeat reuse the previous number.
        if (type == BreadcrumbType.BREADCRUMB_USER_DEFINED
                || type == BreadcrumbType.BREADCRUMB_NETWORK_EVENT) {
            repeatFilter.resetFilter();
        } else {
            content = repeatFilter.filterMessage(content);
        }

        long now = SystemInfo.estimateCurrentTime();
        // A session-start breadcrumb is stamped with the session start time parsed from
        // ComponentBase instead of the current estimate.
        if (BreadcrumbType.BREADCRUMB_SESSION_START.equals(type)) {
            now = Long.parseLong(ComponentBase.getStartTime());
        }

        File file;
        // getAndIncrement hands out the number and advances the counter. %03d pads it, so 7 gives
        // 007, while 1000 prints in full.
        int seq = sequence.getAndIncrement();

        if (ndkSupport.isNdkEnabled()) {
            file = new File(context.getFilesDir(),
                    "/nmscrash//bc_current/" + startTime + "." + String.format("%03d", seq) + ".fbs.bc");
        } else {
            file = new File(context.getFilesDir(),
                    "/nmscrash//bc_current/" + startTime + "." + String.format("%03d", seq) + ".bc");
        }

        // Tracking happens before the bytes are built, so a breadcrumb that fails to serialize
        // still counts toward the five-file limit of its type.
        trackFile(file, type);

        byte[] bytes = buildBreadcrumbBytes(file, content, type, networkLogData, now);
        if (bytes == null || bytes.length <= 0) return false;

        try {
            CrashFileUtils.writeFile(bytes, file);
            CrashLog.debug("leaveBreadcrumb = [content : " + content + ", now : " + now + ", type : " + type.getCode() + "]");
            return true;
        } catch (IOException exception) {
            CrashLog.error("Error to save breadcrumb file.");
            return false;
        }
    }

    ArrayList<byte[]> loadLastBreadcrumbs(final String networkDataFilePrefix) {
        ArrayList<byte[]> ret = new ArrayList<byte[]>();

        if (!isEnabled()) {
            CrashLog.error("BreadcrumbComponent is not available.");
            return ret;
        }

        File dir = new File(context.getFilesDir(), "/nmscrash//bc_last");

        if (!dir.exists()) {
            CrashLog.warn("Application files directory does not exist! The application may not be installed correctly. Please try reinstalling.");
            return new ArrayList<byte[]>();
        }

        CrashLog.debug("Looking for files in " + dir.getAbsolutePath());
        String[] breadcrumbs = dir.list(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                return filename.startsWith(networkDataFilePrefix);
            }
        });

        Arrays.sort(breadcrumbs, new Comparator<String>() {
            public int compare(String first, String second) {
                int n1;
                int n2;
                try {
                    n1 = Integer.parseInt(first.split("\\.")[1]);
                    n2 = Integer.parseInt(second.split("\\.")[1]);
                } catch (Exception exception) {
                    return 0;
                }
                return n1 - n2;
            }
        });

        if (breadcrumbs.length > maxBreadcrumbFiles) {
            breadcrumbs = limitFileList(breadcrumbs);
        }

        for (String name : breadcrumbs) {
            if (name.contains(networkDataFilePrefix)) {
                byte[] bytes = CrashFileUtils.readFileBytes(new File(context.getFilesDir(), "/nmscrash//bc_last/" + name));
                if (bytes.length < 1) continue;

                if (name.contains("fbs")
                        && !FlatbuffersUtils.isValidFlatbuffer(FlatbuffersUtils.FlatbuffersLogType.BREADCRUMB, bytes)) continue;

                ret.add(bytes);
            }
        }

        return ret;
    }

    /**
     * Deletes every .bc file in bc_last, which clears the previous session's breadcrumbs.
     */
    void formatNow() {
        File dir = new File(context.getFilesDir(), "/nmscrash//bc_last");

        if (!dir.exists()) {
            CrashLog.warn("Application files directory does not exist! The application may not be installed correctly. Please try reinstalling.");
            return;
        }

        CrashLog.debug("Looking for files in " + dir.getAbsolutePath());

        String[] breadcrumbs = dir.list(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".bc");
            }
        });

        for (String name : breadcrumbs) {
            new File(context.getFilesDir(), "/nmscrash//bc_last/" + name).delete();
        }
    }

    /**
     * Clears bc_last only when dump_current exists and lists as empty. If the directory is
     * missing, cannot be listed or holds any file, the previous breadcrumbs stay.
     */
    void cleanDumpDirectory() {
        File dir = new File(context.getFilesDir(), "/nmscrash//dump_current");

        if (!dir.exists()) return;

        File[] results = dir.listFiles();
        if (results != null && 0 == results.length) {
            formatNow();
        }
    }

    public void disable() {
        this.enabled.set(false);
    }

    /**
     * Order matters. Files move to bc_last before the dump check can clear them. The session-start
     * file is written before enabled is set, so saveSessionStart runs without the isEnabled guard
     * that leaveBreadcrumb applies. Calling this on an enabled instance disables it instead of
     * re-initializing, and any exception also leaves it disabled.
     */
    public void initialize() {
        try {
            if (isEnabled()) {
                CrashLog.error("Exception occurred during BreadcrumbComponent initializing. Exception Message : Already enabled component.");
                disable();
                return;
            }

            moveCurrentToLast();

            CrashLog.debug("initialize Breadcrumb, sessionId = " + startTime);

            cleanDumpDirectory();

            saveSessionStart();

            enabled.set(true);
            CrashLog.info(BreadcrumbComponent.class.getSimpleName() + " :::: Initializing Successfully Completed :::: ");
        } catch (Exception e) {
            CrashLog.error("Exception occurred during BreadcrumbComponent initializing. Exception Message : " + e.getMessage());
            disable();
        }
    }

    /**
     * Writes the session-start breadcrumb straight to bc_current with the current time estimate.
     * It skips trackFile, the repeat filter and the crash flag, and a write failure is only
     * logged.
     */
    void saveSessionStart() {
        long now = SystemInfo.estimateCurrentTime();
        BreadcrumbType type = BreadcrumbType.BREADCRUMB_SESSION_START;
        File file;

        int seq = sequence.getAndIncrement();

        if (ndkSupport.isNdkEnabled()) {
            file = new File(context.getFilesDir(),
                    "/nmscrash//bc_current/" + startTime + "." + String.format("%03d", seq) + ".fbs.bc");
        } else {
            file = new File(context.getFilesDir(),
                    "/nmscrash//bc_current/" + startTime + "." + String.format("%03d", seq) + ".bc");
        }

        String content = "SESSION_START";
        byte[] buffer = buildBreadcrumbBytes(file, content, type, null, now);

        if (buffer == null || buffer.length <= 0) return;

        try {
            CrashFileUtils.writeFile(buffer, file);
            CrashLog.debug("leaveBreadcrumb = [content : " + content + ", now : " + now + ", type : " + type.getCode() + "]");
        } catch (IOException exception) {
            CrashLog.error("Error to save breadcrumb file.");
        }
    }

    /**
     * Renames every .bc file in bc_current to the same name in bc_last. A missing directory only
     * logs a warning; the null listing then ends the call.
     */
    void moveCurrentToLast() {
        File dir = new File(context.getFilesDir(), "/nmscrash//bc_current");

        if (!dir.exists()) {
            CrashLog.warn("Application files directory does not exist! The application may not be installed correctly. Please try reinstalling.");
        }

        CrashLog.debug("Looking for files in " + dir.getAbsolutePath());

        String[] breadcrumbs = dir.list(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".bc");
            }
        });

        if (breadcrumbs == null) return;

        for (String name : breadcrumbs) {
            new File(context.getFilesDir(), "/nmscrash//bc_current/" + name)
                    .renameTo(new File(context.getFilesDir(), "/nmscrash//bc_last/" + name));
        }
    }

    /**
     * Collapses consecutive identical messages, compared case-insensitively, into one file whose
     * text carries a running count. Its state is changed only from inside leaveBreadcrumb.
     */
    private class RepeatFilter {
        String lastMessage;
        int repeatCount;

        RepeatFilter() {
            lastMessage = "";
            repeatCount = 0;
        }

        /**
         * Empty or null input gives an empty string. A new message is returned unchanged and
         * starts the count at 1. Each repeat of the last message increments repeatCount and
         * removes the previous file, so the third occurrence returns text such as "Low memory :
         * occurred 3 times".
         */
        private String filterMessage(String message) {
            String ret = "";

            if (TextUtils.isEmpty(message)) return ret;

            if (lastMessage.equalsIgnoreCase(message.toLowerCase())) {
                ++repeatCount;

                saveRepeatedFile();

                ret = String.format("%s : occurred %d times", message, repeatCount);
            } else {
                lastMessage = message;
                ret = message;
                repeatCount = 1;
            }

            return ret;
        }

        // Steps the sequence back and deletes the previous file so the repeat replaces it
        private void saveRepeatedFile() {
            // The name must match what leaveBreadcrumb builds, including the NDK-dependent suffix,
            // or the delete misses the file. With the counter at 5, decrementAndGet yields 4, file
            // 004 is deleted, and the caller then writes the new text to 004.
            String fileName;
            if (ndkSupport.isNdkEnabled()) {
                fileName = startTime + "." + String.format("%03d", sequence.decrementAndGet()) +
                        ".fbs.bc";
            } else {
                fileName = startTime + "." + String.format("%03d", sequence.decrementAndGet()) +
                        ".bc";
            }

            File file = new File(context.getFilesDir(), "/nmscrash//bc_current/" + fileName);

            CrashFileUtils.deleteFile(file);
        }

        /**
         * With lastMessage empty, the next message cannot count as a repeat, because empty
         * messages return before any comparison.
         */
        void resetFilter() {
            lastMessage = "";
            repeatCount = 0;
        }
    }
}
