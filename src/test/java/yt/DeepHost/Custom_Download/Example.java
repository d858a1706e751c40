/*
 * Manual demo run as a test: it downloads one URL through the component, prints every event and
 * reacts the way an app's blocks would. System properties choose the URL, name and folder, whether
 * to open the downloads list, and the progress percentages at which to pause or cancel once. After
 * a pause it resumes at once. After completion it opens the file and prints the started intent or
 * the toast.
 */
package yt.DeepHost.Custom_Download;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.Form;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// The start: an App Inventor screen whose blocks use the extension, with settings from -D (see README).
@RunWith(RobolectricTestRunner.class)
public class Example
{
    public static class Screen extends Form
    {
        Custom_Download download;
        boolean acted;
        boolean ended;

        @Override
        public void dispatchEvent(Component component, String eventName, Object... args)
        {
            System.out.println(eventName + Arrays.toString(args));
            // acted makes the pause or cancel happen at most once, and is cleared again while no
            // threshold has been reached.
            if (eventName.equals("onProgress") && !acted)
            {
                acted = true;
                // Pause wins over cancel; the default 101 keeps either one off for percentages up
                // to 100.
                if ((int) args[0] >= Integer.getInteger("pause", 101)) download.Pause();
                else if ((int) args[0] >= Integer.getInteger("cancel", 101)) download.Cancel();
                else acted = false;
            }
            else if (eventName.equals("onPause"))
            {
                download.Resume();
            }
            else if (eventName.equals("onDownloadComplete"))
            {
                System.out.println("saved " + new File((String) args[0]).length() + " bytes");
                download.Open_Direct_File();
                opened(this);
            }
            // Any of these three events ends the polling loop in run.
            ended |= eventName.matches("onDownloadComplete|onCancel|onError");
        }
    }

    static void opened(Form screen)
    {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // A null intent means nothing was started, so the latest toast is printed instead.
        System.out.println(intent == null ? "toast: " + ShadowToast.getTextOfLatestToast()
                : "started: " + intent.getAction() + " " + intent.getData() + " " + intent.getType() + " flags 0x" + Integer.toHexString(intent.getFlags()));
    }

    @Test
    public void run() throws Exception
    {
        Screen screen = Robolectric.setupActivity(Screen.class);
        shadowOf(screen.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        Custom_Download download = screen.download = new Custom_Download(screen);
        download.URL(System.getProperty("url"));
        if (System.getProperty("name") != null) download.Custom_Filename(System.getProperty("name"));
        if (System.getProperty("folder") != null) download.Custom_Download_Folder(System.getProperty("folder"));
        download.Start();
        if (Boolean.getBoolean("openFiles"))
        {
            download.Open_Files();
            opened(screen);
        }
        // No timeout: it idles the main looper every 10 ms, running posted callbacks, until a
        // final event arrives.
        while (!screen.ended)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
