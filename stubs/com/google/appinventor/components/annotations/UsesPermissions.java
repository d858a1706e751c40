// Stand-in for the App Inventor host, which no registry serves.
package com.google.appinventor.components.annotations;

public @interface UsesPermissions
{
    String permissionNames();
}
