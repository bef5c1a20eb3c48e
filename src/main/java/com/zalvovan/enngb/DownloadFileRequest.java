/*
 * One download entry parsed from tokens: name, local name, size, and an optional MD5 at index 3.
 */
package com.zalvovan.enngb;

class DownloadFileRequest {
    public String filename;
    public String localFilename;
    public long fileSize;
    public boolean isFullpak;
    public String MD5;
    
    public void ReadFromTokens(String[] tokens)
    {
        filename = tokens[0];
        localFilename = tokens[1];
        // Fewer than three tokens throws ArrayIndexOutOfBoundsException; a non-numeric size throws
        // NumberFormatException.
        fileSize = Long.parseLong(tokens[2]);
        if(tokens.length > 3)
        {
            MD5 = tokens[3];    
        }        
    }
}
