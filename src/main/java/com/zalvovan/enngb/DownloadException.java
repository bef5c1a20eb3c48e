/*
 * Checked exception that carries the file being downloaded and the Status that ended it, both also
 * put in the message.
 */
package com.zalvovan.enngb;

import com.zalvovan.enngb.DownloadFileStatus.Status;

class DownloadException extends Exception {
    public Status status;
    public String downloadingFile;
    
    DownloadException(String curFile, Status ds)
    {
        super("Exception occured while downloading: " + curFile + " / " + ds.toString());
        status = ds;
        downloadingFile = curFile;
    }
}
