/*
 * Thin HttpURLConnection wrapper that opens a connection for a download request and asks for only
 * the missing tail when bytes are already on disk. connect must run before the getters, because
 * they all read the connection it stores; close does nothing before connect.
 */
package com.downloader.httpclient;

import com.downloader.request.DownloadRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DefaultHttpClient implements HttpClient
{
    private HttpURLConnection connection;

    @Override
    public HttpClient clone()
    {
        return new DefaultHttpClient();
    }

    @Override
    public void connect(DownloadRequest request) throws IOException
    {
        connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        if (request.getDownloadedBytes() > 0)
        {
            // Open-ended range from the first missing byte: 40000 bytes on disk sends
            // bytes=40000-.
            connection.setRequestProperty("Range", "bytes=" + request.getDownloadedBytes() + "-");
        }
        connection.connect();
    }

    @Override
    public int getResponseCode() throws IOException
    {
        return connection.getResponseCode();
    }

    @Override
    public InputStream getInputStream() throws IOException
    {
        return connection.getInputStream();
    }

    @Override
    public long getContentLength()
    {
        return connection.getContentLengthLong();
    }

    @Override
    public String getResponseHeader(String name)
    {
        return connection.getHeaderField(name);
    }

    @Override
    public void close()
    {
        if (connection != null) connection.disconnect();
    }
}
