/*
 * An App Inventor non-visible component that downloads a URL into a folder on external storage
 * through PRDownloader, reports start, pause, cancel, progress, completion and errors as block
 * events, and can then open or install the downloaded file. The URL, Custom_Filename and
 * Custom_Download_Folder setters only store fields, which Download reads when Start runs. Download
 * fills dirPath, filename and fileparth and keeps the request id that Pause, Resume and Cancel
 * pass back to PRDownloader. The listeners update the progress fields read by progress() and
 * size(), and they reset the id to 0 when a download ends. Open_Direct_File reads the dirPath and
 * filename set by the last Download, so it must follow a download.
 */
package yt.DeepHost.Custom_Download;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;
import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.annotations.UsesLibraries;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;

import java.io.File;
import java.util.Locale;

@DesignerComponent(version = 2,
        description = "<p>SampleDev - Custom_Download Extension - <br><br> Open Direct File - <br> support files - <br>" +
                "Install Direct - APK <br>  " +
                "Audio - mp3 , wav" +
                " <br>  " +
                "Video - mp4 , mkv , aiv , 3gp , mov" +
                " \n" +
                " Volley_Image - jpg , jpeg , png , gif , svg , webp , bmp" +
                " \n" +
                " Document - txt , pdf , html , css , java , js , php , json," +
                " <br> " +
                "Compressed - Zip , rar , aia , aia.aix <br><br> " +
                "<a href = \"https://videos.example/c/SampleDev\" " +
                "target = \"_blank\">Youtube Channel Link</a> </a></p>",
        category = ComponentCategory.EXTENSION,
        nonVisible = true,
        iconName = "https://assets.example/image/upload/ic.png")
@SimpleObject(external = true)

//permissions
@UsesLibraries(libraries = "prdownloder.jar")
@UsesPermissions(permissionNames = "android.permission.INTERNET," + "android.permission.WRITE_EXTERNAL_STORAGE," +
        "android.permission.READ_EXTERNAL_STORAGE," + "android.permission.ACCESS_NETWORK_STATE,"+"android.permission.REQUEST_INSTALL_PACKAGES")
public final class Custom_Download extends AndroidNonvisibleComponent implements Component
{
    public static final int VERSION = 1;
    private static final String LOG_TAG = "Custom_Download";

    private ComponentContainer container;
    private Context context;
    private String installer = "";

    private final Activity activity;
    /**
     * Request id returned by PRDownloader.start for the current download; the cancel, complete and
     * error callbacks reset it to 0.
     */
    private int download_link;
    /**
     * Last whole-number percentage computed in the progress listener; stays 0 until the first
     * progress callback.
     */
    private int progress_Bar;
    /**
     * Folder name relative to the external storage root; Download joins it into dirPath.
     */
    private String folder = "Download";
    /**
     * Text such as "1.50 MB/3.00 MB" built by Utils; null until the first progress callback.
     */
    private String progress_size;
    private String fileparth = "";
    /**
     * Holds the caller's name from Custom_Filename or, after Download, the last path segment of
     * the URL; Open_Direct_File picks the MIME type from it.
     */
    private String filename = "";
    private String dirPath;
    private boolean custom_name = false;
    private Intent intent;

    /**
     * MIME types that Open_Direct_File puts on the view intent; the wildcard ones let any app
     * handling that media family respond.
     */
    private String audio = "audio/*";
    private String image = "image/*";
    private String pdf = "application/pdf";
    private String video = "video/*";
    private String text = "text/plain";
    private String html = "text/html";
    private String css = "text/css";
    private String php = "text/php";
    private String java = "text/java";
    private String json = "text/json";
    private String js = "text/js";
    private String doc = "application/doc";
    private String docx = "application/docx";
    private String zip = "application/zip";
    private String rar = "application/rar";

    /**
     * Download URL used by Start when URL has never been set.
     */
    private String download_url = "http://techslides.com/demos/sample-videos/small.mp4";


    /**
     * Stores the container and its context; the same context also serves as the Activity used to
     * start view and install intents.
     */
    public Custom_Download(ComponentContainer container)
    {
        super(container.$form());
        Log.d("Phone_Call", "Checking_Installer");
        this.container = container;
        this.context = container.$context();
        activity = container.$context();

    }
    /**
     * Each event method hands its arguments to EventDispatcher so the matching blocks handler
     * runs; the PRDownloader listeners set up in Download call these methods.
     */
    @SimpleEvent
    public void onStartOrResume()
    {
        EventDispatcher.dispatchEvent(this, "onStartOrResume");
    }
    @SimpleEvent
    public void onPause()
    {
        EventDispatcher.dispatchEvent(this, "onPause");
    }
    @SimpleEvent
    public void onCancel()
    {
        EventDispatcher.dispatchEvent(this, "onCancel");
    }
    /**
     * progress is the percentage, size the "current/total MB" text, and filename the name Download
     * resolved.
     */
    @SimpleEvent
    public void onProgress(int progress, String size, String filename)
    {
        EventDispatcher.dispatchEvent(this, "onProgress",progress, size, filename);
    }
    @SimpleEvent
    public void onDownloadComplete(String filepath)
    {
        EventDispatcher.dispatchEvent(this, "onDownloadComplete", filepath);
    }
    @SimpleEvent
    public void onError()
    {
        EventDispatcher.dispatchEvent(this, "onError");
    }

    /**
     * Downloads only when both storage permissions are held; otherwise isPermissionGranted asks
     * for them and this call does nothing, so Start has to be called again once the user grants
     * them.
     */
    @SimpleFunction
    public void Start()
    {
        if(isPermissionGranted())
        {
            Download(download_url);
        }
    }


    @SimpleProperty
    public void URL(String url)
    {
        download_url = url;
    }
    /**
     * Setting a name turns on custom naming; a name without a dot is later replaced in Download by
     * the URL's file name.
     */
    @SimpleProperty
    public void Custom_Filename(String name)
    {
        custom_name = true;
        filename = name;
    }


    /**
     * Takes effect on the next Download, which rebuilds dirPath from this name.
     */
    @SimpleFunction
    public void Custom_Download_Folder(String name)
    {
        folder = name;
    }



    /**
     * Acts on the id of the latest download; after it completes, is cancelled or fails, that id is
     * 0.
     */
    @SimpleFunction
    public void Pause()
    {
        PRDownloader.pause(download_link);
    }

    /**
     * Shows the system Downloads screen, which does not depend on this component's folder.
     */
    @SimpleFunction(description = "Open Resent Download Files")
    public void Open_Files() {
        intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
        activity.startActivity(intent);
    }
    @SimpleFunction(description = "Open Direct File after Download \n\n" +
            " support files - \n" +
            " Install Direct - APK  \n" +
            " Audio - mp3 , wav \n" +
            " Video - mp4 , mkv , aiv , 3gp , mov \n" +
            " Volley_Image - jpg , jpeg , png , gif , svg , webp , bmp \n" +
            " Document - txt , pdf , html , css , java , js , php , json, \n" +
            " Compressed - Zip , rar , aia , aia.aix")
    public void Open_Direct_File() {

        // Opens the downloaded file by its extension, or installs it if it is an .apk
        if (filename.contains(".")) {
            // Any name containing ".apk" goes to the install branch; all other names get a view
            // intent typed by extension.
            if (!filename.contains(".apk")) {

                File file = new File(dirPath + "/" + filename);
                final Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) uri = FileProvider.getUriForFile(container.$context(), container.$context().getPackageName() + ".provider", file);
                else uri = Uri.fromFile(file);
                // The tests run in order with contains, so the first matching substring wins:
                // "report.json" fails the .js test, which excludes .json, and reaches the json
                // branch; "a.docx" skips the .doc test the same way and gets the docx type.
                final Intent fileintent = new Intent(Intent.ACTION_VIEW);

                //audio
                if(filename.contains(".mp3") || filename.contains(".wav"))
                    fileintent.setDataAndType(uri, audio);
                //video
                else if(filename.contains(".mp4") ||filename.contains(".mkv") || filename.contains(".avi")
                        ||filename.contains(".3gp") || filename.contains(".mov"))
                    fileintent.setDataAndType(uri, video);
                //image
                else if(filename.contains(".jpg") ||filename.contains(".jpeg") || filename.contains(".png")
                        ||filename.contains(".webp") || filename.contains(".gif")|| filename.contains(".bmp")
                        || filename.contains(".svg"))
                    fileintent.setDataAndType(uri, image);
                //pdf
                else if(filename.contains(".pdf"))
                    fileintent.setDataAndType(uri, pdf);
                //text
                else if(filename.contains(".txt"))
                    fileintent.setDataAndType(uri, text);
                //html
                else if(filename.contains(".html") ||filename.contains(".htm") )
                    fileintent.setDataAndType(uri, html);
                //css
                else if(filename.contains(".css"))
                    fileintent.setDataAndType(uri, css);
                //php
                else if(filename.contains(".php"))
                    fileintent.setDataAndType(uri, php);
                //js
                else if(filename.contains(".js") && !filename.contains(".json"))
                    fileintent.setDataAndType(uri, js);
                //zip //appinventor aia.aix
                else if(filename.contains(".zip") || filename.contains(".aia") || filename.contains(".aia.aix"))
                    fileintent.setDataAndType(uri, zip);
                //rar
                else if(filename.contains(".rar"))
                    fileintent.setDataAndType(uri, rar);
                //json
                else if(filename.contains(".json"))
                    fileintent.setDataAndType(uri, json);
                //java
                else if(filename.contains(".java"))
                    fileintent.setDataAndType(uri, java);
                //.doc
                else if(filename.contains(".doc") && !filename.contains(".docx"))
                    fileintent.setDataAndType(uri, doc);
                //.docx
                else if(filename.contains(".docx"))
                    fileintent.setDataAndType(uri, docx);



                // setFlags replaces all flags, so it must come before addFlags; swapped, it would
                // erase the read grant the receiving app needs for the content URI.
                fileintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                fileintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // If no installed app handles the chosen type, startActivity throws and the user
                // gets a short toast instead.
                try {
                    activity.startActivity(fileintent);

                } catch (ActivityNotFoundException e) {
                    Toast.makeText(container.$context(), "this file is not supported", Toast.LENGTH_SHORT).show();
                }
            } else if (filename.contains(".apk")) {
                File toInstall = new File(dirPath + "/" + filename);
                // On N and later the installer gets a content URI with a read grant; older
                // releases take a file URI typed as a package archive and run in a new task.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri apkUri = FileProvider.getUriForFile(container.$context(), container.$context().getPackageName() + ".provider", toInstall);
                    Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    intent.setData(apkUri);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(intent);
                } else {
                    Uri apkUri = Uri.fromFile(toInstall);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                }
            }
        }
    }

    @SimpleFunction
    public void Resume()
    {
        PRDownloader.resume(download_link);
    }
    /**
     * PRDownloader then fires the cancel listener, which clears the id and raises onCancel.
     */
    @SimpleFunction
    public void Cancel()
    {
        PRDownloader.cancel(download_link);
    }

    @SimpleFunction
    public int progress()
    {
        return progress_Bar;
    }
    /**
     * Returns null until the first progress callback has run.
     */
    @SimpleFunction
    public String size()
    {
        return progress_size;
    }
    @SimpleFunction
    public String filename()
    {
        return filename;
    }


    /**
     * Resolves the folder and file name first, because PRDownloader needs both the directory and
     * the name, and fileparth must be ready for the completion event.
     */
    public void Download(String url)
    {
        // For example, a storage root of "/sdcard" with the default folder gives
        // "/sdcard/Download".
        dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + folder;

        if(!custom_name)
        {
            filename = url.substring(url.lastIndexOf('/') + 1);
        }
        else if(custom_name)
        {
            // A custom name without an extension is discarded: Custom_Filename("video") with
            // ".../clip.mp4" ends up as "clip.mp4".
            if(!filename.contains("."))
                filename = url.substring(url.lastIndexOf('/') + 1);
        }
        fileparth = dirPath + "/" + filename;


        // Builds the request, attaches the listeners, then start queues it and returns the id that
        // Pause, Resume and Cancel use.
        download_link = PRDownloader.download(url, dirPath, filename)
                .build()
                .setOnStartOrResumeListener(new OnStartOrResumeListener() {
                    @Override
                    public void onStartOrResume() {
                        Custom_Download.this.onStartOrResume();
                    }
                })
                .setOnPauseListener(new OnPauseListener() {
                    @Override
                    public void onPause() {
                        Custom_Download.this.onPause();
                    }
                })
                .setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel() {
                        download_link = 0;
                        Custom_Download.this.onCancel();
                    }
                })
                .setOnProgressListener(new OnProgressListener() {
                    @Override
                    public void onProgress(Progress progress) {
                        // totalBytes can be 0 or less when the length is unknown, so the
                        // percentage falls back to 0; the multiplication comes before the division
                        // so integer math keeps precision, e.g. 5,242,880 of 10,485,760 bytes
                        // gives 524,288,000 / 10,485,760 = 50.
                        long progressPercent = progress.totalBytes > 0 ? progress.currentBytes * 100 / progress.totalBytes : 0;
                        progress_Bar = (int) progressPercent;
                        progress_size = Utils.getProgressDisplayLine(progress.currentBytes, progress.totalBytes);
                        Custom_Download.this.onProgress(progress_Bar,progress_size,filename);
                    }
                })
                .start(new OnDownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        // Reports the full path built before the download started, then clears the
                        // id so later Pause or Cancel calls pass 0.
                        Custom_Download.this.onDownloadComplete(fileparth);
                        download_link = 0;
                    }

                    @Override
                    public void onError(com.downloader.Error error) {
                        download_link = 0;
                        Custom_Download.this.onError();
                    }
                });
    }

    /**
     * Turns byte counts into megabyte text with two decimals; Locale.ENGLISH keeps the decimal
     * point whatever the device locale, e.g. 1,572,864 bytes becomes "1.50 MB".
     */
    public static final class Utils {
        public static String getProgressDisplayLine(long currentBytes, long totalBytes) {
            return getBytesToMBString(currentBytes) + "/" + getBytesToMBString(totalBytes);
        }

        private static String getBytesToMBString(long bytes) {
            return String.format(Locale.ENGLISH, "%.2f MB", (bytes / (1024.00 * 1024.00)));
        }

    }
    /**
     * From Android M on, the storage permissions are checked at runtime; if either is missing,
     * both are requested with request code 1, and false is returned at once without waiting for
     * the user's answer. Below M, permissions are granted at install time, so it returns true.
     */
    public boolean isPermissionGranted()
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            if (container.$context().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED &&
                    container.$context().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED)
            {
                return true;
            } else {
                ActivityCompat.requestPermissions(container.$context(),
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        else
        {
            return true;
        }
    }

}
