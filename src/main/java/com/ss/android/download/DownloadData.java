/*
 * Holds plain records of download state.
 */
package com.ss.android.download;

/** Download records. */
public class DownloadData {

    /** A download as the system download service reports it. */
    public static class DownloadInfo {
        /**
         * The system download id that the record describes.
         */
        public long id;
        /** android.app.DownloadManager.STATUS_* */
        public int status;
    }
}
