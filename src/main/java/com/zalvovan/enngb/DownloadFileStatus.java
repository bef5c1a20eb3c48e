/*
 * Status enum for a file download plus a holder for a single status. IsError returns true for the
 * six Error values and false for NotStarted, Downloading, DownloadComplete and Complete, so a
 * finished download is never treated as an error.
 */
package com.zalvovan.enngb;

class DownloadFileStatus {
    public enum Status
    {
        NotStarted,
        Downloading,
        DownloadComplete,
        Complete,
        ErrorCancelled,
        ErrorDiskFull,
        ErrorNetworkError,
        ErrorNotFound, 
        ErrorMD5Mismatch, 
        ErrorUnknown;
        
        public boolean IsError()
        {
            if(ErrorCancelled == this)
            {
                return true;
            }            
            if(ErrorDiskFull == this)
            {
                return true;
            }
            if(ErrorNetworkError == this)
            {
                return true;
            }
            if(ErrorNotFound == this)
            {
                return true;
            }
            if(ErrorMD5Mismatch == this)
            {
                return true;
            }
            if(ErrorUnknown == this)
            {
                return true;
            }
            return false;
        }
    };
    public Status status;    
}
