package com.ixtedex.geodac.conductores.funciones;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixtedex.geodac.conductores.BuildConfig;
import com.ixtedex.geodac.conductores.audiodata.AudioDataHandler;
import com.ixtedex.geodac.conductores.audiodata.AudioPlugDetection;
import com.ixtedex.geodac.conductores.tasks.EnviarUbicacion;
import com.ixtedex.geodac.conductores.userinterface.PrincipalActivity;

/**
 * Started by PrincipalActivity and bound from its onStart. Listens to the GPS provider on the main
 * looper; each fix is kept in mLocation, fed to FiltroVelocidad and sent as a local broadcast to
 * PrincipalActivity.LocationReceiver and MapaActivity. It also drives the GPS icon
 * (PrincipalActivity.estadoGps: 1 fix received, 2 GPS off or not permitted, 3 GPS on waiting for a
 * fix) and builds the position report in sendLocation.
 */
public class LocationUpdatesService extends Service {

    private static final String TAG = "LocationUpdatesService";
    private static final String ACTION_BROADCAST = "com.ixtedex.geodac.conductores.locationupdateservice.broadcast";
    private static final String EXTRA_LOCATION = "com.ixtedex.geodac.conductores.locationupdateservice.location";
    private static final long INTERVALO_MS = 1000;
    private static final int GPS_ESPERANDO_FIX = 3;

    private final IBinder mBinder = new LocalBinder();
    public Location mLocation;
    private LocationManager mLocationManager;
    private FiltroVelocidad filtroVelocidad;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onNewLocation(location);
        }

        @Override
        public void onProviderEnabled(String provider) {
            setEstadoGps(GPS_ESPERANDO_FIX);
        }

        @Override
        public void onProviderDisabled(String provider) {
            setEstadoGps(PrincipalActivity.GPS_DESACTIVADO);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    public class LocalBinder extends Binder {
        public LocationUpdatesService getService() {
            return LocationUpdatesService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Location counts as permitted when fine location is granted and, from Android 10, background
     * location too ("todo el tiempo").
     */
    public static boolean checkLocationPermissions(Context ctx) {
        boolean fina = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            return fina && ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        return fina;
    }

    /**
     * Location counts as enabled when either GPS or the network provider is on. A provider that
     * throws counts as off.
     */
    public static boolean checkLocationEnabled(Context ctx) {
        LocationManager lm = (LocationManager) ctx.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }
        return gps_enabled || network_enabled;
    }

    public void requestLocationUpdates() {
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, INTERVALO_MS, 0, mLocationListener, Looper.getMainLooper());
        } catch (SecurityException e) {
            Log.e(TAG, "Sin permiso de ubicación: " + e);
            setEstadoGps(PrincipalActivity.GPS_DESACTIVADO);
            return;
        }
        if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            setEstadoGps(PrincipalActivity.GPS_DESACTIVADO);
        else
            setEstadoGps(mLocation != null ? PrincipalActivity.GPS_ACTIVADO : GPS_ESPERANDO_FIX);
    }

    /**
     * Stops the GPS updates and the started service; it ends once no one is bound.
     */
    public void removeLocationUpdates() {
        if (mLocationManager != null)
            mLocationManager.removeUpdates(mLocationListener);
        filtroVelocidad = null;
        stopSelf();
    }

    /**
     * Position report (Actualizar_Posicion_Tarifa) with the last fix. Speed is the odometer's while
     * the control module measures it, else the fix's, in km/h. Nothing is sent before the first
     * fix.
     */
    public void sendLocation() {
        if (mLocation == null) return;
        SharedPreferences prefs = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        boolean usaOdometro = PrincipalActivity.verProtMC >= PrincipalActivity.CONTROL_SENSORES_ASIENTO && AudioPlugDetection.audioPlugConnected;
        int velocidad = usaOdometro ? PrincipalActivity.velocidadOdometro : (int) ((mLocation.getSpeed() * 3600) / 1000);
        Integer sensores = PrincipalActivity.sensoresAsiento.getValue();
        boolean conPasajero = sensores != null && sensores == AudioDataHandler.SENS_OCUPADO;
        // The fare is applied by the app only in TARIFA_APP mode.
        boolean noAplicarTarifa = PrincipalActivity.cfg != null && PrincipalActivity.cfg.getMODO_TARIFA() != PrincipalActivity.TARIFA_APP;
        String infoDispositivo = Build.MANUFACTURER + " " + Build.MODEL + " - Android " + Build.VERSION.RELEASE + " - v" + BuildConfig.VERSION_NAME;

        new EnviarUbicacion(prefs.getString("pIdMovil", "0"),
                String.valueOf(mLocation.getLatitude()),
                String.valueOf(mLocation.getLongitude()),
                String.valueOf(velocidad),
                infoDispositivo,
                String.valueOf(usaOdometro),
                String.valueOf(conPasajero),
                String.valueOf(AudioDataHandler.odometro_pulsos),
                String.valueOf(noAplicarTarifa),
                String.valueOf(PrincipalActivity.idEstadoActual),
                this).execute();
        PrincipalActivity.tsUltimoEnvioUbicacion = System.currentTimeMillis();
    }

    private void onNewLocation(Location location) {
        mLocation = location;
        setEstadoGps(PrincipalActivity.GPS_ACTIVADO);
        // The first fix is the filter's starting point; later fixes are measured against the
        // previous one.
        if (filtroVelocidad == null)
            filtroVelocidad = new FiltroVelocidad(this, location, location.getTime());
        else
            filtroVelocidad.procesar(location, location.getTime());

        Intent intent = new Intent(ACTION_BROADCAST);
        intent.putExtra(EXTRA_LOCATION, location);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * gpsEstado keeps GPS_ACTIVADO or GPS_DESACTIVADO; the icon also shows the wait for a fix.
     */
    private void setEstadoGps(int valor) {
        PrincipalActivity.gpsEstado = (valor == PrincipalActivity.GPS_DESACTIVADO) ? PrincipalActivity.GPS_DESACTIVADO : PrincipalActivity.GPS_ACTIVADO;
        PrincipalActivity.estadoGps.setValue(valor);
    }
}
