package net.zalvovan.crash.impl;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

class CrashFileUtils {
    // Parser states: 0 none, 1 after backslash, 2 unicode escape, 3 line continuation,
    // 4 key finished by whitespace, 5 skipping leading whitespace
    private static synchronized Map<String, Object> parseProperties(Reader reader) throws IOException {
        char[] buf = new char[40];
        int nextChar;
        int offset = 0;
        int newSize = -1;
        int state = 0;
        int hex = 0;
        int count = 0;
        Map<String, Object> props = new HashMap<>();
        BufferedReader br = new BufferedReader(reader, 8192);
        boolean firstChar = true;

        while((nextChar = br.read()) != -1) {
            char c = (char)nextChar;
            if (offset == buf.length) {
                char[] newBuf = new char[buf.length * 2];
                System.arraycopy(buf, 0, newBuf, 0, offset);
                buf = newBuf;
            }

            if (state == 2) {
                int digit = Character.digit(c, 16);
                if (digit >= 0) {
                    hex = (hex << 4) + digit;
                    if (++count < 4) {
                        continue;
                    }
                } else if (count <= 4) {
                    throw new IllegalArgumentException("luni.09");
                }

                buf[offset++] = (char)hex;
                state = 0;
                if (c != '\n' && c != '\u0085') {
                    continue;
                }
            }

            if (state == 1) {
                if (c == '\n' || c == '\u0085') {
                    state = 5;
                    continue;
                }
                if (c == '\r') {
                    state = 3;
                    continue;
                }
                switch(c) {
                    case 'b':
                        c = '\b';
                        break;
                    case 'f':
                        c = '\f';
                        break;
                    case 'n':
                        c = '\n';
                        break;
                    case 'r':
                        c = '\r';
                        break;
                    case 't':
                        c = '\t';
                        break;
                    case 'u':
                        state = 2;
                        count = 0;
                        hex = 0;
                        continue;
                    default:
                        break;
                }

                state = 0;
            } else {
                if (c == '\n' && state == 3) {
                    state = 5;
                    continue;
                }

                if (c == '\n' || c == '\r' || c == '\u0085') {
                    // end of a logical line: store the collected entry
                    if (offset > 0 || offset == 0 && newSize == 0) {
                        if (newSize == -1) {
                            newSize = offset;
                        }
                        String temp = new String(buf, 0, offset);
                        props.put(temp.substring(0, newSize), temp.substring(newSize));
                    }
                    offset = 0;
                    state = 0;
                    newSize = -1;
                    firstChar = true;
                    continue;
                }

                if ((c == '!' || c == '#') && firstChar) {
                    do {
                        nextChar = br.read();
                        if (nextChar == -1) {
                            break;
                        }

                        c = (char)nextChar;
                    } while(c != '\r' && c != '\n' && c != '\u0085');
                    continue;
                }

                if ((c == ':' || c == '=') && newSize == -1) {
                    newSize = offset;
                    state = 0;
                    continue;
                }

                if (c == '\\') {
                    if (state == 4) {
                        newSize = offset;
                    }

                    state = 1;
                    continue;
                }

                if (Character.isWhitespace(c)) {
                    if (state == 3) {
                        state = 5;
                    }

                    if (offset == 0 || offset == newSize || state == 5) {
                        continue;
                    }

                    if (newSize == -1) {
                        state = 4;
                        continue;
                    }
                }

                if (state == 5 || state == 3) {
                    state = 0;
                }
            }

            if (state == 4) {
                newSize = offset;
                state = 0;
            }

            buf[offset++] = c;
            firstChar = false;
        }

        if (state == 2 && count <= 4) {
            throw new IllegalArgumentException("luni.08");
        }

        if (newSize == -1 && offset > 0) {
            newSize = offset;
        }

        if (newSize >= 0) {
            String key = new String(buf, 0, offset);
            String val = key.substring(newSize);
            key = key.substring(0, newSize);
            if (state == 1) {
                val = val + '\u0000';
            }

            props.put(key, val);
        }

        return props;
    }

    /**
     * Saves the Crash Report Stack Trace to the device's internal storage
     */
    static void writeCrashReport(Context context, byte[] data, String instance, String filename) throws IOException {
        CrashLog.debug("Writting crash report file " + filename + ".");

        String filePath = "/nmscrash" + "/" + instance + "/" + filename;
        File file = new File(context.getFilesDir(), filePath);
        FileOutputStream stream = new FileOutputStream(file);
        try {
            stream.write(data);
        } finally {
            stream.close();
        }
    }

    static void writeFile(byte[] data, File file) throws IOException {
        CrashLog.debug("Writting file " + file + ".");

        if(file == null) {
            return;
        }

        FileOutputStream stream = new FileOutputStream(file);
        try {
            stream.write(data);
        } finally {
            stream.close();
        }
    }

    /**
     * Remove a error report file for the specified filename
     */
    static boolean deleteCrashReport(Context context, String instanceId, String filename) {
        String filePath = "/nmscrash" + "/" + instanceId + "/" + filename;
        File stacktraceFile = new File(context.getFilesDir(), filePath);
        boolean wasDeleted = false;
        try {
            wasDeleted = stacktraceFile.delete();
            if (!wasDeleted) {
                CrashLog.warn("Could not delete error report : " + filename);
            }
        } catch (SecurityException e) {}
        return wasDeleted;
    }
    private static boolean hasLeadingMarker(BufferedInputStream reader) throws IOException {
        byte b;
        do {
            b = (byte)reader.read();
            if(b == -1 || b == '#' || b == '\n' || b == '=') {
                return false;
            }
        } while(b != 21);

        return true;
    }

    static byte[] readFileBytes(File f){
        byte[] bytes = new byte[0];
        if(f.exists() && f.canRead()) {
            bytes = new byte[(int) f.length()];
            try {
                FileInputStream stream = new FileInputStream(f);
                try {
                    stream.read(bytes);
                } finally {
                    stream.close();
                }
            } catch (Exception e) {
                bytes = new byte[0];
            }
        }
        return bytes;
    }


    /**
     * List for error report files
     */
    static String[] listCrashFiles(Context context, String instanceId) {
        File filesDirectory = new File(context.getFilesDir(), "/nmscrash" + instanceId);
        if (!filesDirectory.exists()) {
            CrashLog.warn("Application files directory does not exist! The application may not be installed correctly. Please try reinstalling.");
            return new String[0];
        }
        CrashLog.debug("Looking for files in " + filesDirectory.getAbsolutePath());
        String[] filenameList = filesDirectory.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".stacktrace");
            }
        });

        return (filenameList == null) ? new String[0] : filenameList;
    }
    static boolean deleteFile(File f) {
        if (f != null && f.exists() && f.canRead()) {
            return f.delete();
        }

        return false;
    }
    static byte[] readCrashReport(Context context, String instanceId, String filename){
        String filePath = context.getFilesDir() + "/nmscrash" + "/" + instanceId + "/" + filename;

        File file = new File(filePath);
        return readFileBytes(file);
    }

    static Map<String, Object> loadCrashProperties(Context context, String instanceId, String filename) {
        String crashFilePath = context.getFilesDir() + "/nmscrash" + instanceId + "/" + filename;
        try {
            File crashFile = new File(crashFilePath);
            FileInputStream inputStream = new FileInputStream(crashFile);
            try {
                BufferedInputStream reader = new BufferedInputStream(inputStream, 8192);
                reader.mark(Integer.MAX_VALUE);
                boolean encodingSet = hasLeadingMarker(reader);
                reader.reset();
                return !encodingSet ? parseProperties(new InputStreamReader(reader, "UTF-8")) : parseProperties(new InputStreamReader(reader));
            } finally {
                inputStream.close();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
