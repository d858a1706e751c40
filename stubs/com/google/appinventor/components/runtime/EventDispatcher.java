// Stand-in for the App Inventor host, which no registry serves.
package com.google.appinventor.components.runtime;

public final class EventDispatcher
{
    public static void dispatchEvent(Component component, String eventName, Object... args)
    {
        ((AndroidNonvisibleComponent) component).form.dispatchEvent(component, eventName, args);
    }
}
