/*
 * Gathers device and app details for crash reports and holds the helpers that format and package
 * report data. Storage figures come through createStatFs and are converted to megabytes, with
 * API-level branches for older platforms. Native library hashes come from a recursive .so search
 * plus MD5 hashing. The class also runs logcat and a root check as child processes, gzips and
 * Base64-encodes payloads, and condenses a stack trace into a short reason. One piece of shared
 * state, a wall-clock and nanoTime base, must be set by initTimeBase before estimateCurrentTime
 * gives a meaningful time.
 */
package net.zalvovan.crash.impl;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

class SystemInfo
{
    /**
     * Reads the block size of the data partition; also used as the logcat reader's buffer size.
     * Falls back to 4096 if the StatFs method is missing.
     */
    static int getBlockSize()
    {
        try
        {
            StatFs statFs = createStatFs(false, "");
            if (Build.VERSION.SDK_INT < 18)
            {
                return statFs.getBlockSize();
            }
            return (int) statFs.getBlockSizeLong();
        }
        catch (NoSuchMethodError e)
        {
            return 4096;
        }
    }

    /**
     * Bytes are multiplied in long before dividing by 1 MiB, e.g. 1,000,000 blocks of 4096 bytes
     * give 4,096,000,000 / 1,048,576 = 3906 MB. Returns -1 when the StatFs method is missing.
     */
    static int getAvailableMegabytes(boolean externalStorage, String sdcardPath)
    {
        try
        {
            StatFs statFs = createStatFs(externalStorage, sdcardPath);
            if (Build.VERSION.SDK_INT < 18)
            {
                long blocks = statFs.getAvailableBlocks();
                long blockSize = statFs.getBlockSize();
                return (int) ((blocks * blockSize) / (1024 * 1024));
            }
            return (int) ((statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong()) / (1024 * 1024));
        }
        catch (NoSuchMethodError e)
        {
            return -1;
        }
    }

    /**
     * Same as getAvailableMegabytes but counts every block, giving the partition size in MB, or -1
     * when the StatFs method is missing.
     */
    static int getTotalMegabytes(boolean externalStorage, String sdcardPath)
    {
        try
        {
            StatFs statFs = createStatFs(externalStorage, sdcardPath);
            if (Build.VERSION.SDK_INT < 18)
            {
                long blocks = statFs.getBlockCount();
                long blockSize = statFs.getBlockSize();
                return (int) ((blocks * blockSize) / (1024 * 1024));
            }
            return (int) ((statFs.getBlockCountLong() * statFs.getBlockSizeLong()) / (1024 * 1024));
        }
        catch (NoSuchMethodError ignored)
        {
            return -1;
        }
    }

    /**
     * Reports system-wide available RAM in MiB, or -1 when the service is missing or the field is
     * absent.
     */
    static long getAvailableMemory(Context context)
    {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        try
        {
            am.getMemoryInfo(memoryInfo);
            return (memoryInfo.availMem / (1024 * 1024));
        }
        catch (NoSuchFieldError | NullPointerException e)
        {
            return -1L;
        }
    }

    /**
     * Reports total device RAM in MiB, or -1 when the service is missing or the field is absent.
     */
    static long getTotalMemory(Context context)
    {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        try
        {
            am.getMemoryInfo(memoryInfo);
            return (memoryInfo.totalMem / (1024 * 1024));
        }
        catch (NoSuchFieldError | NullPointerException e)
        {
            return -1L;
        }
    }

    static long getMaxHeapMemory()
    {
        long max = Runtime.getRuntime().maxMemory();
        return (max / (1024 * 1024));
    }

    /**
     * Returns how many MiB the heap can still grow: the maximum heap minus the memory currently
     * reserved by the runtime.
     */
    static long getFreeHeapMemory()
    {
        long max = Runtime.getRuntime().maxMemory();
        long total = Runtime.getRuntime().totalMemory();

        return (max - total) / (1024 * 1024);
    }

    /**
     * Maps portrait to 1; landscape and every other orientation value map to 0.
     */
    static int getOrientation(Context context)
    {
        switch (context.getResources().getConfiguration().orientation)
        {
        case Configuration.ORIENTATION_PORTRAIT:
            return 1; // Portrait
        case Configuration.ORIENTATION_LANDSCAPE:
            return 0; // Landscape
        }
        return 0;
    }

    /**
     * Checks the JVM architecture string first, then 64-bit library presence, then the ABIs
     * reported by Build, and defaults to plain armeabi.
     */
    static String getCpuAbi()
    {
        String arch = System.getProperty("os.arch");

        if (arch.contains("v7"))
        {
            return "armeabi" + "-v7a";
        }
        else if (arch.contains("aarch64"))
        {
            return "arm64-v8a";
        }
        else if (arch.contains("x86_64"))
        {
            return "x86_64";
        }
        else if (arch.contains("x86") || arch.contains("i686"))
        {
            return "x86";
        }

        // /system/lib64 only exists on devices which support 64-bit processes
        if ((new File("/system/lib64")).exists())
        {
            return "arm64-v8a";
        }

        // API 21+ exposes the full ABI list; older releases only offer the single CPU_ABI value.
        if (Build.VERSION.SDK_INT >= 21)
        {
            for (String abi : Build.SUPPORTED_ABIS)
            {
                if (abi.contains("v7"))
                {
                    return "armeabi" + "-v7a";
                }
            }
        }
        else
        {
            String abi;
            abi = Build.CPU_ABI;
            if (!TextUtils.isEmpty(abi) && abi.contains("v7"))
            {
                return "armeabi" + "-v7a";
            }
        }

        return "armeabi";
    }

    /**
     * Returns the last line entries of logcat joined with newlines, or "" when line is below 1. An
     * IOException is logged and whatever was read up to that point is returned.
     */
    static String readLogcat(int line)
    {
        if (line < 1)
            return "";

        StringBuilder log = new StringBuilder();
        Process process = null;
        String[] command = new String[]{ "logcat", "-v", "time", "-t", String.valueOf(line) }; // read logs with date/time information
        try
        {
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            // Merges stderr into stdout so errors from logcat appear in the text and the child
            // cannot block on an unread error stream.
            processBuilder.redirectErrorStream(true);

            process = processBuilder.start();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()), getBlockSize());

            for (String line1 = bufferedReader.readLine(); line1 != null; line1 = bufferedReader.readLine())
            {
                log.append(line1).append("\n");
            }
        }
        catch (IOException e)
        {
            CrashLog.error("IO exception occurred. Exception message : " + e.getMessage());
        }
        finally
        {
            if (process != null)
            {
                // Destroys the child process on every path, including after a read failure.
                process.destroy();
            }
        }
        return log.toString();
    }

    /**
     * Walks dir depth-first and returns every .so file beneath it; an unreadable path or a
     * non-directory yields an empty list.
     */
    private static List<File> findNativeLibs(File dir)
    {
        List<File> list = new ArrayList<>();
        File[] listFiles = dir.listFiles();
        if (listFiles == null || listFiles.length == 0)
        {
            return list;
        }

        for (File file : listFiles)
        {
            if (file.isDirectory())
            {
                list.addAll(findNativeLibs(file));
            }
            else
            {
                if (file.getName().endsWith(".so"))
                {
                    list.add(file);
                }
            }
        }
        return list;
    }

    /**
     * Returns the first app-specific external directory whose path lacks "emulated", taken as
     * removable storage; null entries for unavailable volumes are skipped, and "" means none was
     * found.
     */
    static String getSdCardPath(Context context)
    {
        for (File dir : context.getExternalFilesDirs(null))
        {
            if (dir == null)
            {
                continue;
            }
            String dirPath = dir.getAbsolutePath();
            if (!dirPath.contains("emulated"))
            {
                return dirPath;
            }
        }
        return "";
    }

    /**
     * Get MD5 hash of file
     *
     * @param file target file
     * @return message digest string
     */
    static String getFileMd5(File file)
    {
        MessageDigest md5;
        try
        {
            md5 = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            return "";
        }

        InputStream is;
        try
        {
            is = new FileInputStream(file);
        }
        catch (FileNotFoundException e)
        {
            return "";
        }

        byte[] buffer = new byte[8192];
        int read;
        try
        {
            // read returns -1 at end of file, which ends the loop.
            while ((read = is.read(buffer)) > 0)
            {
                md5.update(buffer, 0, read);
            }
            byte[] digest = md5.digest();
            BigInteger bi = new BigInteger(1, digest);
            // BigInteger drops leading zero bytes, so the hex text is left-padded with spaces to
            // 32 characters and the spaces become '0'; a digest starting with 0x0a would otherwise
            // give only 31 characters.
            String output = String.format("%32s", bi.toString(16)).replace(' ', '0');
            return output;
        }
        catch (IOException e)
        {
            return "";
        }
        finally
        {
            try
            {
                is.close();
            }
            catch (IOException e)
            {
                CrashLog.error("Failed to close inputstream. Exception message : " + e.getMessage());
            }
        }
    }

    /**
     * Maps native library file names to MD5 hex strings. The native library directory is scanned
     * first and the app data directory second. A name already present is not rehashed, so the
     * first directory wins on a clash. Files whose hash comes back empty are omitted.
     */
    static Map<String, String> collectLibraryHashes(Context context)
    {
        Map<String, String> nativeLibHashes = new HashMap<>();

        String nativeLibPath = context.getApplicationInfo().nativeLibraryDir;
        String dataDir = context.getApplicationInfo().dataDir;

        List<File> files = findNativeLibs(new File(nativeLibPath));
        for (File file : files)
        {
            String hash = getFileMd5(file);
            if (!TextUtils.isEmpty(hash))
            {
                nativeLibHashes.put(file.getName(), hash);
            }
        }

        files = findNativeLibs(new File(dataDir));
        for (File file : files)
        {
            String fileName = file.getName();
            if (!nativeLibHashes.containsKey(fileName))
            {
                String hash = getFileMd5(file);
                if (!TextUtils.isEmpty(hash))
                {
                    nativeLibHashes.put(fileName, hash);
                }
            }
        }
        return nativeLibHashes;
    }

    static String getTimezoneOffset()
    {
        final Date date = Calendar.getInstance().getTime();
        String timezone = new SimpleDateFormat("Z", Locale.US).format(date); // +0900

        // Keeps the sign and two hour digits, then inserts a colon before the minutes.
        timezone = timezone.substring(0, 3) + ":" + timezone.substring(3); // +09:00
        return timezone;
    }

    /**
     * Calls a static getSDKVersion method by reflection and returns its string, or "" when the
     * class or method is absent or the call fails.
     */
    static String getSdkVersion()
    {
        try
        {
            Class<?> cls = Class.forName("com.zalvovan.Configuration");
            Method method = cls.getDeclaredMethod("getSDKVersion");
            if (method != null)
            {
                method.setAccessible(true);
                // The target is static, so the receiver argument is ignored by invoke.
                Object result = method.invoke(cls);
                return (String)result;
            }
        }
        catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e)
        {
        }
        return "";
    }

    /**
     * Check rooting of device.
     *
     * @return true if rooted
     */
    static boolean isRooted()
    {
        String buildTags = android.os.Build.TAGS;
        if (buildTags != null && buildTags.contains("test-keys"))
        {
            return true;
        }
        final String[] Files = {
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
        };
        for (String file : Files)
        {
            if (new File(file).exists())
            {
                return true;
            }
        }
        Process process = null;
        try
        {
            final String[] strings = {
                "/system/xbin/which",
                "su"
            };
            process = Runtime.getRuntime().exec(strings);
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            return in.readLine() != null;
        }
        catch (Throwable ignore)
        {
            return false;
        }
        finally
        {
            if (process != null)
            {
                process.destroy();
            }
        }
    }

    /**
     * Naive search returning the first index where target occurs in array, or -1. Example: array
     * {1,2,3,4} and target {3,4} fail at i=0 and 1, then match at i=2. An empty target returns 0;
     * a target longer than array returns -1.
     */
    static int indexOfBytes(final byte[] array, final byte[] target)
    {
        for (int i = 0; i < array.length - target.length + 1; i++)
        {
            boolean match = true;
            for (int j = 0; j < target.length; j++)
            {
                if (array[i + j] != target[j])
                {
                    match = false;
                    break;
                }
            }
            if (match)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Encodes with the platform default charset; returns an empty array if compression fails.
     */
    static byte[] compressGzipString(String body)
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream(body.length());
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(body.getBytes());
            // Closing the gzip stream writes the trailer, so it must happen before toByteArray or
            // the output is truncated.
            gzip.close();
            byte[] compressed = out.toByteArray();
            out.close();
            return compressed;
        }
        catch (IOException ignored)
        {
            return new byte[0];
        }
    }

    /**
     * Gzips the bytes and returns them as Base64 text, or "" for no bytes.
     */
    static String compressGzipString(byte[] body)
    {
        return body == null || body.length == 0 ? "" : encodeBase64(compressGzip(body));
    }

    /**
     * Same as the string overload but on raw bytes; an IOException yields an empty array.
     */
    static byte[] compressGzip(byte[] body)
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream(body.length);
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(body);
            gzip.close();
            byte[] compressed = out.toByteArray();
            out.close();
            return compressed;
        }
        catch (IOException ignored)
        {
            return new byte[0];
        }
    }

    /**
     * Sets the time base only while both values are still zero, so later calls keep the first
     * base; if both arguments are zero it stays unset.
     */
    static void initTimeBase(long timeMillis, long nanoTime)
    {
        if (baseTimeMillis == 0 && baseNanoTime == 0)
        {
            baseTimeMillis = timeMillis;
            baseNanoTime = nanoTime;
        }
    }

    /**
     * Adds elapsed nanoTime since the base, in milliseconds, to the base wall-clock time. Example:
     * base 1,000 ms and 2,500,000 ns elapsed give 1,002. Before initTimeBase both bases are zero
     * and the result is just System.nanoTime() in milliseconds.
     */
    static long estimateCurrentTime()
    {
        double t = System.nanoTime() - baseNanoTime;
        long currentTime = (long) (t / 1e6);
        return (baseTimeMillis + currentTime);
    }

    /**
     * Returns the file's bytes and deletes it; a missing file gives an empty array, and a read
     * error logs and returns an empty array. The file is deleted in every case where it existed.
     */
    static byte[] readAndDeleteFile(String fileName)
    {
        File file = new File(fileName);
        if (!file.exists())
        {
            return new byte[0];
        }

        byte[] dumpData;
        DataInputStream dis = null;
        try
        {
            dis = new DataInputStream(new FileInputStream(file));
            // Sizes the buffer from available(), which for a local file stream is the remaining
            // byte count.
            dumpData = new byte[dis.available()];
            dis.readFully(dumpData);

            dis.close();
        }
        catch (IOException e)
        {
            dumpData = new byte[0];
            CrashLog.error("Error to write dumpData. Error message : " + e.getMessage());
        }
        finally
        {
            if (dis != null)
            {
                try
                {
                    dis.close();
                }
                catch (IOException ignored)
                {
                }
            }
            file.delete();
        }
        return dumpData;
    }

    static String encodeBase64(byte[] bytes)
    {
        if (bytes == null || bytes.length == 0)
        {
            return "";
        }
        // DEFAULT flags insert line breaks into longer output and end it with a newline.
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /**
     * Condenses a stack trace to a short reason. For a "FATAL EXCEPTION" trace the reason is the
     * first "Caused by: " line; for a native crash it is just the first line; otherwise it is the
     * first line. Where applicable the line after it is trimmed and appended after ":\n", e.g.
     * "Caused by: E: m\n\tat A.b()\n" gives "E: m:\nat A.b()". Input with no newline gives
     * "Unknown Exception". Results longer than 256 characters are cut to the first 255.
     */
    static String extractCrashReason(String reportTitle)
    {
        String reason;
        String exceptionDetailReason;
        int firstLineSeparator = reportTitle.indexOf('\n');
        if (firstLineSeparator != -1)
        {
            exceptionDetailReason = "";
            int exceptionReasonLowerLimit = -1;

            String firstLine = reportTitle.substring(0, firstLineSeparator);
            if (firstLine.startsWith("java.lang.Error: FATAL EXCEPTION"))
            {
                int idx = reportTitle.indexOf("Caused by: ");
                if (idx != -1)
                {
                    // Skips the 11 characters of "Caused by: " so the reason starts at the
                    // exception name.
                    idx += 11;

                    String detailErrorMessage = reportTitle.substring(idx);
                    firstLineSeparator = detailErrorMessage.indexOf('\n');
                    if (firstLineSeparator != -1)
                    {
                        reason = detailErrorMessage.substring(0, firstLineSeparator);
                        // Converts the newline's position in the substring back to an index in the
                        // full text.
                        exceptionReasonLowerLimit = idx + firstLineSeparator;
                    }
                    else
                    {
                        reason = "Unknown Exception";
                        exceptionReasonLowerLimit = idx;
                    }
                }
                else
                {
                    reason = firstLine;
                }
            }
            else if (firstLine.startsWith("Native Crash Reason :"))
            {
                reason = firstLine;
            }
            else
            {
                reason = firstLine;
                exceptionReasonLowerLimit = firstLineSeparator;
            }
            if (exceptionReasonLowerLimit != -1)
            {
                firstLineSeparator = exceptionReasonLowerLimit + 1;
                int newline = reportTitle.substring(firstLineSeparator).indexOf('\n');
                // The detail line is used only if a newline ends it; a last line without one adds
                // nothing.
                if (newline != -1)
                {
                    exceptionDetailReason = reportTitle.substring(firstLineSeparator, firstLineSeparator + newline).trim();
                }
            }
            reason = reason.trim();
            if (exceptionDetailReason.length() > 0)
            {
                reason += ":"
                    + "\n"
                    + exceptionDetailReason;
            }
        }
        else
        {
            reason = "Unknown Exception";
        }
        if (reason.length() > 256)
        {
            return reason.substring(0, 255);
        }
        return reason;
    }

    /**
     * Returns the text form of each address the name resolves to, in resolver order. Throws
     * UnknownHostException when resolution fails or yields no address.
     */
    static String[] resolveHostAddresses(String hostname) throws UnknownHostException
    {
        InetAddress[] inetAddresses;
        try
        {
            inetAddresses = Inet4Address.getAllByName(hostname);
        }
        catch (UnknownHostException e)
        {
            throw e;
        }

        if (inetAddresses.length < 1)
        {
            throw new UnknownHostException("No such ip address from domain[" + hostname + "]");
        }

        String[] hostAddresses = new String[inetAddresses.length];
        for (int i = 0; i < inetAddresses.length; ++i)
        {
            hostAddresses[i] = inetAddresses[i].getHostAddress();
        }
        return hostAddresses;
    }

    static int getBatteryLevel(Context context)
    {
        // A null receiver just returns the sticky battery intent, which may be null; the
        // NullPointerException below covers that case.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int level = -1;
        int scale = -1;
        try
        {
            level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        }
        catch (NullPointerException e)
        {
            CrashLog.error("NullPointerException was occurred. Error Message : " + e.getMessage());
        }

        // Fall back to 50 when the level or scale is unavailable
        if (level == -1 || scale == -1)
        {
            return 50;
        }

        // Converts to a whole percent, truncating, e.g. level 1 of scale 3 gives 33.
        return (int) ((level / (float) scale) * 100.0f);
    }

    /**
     * Internal storage ignores sdcardPath and uses the data directory. For external storage below
     * API 19 the primary external storage directory replaces the given path; from API 19 the given
     * path is used as is.
     */
    private static StatFs createStatFs(boolean externalStorage, String sdcardPath)
    {
        if (externalStorage)
        {
            if (Build.VERSION.SDK_INT < 19)
            {
                sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
        }
        else
        {
            sdcardPath = Environment.getDataDirectory().getPath();
        }
        return new StatFs(sdcardPath);
    }

    /**
     * Returns this app's PackageInfo, or null when there is no PackageManager, the package is not
     * found (logged), or the lookup throws a RuntimeException.
     */
    static PackageInfo getPackageInfo(Context context)
    {
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null)
        {
            return null;
        }
        try
        {
            return packageManager.getPackageInfo(context.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            CrashLog.debug("Failed to find PackageInfo for current App : " + context.getPackageName());
            return null;
        }
        catch (RuntimeException e)
        {
            return null;
        }
    }
    /**
     * Shared time base written once by initTimeBase and read by estimateCurrentTime; zero in both
     * means not yet set.
     */
    static long baseTimeMillis;
    static long baseNanoTime;
}
