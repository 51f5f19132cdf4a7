package com.ixtedex.geodac.conductores.funciones;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity checks. hayInternet guards the interactive calls to the central; hayConexion decides
 * between the online call and the offline queue. Both answer from the device's active network; a
 * null context counts as not connected.
 */
public class Funciones {

    public static boolean hayInternet(Context ctx) {
        if (ctx == null) return false;
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo red = (cm != null) ? cm.getActiveNetworkInfo() : null;
        return red != null && red.isConnected();
    }

    public static boolean hayConexion(Context ctx) {
        return hayInternet(ctx);
    }
}
