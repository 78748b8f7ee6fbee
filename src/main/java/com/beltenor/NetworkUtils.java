/*
 * Answers whether the device has a connected active network without needing a Context. It fetches
 * the current Application through reflection and asks its ConnectivityManager.
 */
package com.beltenor;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for callers that hold no context: it asks the running application's
 * ConnectivityManager.
 */
public final class NetworkUtils
{
    private NetworkUtils()
    {
    }

    public static boolean isOnline()
    {
        try
        {
            Application app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // With no active network, info is null, which counts as offline.
            return info != null && info.isConnected();
        }
        catch (ReflectiveOperationException e)
        {
            // If the reflective lookup fails, callers see the same answer as offline.
            return false;
        }
    }
}
