/*
 * Lists the expansion files the app expects: here one main file, version "227389", of 1604203878
 * bytes (about 1.49 GiB), exposed through XAPKFile's public fields.
 */
package com.zalvovan.marvelfr;

public class OBBData {
    public static class XAPKFile {
        public final long mFileSize;
        public final boolean mIsMain;
        public final String mFileVersion;

        XAPKFile(boolean isMain, String fileVersion, long fileSize) {
            mIsMain = isMain;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
        }
    }

    public static final XAPKFile[] xAPKS = {
            new XAPKFile(true, "227389", 1604203878L)
    };

    public static final String AppType = "";
}
