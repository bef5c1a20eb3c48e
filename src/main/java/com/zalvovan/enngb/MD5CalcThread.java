/*
 * Computes a file's MD5 on its own thread and compares it, ignoring case, with an expected hex
 * string. After run has finished, for example after join, MD5 holds the uppercase hex digest,
 * isMatched() the comparison and lastException any error. On error isMD5Matched stays false.
 */
package com.zalvovan.enngb;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Formatter;

class MD5CalcThread extends Thread {
    public String filename;
    public Exception lastException;
    public String originalMD5;
    public String localFilename;
    public String MD5;
    public boolean isMD5Matched;
    
    public MD5CalcThread(String filename, String localFilename, String originalMD5)
    {
        MD5 = null;
        lastException= null;
        isMD5Matched = false;
        
        this.filename = filename;
        this.localFilename = localFilename;
        this.originalMD5= originalMD5;            
    }
    
    private String byteArray2Hex(byte[] bytes) {
        Formatter formatter = new Formatter();
        for (byte b : bytes) {
            // Each byte becomes two uppercase hex digits, e.g. 0x0A gives "0A", so a 16-byte
            // digest yields 32 characters.
            formatter.format("%02X", b);
        }
        String result = formatter.toString();
        formatter.close(); 
        return result;
    } 
    
    /**
     * Buffer owned by this thread and reused for every read; the loop ends only when read returns
     * -1, and zero-length reads are skipped.
     */
    byte[] md5Buffer = new byte[8192];
    public byte[] createChecksum(String filename) throws Exception {        
        InputStream fis =  new FileInputStream(filename);
        
        try {
            MessageDigest complete = MessageDigest.getInstance("MD5");
            int numRead;
            do {
                numRead = fis.read(md5Buffer);
                if (numRead > 0) {
                    complete.update(md5Buffer, 0, numRead);                
                }
            } while (numRead != -1);
            return complete.digest();
        } finally {
            // The stream is closed even when reading or digesting throws.
            fis.close();
        }
    }        

    public boolean isMatched() {
        return isMD5Matched;
    }
 
    @Override
    public void run() {
        try {
            byte[] b = createChecksum(localFilename);
            MD5 = byteArray2Hex(b);
            
            if(MD5 != null) {
                isMD5Matched = (originalMD5.equalsIgnoreCase(MD5));
            }            
        }catch(Exception ex) {
            lastException= ex;
        }
    }
}
