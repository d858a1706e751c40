// Stand-in for the App Inventor host, which no registry serves.
package com.google.appinventor.components.runtime;

public abstract class AndroidNonvisibleComponent
{
    final Form form;

    protected AndroidNonvisibleComponent(Form form)
    {
        this.form = form;
    }
}
