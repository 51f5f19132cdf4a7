package com.ixtedex.geodac.conductores.funciones;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.ixtedex.geodac.conductores.userinterface.PrincipalActivity;

/**
 * Alarm for the periodic position report. Each time it fires, AlarmReceiver asks the running
 * LocationUpdatesService to send the position and arms the next alarm: 10 s, or 5 s in emergency.
 * The context and the armed flag are static so ReprogramarAlarma can re-arm it from anywhere; it
 * does nothing once the alarm was cancelled.
 */
public class ServerBroadcastService {

    private static final int REQUEST_CODE = 73614;
    private static final long FREC_NORMAL = 10 * 1000L;
    private static final long FREC_EMERGENCIA = 5 * 1000L;

    private static Context contexto;
    private static boolean activa;

    public void SetContext(Context ctx) {
        contexto = ctx;
    }

    public void ProgramarAlarma(int ms) {
        programar(ms);
    }

    public void CancelarAlarma() {
        if (contexto == null) return;
        activa = false;
        ((AlarmManager) contexto.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent());
    }

    public static void ReprogramarAlarma(long ms) {
        if (contexto == null || !activa) return;
        programar(ms);
    }

    private static void programar(long ms) {
        activa = true;
        // Same request code and target each time, so the new alarm replaces the pending one.
        ((AlarmManager) contexto.getSystemService(Context.ALARM_SERVICE)).setExact(
                AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + ms, pendingIntent());
    }

    private static PendingIntent pendingIntent() {
        Intent intent = new Intent(contexto, AlarmReceiver.class);
        return PendingIntent.getBroadcast(contexto, REQUEST_CODE, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!activa) return;
            if (PrincipalActivity.mService != null)
                PrincipalActivity.mService.sendLocation();
            programar(PrincipalActivity.enEmergencia ? FREC_EMERGENCIA : FREC_NORMAL);
        }
    }
}
