package com.zalvovan.enngb;

public class OBBData
{
    /**
     * Describes one expansion file that the downloader expects.
     */
    public static class XAPKFile
    {
        /**
         * mIsMain is true for main file, false for patch file.
         */
        public final boolean mIsMain;
        /**
         * main or patch file version.
         */
        public final String mFileVersion;
        /**
         * size of the xAPK file in bytes.
         */
        public final long mFileSize;

        XAPKFile(boolean isMain, String fileVersion, long fileSize)
        {
            mIsMain = isMain;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
        }
    }

    public static final String AppType = "";

    /**
     * One main file is expected, tied to version "306012" and exactly 1566365576 bytes (about 1.46
     * GiB). The downloader compares this size with the file on disk.
     */
    public static final XAPKFile[] xAPKS = {
        new XAPKFile(
                true, // true signifies a main file
                "306012",						// the version of the APK that the file was uploaded against
                1566365576L							// the length of the file in bytes
        )
    };
}
