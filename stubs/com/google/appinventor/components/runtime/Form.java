// Stand-in for the App Inventor host, which no registry serves.
// The app's screen: its event blocks override dispatchEvent.
package com.google.appinventor.components.runtime;

import android.app.Activity;

public class Form extends Activity implements ComponentContainer
{
    public Form $form()
    {
        return this;
    }

    public Activity $context()
    {
        return this;
    }

    public void dispatchEvent(Component component, String eventName, Object... args)
    {
    }
}
