// Stand-in for the App Inventor host, which no registry serves.
package com.google.appinventor.components.common;

public enum ComponentCategory
{
    EXTENSION
}
