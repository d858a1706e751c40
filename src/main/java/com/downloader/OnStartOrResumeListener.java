/*
 * Called on the caller's thread each time a download begins or resumes.
 */
package com.downloader;

public interface OnStartOrResumeListener
{
    void onStartOrResume();
}
