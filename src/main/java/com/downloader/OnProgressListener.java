/*
 * Receives a byte-count snapshot on the main thread after each written chunk.
 */
package com.downloader;

public interface OnProgressListener
{
    void onProgress(Progress progress);
}
