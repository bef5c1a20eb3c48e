/*
 * Downloads a list of files named in a request file kept in the local store directory, and records
 * each file's state in a status file so that a later run skips finished files and resumes partial
 * ones. A same-process client binds through LocalBinder, sets the local path and base URL, may
 * register a callback, then calls startDownload. The AsyncTask loads both files, fetches each
 * request over HTTP in filename order with a Range resume, and starts an MD5 thread for every file
 * that has a checksum. Each status change rewrites the status file at once. Progress and the final
 * result reach the callback through AsyncTask's main-thread hooks.
 */
package com.zalvovan.enngb;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DownloadService extends Service {
    private static final String TAG = "NEO-DownloadService";

    /**
     * Both files sit in the local store directory; the request file is only read here, while the
     * status file is read and rewritten.
     */
    static final String DownloadRequestFilename = "downloadRequest.txt";
    static final String DownloadStatusFilename = "downloadStatus.txt";
    private final IBinder mBinder = new LocalBinder();
    /**
     * Only one callback is kept, and registerCallback replaces it; while it is null, progress and
     * finish events are dropped.
     */
    private ICallback mCallback = null;

    public interface ICallback {
        public void onProgressUpdate(long downloadedSize, long totalSize);
        public void onDownloadFinished(DownloadFileStatus.Status status);
    }

    /**
     * Hands out the service instance itself, so a client in the same process calls its methods
     * directly.
     */
    public class LocalBinder extends Binder {
        DownloadService getService() {
            return DownloadService.this;
        }
    }

    public void registerCallback(ICallback cb) {
        mCallback = cb;
    }

    String localStorePath;
    String downloadBaseUrl;
    /**
     * Strips one trailing slash so GetFullDownloadLocalPath can always add one: "dir/" becomes
     * "dir", and "dir//" keeps one slash; an empty path stays empty, and a null path throws
     * NullPointerException. Paths stay broken until this is called.
     */
    public void SetLocalPath(String path) {
        int lastCharIndex = path.length();
        if(lastCharIndex > 0 && path.charAt(lastCharIndex - 1) == '/')
            lastCharIndex--;

        localStorePath = path.substring(0, lastCharIndex);
    }
    /**
     * Same trimming for the server base, so "base/" and "base" both give "base/name" in
     * GetFullDownloadUrl. It must be called before startDownload.
     */
    public void SetDownloadBaseUrl(String baseUrl) {
        int lastCharIndex = baseUrl.length();
        if(lastCharIndex > 0 && baseUrl.charAt(lastCharIndex - 1) == '/')
            lastCharIndex--;

        downloadBaseUrl = baseUrl.substring(0, lastCharIndex);
    }
    /**
     * The remote filename is appended as given, with no URL encoding.
     */
    String GetFullDownloadUrl(String filename) {
        return downloadBaseUrl + '/' + filename;
    }
    String GetFullDownloadLocalPath(String localFilename) {
        return localStorePath + '/' + localFilename;
    }
    /**
     * Sums the declared sizes of all requests; this is the denominator for every progress report,
     * and it is 0 when no request file was loaded.
     */
    long GetTotalDownloadSize() {
        long totalSize = 0;
        for (Map.Entry<String, DownloadFileRequest> it : downloadRequest.entrySet()) {
            totalSize += it.getValue().fileSize;
        }
        Log.i(TAG, "GetTotalDownloadSize: " + totalSize);
        return totalSize;
    }
    /**
     * An empty string means no request has that remote name, and callers test for it.
     */
    String getLocalFilenameByRemoteFileName(String remoteFileName) {
        Log.i(TAG, "getLocalFilenameByRemoteFileName for : " + remoteFileName);
        DownloadFileRequest f = downloadRequest.get(remoteFileName);
        if (f != null) {
            Log.i(TAG, "getLocalFilenameByRemoteFileName is : " + f.localFilename);
            return f.localFilename;
        }

        return "";
    }
    /**
     * Counts bytes actually on disk rather than trusting statuses, so partial files count toward
     * resumed progress. MD5-mismatch files are skipped because they are deleted and refetched. A
     * missing file adds 0 because File.length() returns 0.
     */
    long GetDownloadedSize() {
        Log.i(TAG, "GetDownloadedSize()");
        long totalSize = 0;
        for (Map.Entry<String, DownloadFileStatus> it : downloadFileStatus.entrySet()) {
            if(it.getValue().status == DownloadFileStatus.Status.ErrorMD5Mismatch)
                continue;

            String localFilename = getLocalFilenameByRemoteFileName(it.getKey());
            if(localFilename.isEmpty()) {
                Log.i(TAG, "no matching local filename. key: " + it.getKey());
                continue;
            }
            String filepath = GetFullDownloadLocalPath(localFilename);
            totalSize += new File(filepath).length();
        }
        return totalSize;
    }
    /**
     * Keyed by remote filename in a TreeMap, so downloads run in sorted filename order, and a
     * repeated filename keeps only its last line.
     */
    Map<String, DownloadFileRequest> downloadRequest = new TreeMap<String, DownloadFileRequest>();
    /**
     * Reads pipe-separated lines; those with 3 or 4 fields become requests and all others are
     * logged and skipped. A missing file leaves the map empty. An IOException keeps the lines read
     * so far. Other exceptions reach doInBackground, which records ErrorUnknown.
     */
    void LoadDownloadRequest() throws Exception {
        Log.i(TAG, "LoadDownloadRequest()");
        downloadRequest.clear();
        String path = GetFullDownloadLocalPath(DownloadRequestFilename);
        File file = new File(path);
        if (file.exists()) {
            BufferedReader br = null;
            String line;
            try {
                br = new BufferedReader(new FileReader(file));
                while ((line = br.readLine()) != null) {
                    Log.i(TAG, "LoadDownloadRequest line : " + line);
                    // The pipe is escaped because split takes a regex; trailing empty fields are
                    // dropped, so "a|b|c|" yields 3 tokens.
                    String token[] = line.split("\\|");

                    // Both accepted field counts take the same path; the whole token array goes to
                    // ReadFromTokens.
                    if(token.length == 4) {
                        DownloadFileRequest f = new DownloadFileRequest();
                        f.ReadFromTokens(token);
                        downloadRequest.put(f.filename, f);
                    } else if(token.length == 3) {
                        DownloadFileRequest f = new DownloadFileRequest();
                        f.ReadFromTokens(token);
                        downloadRequest.put(f.filename, f);
                    } else {
                        Log.i(TAG, "LoadDownloadRequest unrecognized line : " + line);
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "LoadDownloadRequest Error : " + e.getMessage());
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        Log.e(TAG, "reader close fail: " + e.getMessage());
                    }
                }
            }
        }
    }
    Map<String, DownloadFileStatus> downloadFileStatus = new TreeMap<String, DownloadFileStatus>();
    /**
     * Each line is "remoteName|Status". An unknown status name makes valueOf throw
     * IllegalArgumentException, which is not caught here and so leaves the map partly filled.
     */
    void LoadDownloadStatus() {
        Log.i(TAG, "LoadDownloadStatus()");
        downloadFileStatus.clear();
        String path = GetFullDownloadLocalPath(DownloadStatusFilename);
        File file = new File(path);
        if (file.exists()) {
            BufferedReader br = null;
            String line;
            try {
                br = new BufferedReader(new FileReader(file));
                while ((line = br.readLine()) != null) {
                    Log.i(TAG, "LoadDownloadStatus line : " + line);
                    String token[] = line.split("\\|");
                    if(token.length == 2) {
                        DownloadFileStatus f = new DownloadFileStatus();
                        f.status = DownloadFileStatus.Status.valueOf(token[1]);
                        downloadFileStatus.put(token[0], f);
                    } else {
                        Log.i(TAG, "LoadDownloadStatus unrecognized line : " + line);
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "LoadDownloadStatus Error : " + e.getMessage());
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        Log.e(TAG, "LoadDownloadStatus reader close error : " + e.getMessage());
                    }
                }
            }
        }
    }
    /**
     * Rewrites the whole file, without appending, as one "name|Status" line per entry in sorted
     * order, which is the format LoadDownloadStatus parses back. Failures are only logged, so disk
     * and memory can differ.
     */
    void SaveDownloadStatus() {
        String path = GetFullDownloadLocalPath(DownloadStatusFilename);
        File file = new File(path);
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(path, false));

            for (Map.Entry<String, DownloadFileStatus> it : downloadFileStatus.entrySet()) {
                bw.write(String.format("%s|%s\n", it.getKey(), it.getValue().status.toString()));
            }
            bw.flush();
        } catch (IOException e) {
            Log.e(TAG, "SaveDownloadStatus Error : " + e.getMessage());
        } finally {
            if(bw != null) {
                try {
                    bw.close();
                } catch(IOException e2) {
                    Log.e(TAG, "SaveDownloadStatus writer close error : " + e2.getMessage());
                }
            }
        }

    }

    /**
     * Creates the entry if absent and persists right away, so every status change costs a full
     * rewrite of the status file.
     */
    void SetDownloadStatus(String filename, DownloadFileStatus.Status status) {
        Log.i(TAG, "SetDownloadStatus : " + filename + " / " + status.toString());
        DownloadFileStatus f = downloadFileStatus.get(filename);
        if (f == null) {
            f = new DownloadFileStatus();
            downloadFileStatus.put(filename, f);
        }
        f.status = status;
        SaveDownloadStatus();
    }

    /**
     * A file with no recorded entry counts as NotStarted and is fetched from scratch, or resumed
     * if bytes already exist.
     */
    DownloadFileStatus.Status GetDownloadStatus(String filename) {
        DownloadFileStatus f = downloadFileStatus.get(filename);
        if (f != null)
            return f.status;
        else
            return DownloadFileStatus.Status.NotStarted;
    }

    /**
     * Returns the error of the last erroring entry in filename order, or Complete if none: with
     * a.bin ErrorNetworkError and b.bin ErrorNotFound, the result is ErrorNotFound. Entries for
     * which IsError() is false are ignored, and entries from earlier runs count too.
     */
    DownloadFileStatus.Status GetLastDownloadStatusError() {
        DownloadFileStatus.Status statusError = DownloadFileStatus.Status.Complete;

        for (Map.Entry<String, DownloadFileStatus> it : downloadFileStatus.entrySet()) {
            if (it.getValue().status.IsError()) {
                statusError = it.getValue().status;
            }
        }
        return statusError;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    /**
     * Each call builds and executes a new task; the field holds only the latest one.
     */
    DownloadAsyncTask task;
    public void startDownload() {
        Log.i(TAG, "startDownload()");

        task = new DownloadAsyncTask ();
        task.execute();
    }

    /**
     * The String parameters are unused; progress values come in pairs of (downloaded bytes, total
     * bytes).
     */
    private class DownloadAsyncTask extends AsyncTask<String, Long, Long> {
        private boolean isCanceled = false;
        private long totalSize = 0;

        /**
         * The download loop reads this flag after each chunk and after each file.
         */
        @Override
        protected void onCancelled() {
            isCanceled = true;
        }

        @Override
        protected void onPreExecute() {
            isCanceled = false;
        }

        /**
         * Runs on a worker thread. The first phase handles the files one by one, and any error
         * ends it after recording one status. The second phase waits for MD5 threads that are
         * still running, and the result is always 0.
         */
        @Override
        protected Long doInBackground(String... urls) {
            Log.i(TAG, "doInBackground Start");

            InputStream in = null;
            OutputStream out = null;
            // Holds checksum threads that are still pending, by remote name; they run alongside
            // later downloads and are polled after each file.
            Map<String, MD5CalcThread> md5Task = new TreeMap<String, MD5CalcThread>();
            // Lets the catch blocks attach a status to whichever file was being handled when an
            // exception escaped.
            String currentDownloadingFilename = "";
            PowerManager.WakeLock mWakeLock = null;
            try {
                LoadDownloadRequest();
                LoadDownloadStatus();
                totalSize = GetTotalDownloadSize();
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // A partial wake lock keeps the CPU running with the screen off; the timed acquire
                // lets it lapse on its own.
                mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NkBackgroundDownloadWakeLock");

                mWakeLock.acquire(20 * 60 * 1000); // 최대 20분
                // The first report already includes bytes on disk, so a resumed run starts the
                // progress bar where the last one stopped.
                long downloadedSize = GetDownloadedSize();
                publishProgress(downloadedSize, totalSize);

                int count;
                byte buf[] = new byte[8192];

                for (DownloadFileRequest f : downloadRequest.values()) {
                    currentDownloadingFilename = f.filename;
                    String remoteUrl = GetFullDownloadUrl(f.filename);
                    String localPath = GetFullDownloadLocalPath(f.localFilename);

                    DownloadFileStatus.Status status = GetDownloadStatus(f.filename);
                    Log.i(TAG, "downloading.. filename: " + f.filename + " / status : " + status.toString());
                    Log.i(TAG, "downloading.. url: " + remoteUrl + " / localPath : " + localPath);

                    // Only Complete is skipped; DownloadComplete files come back to the size check
                    // and MD5 step.
                    if (status == DownloadFileStatus.Status.Complete) // 이미 다 받았음.
                        continue;

                    // Deleting the file makes the size check below see 0 bytes, so the file is
                    // fetched whole.
                    if (status == DownloadFileStatus.Status.ErrorMD5Mismatch) { // md5가 맞지 않아 다시 받아야 함
                        File file = new File(localPath);
                        file.delete();
                    }

                    URL url = null;
                    HttpURLConnection conn = null;

                    url = new URL(remoteUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    // A stalled read throws SocketTimeoutException, which is not a
                    // SocketException, so it lands in the generic catch as ErrorUnknown.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);

                    File file = new File(localPath);
                    long downloadedFileSize = 0;
                    if (file.exists()) {
                        downloadedFileSize = file.length();
                        Log.i(TAG, "file exist download from " + downloadedFileSize);
                    }


                    // A file already at or past its declared size skips the fetch and goes
                    // straight to MD5 or Complete.
                    if(downloadedFileSize < f.fileSize) {
                        SetDownloadStatus(f.filename, DownloadFileStatus.Status.Downloading);
                        if (downloadedFileSize != 0) {
                            // Resumes from the existing byte count, e.g. 4096 bytes on disk of a
                            // 10000-byte file gives "bytes=4096-9999" (the end is the last index).
                            conn.setRequestProperty("Range", "bytes=" + downloadedFileSize + "-" + (f.fileSize - 1));
                        }
                        // For a 404 or 410 reply, HttpURLConnection.getInputStream throws
                        // FileNotFoundException, which the catch below records as ErrorNotFound.
                        conn.connect();
                        in = new BufferedInputStream(conn.getInputStream());

                        // Appends to a partial file so resumed bytes follow the existing ones.
                        if(!file.exists())
                            out = new FileOutputStream(file);
                        else
                            out = new FileOutputStream(file, true);

                        // The status is checked after the stream opens; any code outside 200-299
                        // is recorded as ErrorNetworkError.
                        int response = conn.getResponseCode();
                        if (response / 100 != 2) {
                            throw new DownloadException(f.filename, DownloadFileStatus.Status.ErrorNetworkError);
                        }
                        // A server that ignores Range answers 200 with the whole file, which is
                        // written over the partial bytes from the start.
                        if (response == HttpURLConnection.HTTP_OK && downloadedFileSize != 0) {
                            out.close();
                            out = new FileOutputStream(file);
                            // The running total had counted the partial bytes being discarded;
                            // removing them keeps progress from counting them twice, e.g. 4096
                            // partial bytes lower the total by 4096 before it climbs again.
                            downloadedSize -= downloadedFileSize;
                            downloadedFileSize = 0;
                        }


                        long restDownlodSize = f.fileSize - downloadedFileSize;
                        // Each pass reads at most the bytes still owed, so the file never grows
                        // past fileSize even if the server sends more. A short stream (read
                        // returns -1) leaves the loop early; without an MD5 to check it, the
                        // file fails as a network error and resumes on the next run.
                        while(restDownlodSize > 0) {
                            // With 10000 bytes owed the reads ask for 8192, then 1808.
                            int readBytes = restDownlodSize > buf.length ? buf.length : (int) restDownlodSize;
                            if (readBytes > 0 && (count = in.read(buf, 0, readBytes)) != -1) {
                                out.write(buf, 0, count);
                                downloadedFileSize += count;
                                restDownlodSize -= count;
                                downloadedSize += count;
                                publishProgress(downloadedSize, totalSize);
                                // The file is marked ErrorCancelled on the first chunk that
                                // arrives after cancellation.
                                if(isCanceled) {
                                    SetDownloadStatus(f.filename, DownloadFileStatus.Status.ErrorCancelled);
                                    continue;
                                }
                            } else {
                                break;
                            }
                        }
                        if (restDownlodSize > 0 && (f.MD5 == null || f.MD5.isEmpty())) {
                            throw new DownloadException(f.filename, DownloadFileStatus.Status.ErrorNetworkError);
                        }
                        // When an MD5 is present, a short file still reaches DownloadComplete and
                        // is left for the checksum to judge.
                        out.flush();
                        // DownloadComplete means written but not verified; Complete is set only
                        // after a matching MD5 or when there is no MD5.
                        SetDownloadStatus(f.filename, DownloadFileStatus.Status.DownloadComplete);
                        try {
                            // Nulling the streams stops the finally block from closing them again
                            // and leaves the variables clear for the next file.
                            out.close();
                            out = null;
                            in.close();
                            in = null;
                        } catch (IOException e) {
                            Log.e(TAG, "close failed: " + e.getMessage());
                        }
                    }


                    // Hashing runs on its own thread so the next download can start while this
                    // file is checked.
                    if(f.MD5 != null && !f.MD5.isEmpty()) {
                        MD5CalcThread t = new MD5CalcThread(f.filename, localPath, f.MD5);
                        md5Task.put(f.filename, t);
                        t.start();
                    } else { // md5 정보가 없음.
                        SetDownloadStatus(f.filename, DownloadFileStatus.Status.Complete);
                    }

                    // Polls without blocking. A failed or mismatched thread throws and ends the
                    // loop, and the catch records its status. Removal waits until after the loop
                    // because changing the map while iterating would throw
                    // ConcurrentModificationException.
                    List<String> removedRequest = new ArrayList<String>();
                    for (Map.Entry<String, MD5CalcThread> e : md5Task.entrySet()) {
                        MD5CalcThread t = e.getValue();
                        if (!t.isAlive()) {
                            if (t.lastException != null) {
                                // The rethrown exception's type decides which catch below records
                                // the status.
                                throw t.lastException;
                            }
                            if (t.isMatched()) {
                                SetDownloadStatus(t.filename, DownloadFileStatus.Status.Complete);
                            } else {
                                throw new DownloadException(t.filename, DownloadFileStatus.Status.ErrorMD5Mismatch);
                            }
                            removedRequest.add(e.getKey());
                        }
                    }

                    for (String key : removedRequest) {
                        md5Task.remove(key);
                    }

                    // Cancellation is recorded on the file just handled, and the loop goes on to
                    // the next request.
                    if(isCanceled) {
                        SetDownloadStatus(currentDownloadingFilename, DownloadFileStatus.Status.ErrorCancelled);
                        continue;
                    }
                } // end of for
            } catch (DownloadException e) {
                Log.e(TAG, "doInBackground throws DownloadException: " + e.status);
                SetDownloadStatus(e.downloadingFile, e.status);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "doInBackground  FileNotFoundException");
                SetDownloadStatus(currentDownloadingFilename, DownloadFileStatus.Status.ErrorNotFound);
            } catch (SocketException e) {
                Log.e(TAG, "doInBackground throws SocketException");
                SetDownloadStatus(currentDownloadingFilename, DownloadFileStatus.Status.ErrorNetworkError);
            } catch (Exception e) {
                Log.e(TAG, "doInBackground throws exception : " + e.getMessage());
                SetDownloadStatus(currentDownloadingFilename, DownloadFileStatus.Status.ErrorUnknown);
            } finally {
                // Released in every case; the catch covers a release after the timed lock has
                // already lapsed.
                if (mWakeLock != null) {
                    try {
                        mWakeLock.release();
                    } catch (Exception e) {
                        Log.e(TAG, "WakeLock.release() throws exception : " + e.getMessage());
                    }
                }

                try {
                    // Closes streams left open when an exception interrupts a file part-way.
                    if (out != null) {
                        out.close();
                    }
                    if(in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "close failed: " + e.getMessage());
                }
            }

            // The second phase runs even after a first-phase error, so threads started before it
            // still get a result; the name is reset so errors point at the thread's file.
            currentDownloadingFilename = "";
            try {
                for (Map.Entry<String, MD5CalcThread> e : md5Task.entrySet()) {
                    MD5CalcThread t = e.getValue();
                    currentDownloadingFilename = t.filename;
                    // Blocks this worker thread until the hash finishes, in filename order.
                    t.join();
                    if (t.lastException != null) {
                        throw t.lastException;
                    }
                    if (t.isMatched()) {
                        SetDownloadStatus(t.filename, DownloadFileStatus.Status.Complete);
                    } else {
                        // Here a mismatch is recorded rather than thrown, so later threads are
                        // still checked; an exception from any one thread stops the rest.
                        SetDownloadStatus(t.filename, DownloadFileStatus.Status.ErrorMD5Mismatch);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "exception thrown while md5 checking : " + e.getMessage());
                SetDownloadStatus(currentDownloadingFilename, DownloadFileStatus.Status.ErrorUnknown);
            }
            Log.i(TAG, "Download Finished");

            // The result is not used; onPostExecute reads the status map instead.
            return 0L;
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            if (mCallback != null) {
                mCallback.onProgressUpdate(progress[0], progress[1]);
            }
        }

        @Override
        protected void onPostExecute(Long result) {
            if (mCallback != null) {
                mCallback.onDownloadFinished(GetLastDownloadStatusError());
            }
        }
    }
}
