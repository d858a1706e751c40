/*
 * Static entry points: download returns a builder, and pause, resume and cancel look up a request
 * by the id its start returned. Ids that are no longer registered are ignored, such as after
 * completion, failure or cancel.
 */
package com.downloader;

import com.downloader.request.DownloadRequest;
import com.downloader.request.DownloadRequestBuilder;

public class PRDownloader
{
    public static DownloadRequestBuilder download(String url, String dirPath, String fileName)
    {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }

    public static void pause(int downloadId)
    {
        DownloadRequest request = DownloadRequest.get(downloadId);
        if (request != null) request.pause();
    }

    public static void resume(int downloadId)
    {
        DownloadRequest request = DownloadRequest.get(downloadId);
        if (request != null) request.resume();
    }

    public static void cancel(int downloadId)
    {
        DownloadRequest request = DownloadRequest.get(downloadId);
        if (request != null) request.cancel();
    }
}
