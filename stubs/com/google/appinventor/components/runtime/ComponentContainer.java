// Stand-in for the App Inventor host, which no registry serves.
package com.google.appinventor.components.runtime;

import android.app.Activity;

public interface ComponentContainer
{
    Form $form();

    Activity $context();
}
