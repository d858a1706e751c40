/*
 * Runs one HTTP download into a file on a background thread and reports each stage through
 * listeners. start registers the request in a static id map, run fires the start callback and
 * spawns the transfer, and end settles the outcome. The volatile status lets outside pause and
 * cancel calls stop the transfer loop. A paused request stays registered so that resume can
 * continue from the file's current length.
 */
package com.downloader.request;

import android.os.Handler;
import android.os.Looper;

import com.downloader.Error;
import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.Progress;
import com.downloader.httpclient.DefaultHttpClient;
import com.downloader.httpclient.HttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class DownloadRequest
{
    private static final int FAILED = 0, RUNNING = 1, PAUSED = 2, CANCELLED = 3;
    /**
     * Live requests by id; end removes an entry unless the request paused.
     */
    private static final Map<Integer, DownloadRequest> REQUESTS = new HashMap<>();
    private static int lastId;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String url;
    private final File file;
    private OnStartOrResumeListener onStartOrResumeListener;
    private OnPauseListener onPauseListener;
    private OnCancelListener onCancelListener;
    private OnProgressListener onProgressListener;
    private OnDownloadListener onDownloadListener;
    /**
     * Volatile because pause and cancel write it while the transfer thread polls it.
     */
    private volatile int status;
    private long downloadedBytes;
    /**
     * True while a transfer thread may still post end; cancel uses it to decide whether to finish
     * at once.
     */
    private boolean running;

    DownloadRequest(String url, String dirPath, String fileName)
    {
        this.url = url;
        this.file = new File(dirPath, fileName);
    }

    public static DownloadRequest get(int downloadId)
    {
        return REQUESTS.get(downloadId);
    }

    public String getUrl()
    {
        return url;
    }

    public long getDownloadedBytes()
    {
        return downloadedBytes;
    }

    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener)
    {
        onStartOrResumeListener = listener;
        return this;
    }

    public DownloadRequest setOnPauseListener(OnPauseListener listener)
    {
        onPauseListener = listener;
        return this;
    }

    public DownloadRequest setOnCancelListener(OnCancelListener listener)
    {
        onCancelListener = listener;
        return this;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener)
    {
        onProgressListener = listener;
        return this;
    }

    public int start(OnDownloadListener listener)
    {
        onDownloadListener = listener;
        REQUESTS.put(++lastId, this);
        run();
        return lastId;
    }

    public void pause()
    {
        // Only a running transfer can pause; the loop sees the change after its next read.
        if (status == RUNNING) status = PAUSED;
    }

    public void resume()
    {
        if (status != PAUSED) return;
        // The file length sets the resume point, not the counter, so a chunk that was read but
        // dropped when the loop stopped is fetched again.
        downloadedBytes = file.length();
        run();
    }

    public void cancel()
    {
        status = CANCELLED;
        // With no transfer thread, as while paused, nothing else would call end, so it runs here.
        if (!running) end(CANCELLED);
    }

    private void run()
    {
        status = RUNNING;
        running = true;
        // Invoked without a null check, so this listener must be set before start.
        onStartOrResumeListener.onStartOrResume();
        new Thread(this::download).start();
    }

    private void download()
    {
        HttpClient client = new DefaultHttpClient();
        int state;
        try
        {
            file.getParentFile().mkdirs();
            client.connect(this);
            int code = client.getResponseCode();
            if (code >= 400) throw new IOException("HTTP " + code);
            // Any code but 206 means the server sent the whole body, so counting restarts and the
            // file below is overwritten instead of appended.
            if (code != HttpURLConnection.HTTP_PARTIAL) downloadedBytes = 0;
            // Example: 40000 on disk plus a 206 of 60000 gives 100000; an unknown length stays -1.
            long totalBytes = client.getContentLength() < 0 ? -1 : downloadedBytes + client.getContentLength();
            try (InputStream in = client.getInputStream(); OutputStream out = new FileOutputStream(file, code == HttpURLConnection.HTTP_PARTIAL))
            {
                byte[] buffer = new byte[8192];
                int count;
                // Status is checked after each read, so the chunk read when a pause or cancel
                // lands is not written.
                while ((count = in.read(buffer)) != -1 && status == RUNNING)
                {
                    out.write(buffer, 0, count);
                    // A new snapshot per chunk keeps later increments from reaching the posted
                    // callback.
                    Progress progress = new Progress(downloadedBytes += count, totalBytes);
                    mainHandler.post(() -> onProgressListener.onProgress(progress));
                }
            }
            // RUNNING here means the stream ended normally; PAUSED or CANCELLED means the loop was
            // stopped.
            state = status;
        }
        catch (IOException e)
        {
            state = FAILED;
        }
        client.close();
        int result = state;
        mainHandler.post(() -> end(result));
    }

    private void end(int state)
    {
        running = false;
        // A cancel that lands after the loop exits still wins over completion or failure.
        if (status == CANCELLED) state = CANCELLED;
        if (state == PAUSED)
        {
            onPauseListener.onPause();
            return;
        }
        REQUESTS.values().remove(this);
        if (state == RUNNING)
        {
            onDownloadListener.onDownloadComplete();
        }
        else if (state == CANCELLED)
        {
            // A failed download keeps its partial file; only cancel deletes it.
            file.delete();
            onCancelListener.onCancel();
        }
        else
        {
            onDownloadListener.onError(new Error());
        }
    }
}
