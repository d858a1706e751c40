/*
 * Empty value passed to onError when a download fails.
 */
package com.downloader;

public class Error
{
}
