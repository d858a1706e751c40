/*
 * Callback run once a cancelled download has deleted its partial file.
 */
package com.downloader;

public interface OnCancelListener
{
    void onCancel();
}
