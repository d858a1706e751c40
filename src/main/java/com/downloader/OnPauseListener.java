/*
 * Callback run once a paused download's transfer thread has stopped.
 */
package com.downloader;

public interface OnPauseListener
{
    void onPause();
}
