package com.ixtedex.geodac.conductores;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.ixtedex.geodac.conductores.audiodata.AudioInput;
import com.ixtedex.geodac.conductores.funciones.LocationUpdatesService;
import com.ixtedex.geodac.conductores.userinterface.LoginActivity;
import com.ixtedex.geodac.conductores.userinterface.PrincipalActivity;

import java.security.Permission;
import java.util.function.BooleanSupplier;

import me.pushy.sdk.Pushy;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import stubs.dispatch.DispatchCentral;

/**
 * The host's part for the tests: the dispatch stand-in, Pushy's endpoint pointed at it, the
 * permissions and location a device would give, waits for the app's background tasks, and the
 * way a driver reaches the main screen (through LoginActivity, as the app does).
 */
public final class Anfitrion {

    private Anfitrion() { }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the dispatch stand-in and gives the device what a user grants at onboarding. */
    public static void abrirCentral() throws Exception {
        DispatchCentral.start();
        DispatchCentral.confiarEnCertificado();
        Pushy.setEnterpriseConfig(DispatchCentral.URL_PUSHY, null, app());
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.INTERNET, Manifest.permission.WAKE_LOCK,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.RECEIVE_BOOT_COMPLETED);
        LocationManager lm = (LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The device's sounds (notification, offer ringtone): Robolectric's media player knows none.
        ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // What the system does on bindService: create the service and hand its binder over.
        servicioUbicacion = Robolectric.buildService(LocationUpdatesService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), LocationUpdatesService.class), servicioUbicacion.onBind(new Intent()));
    }

    public static LocationUpdatesService servicioUbicacion;

    /** The latest dialog the app shows (platform or appcompat), past any progress dialog. */
    public static Dialog dialogo() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || d instanceof ProgressDialog || !d.isShowing() ? null : d;
    }

    /** Waits for a dialog and gives its message. */
    public static String mensajeDelDialogo() {
        esperar(() -> dialogo() != null);
        return ((TextView) dialogo().findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses a button of the shown dialog: android.R.id.button1 (positive), button2, button3. */
    public static void pulsar(int boton) {
        dialogo().findViewById(boton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void cerrarCentral() {
        // The login's audio input outlives its screen; its decode loop ends when recording stops.
        AudioInput.Companion.setRecording(false);
        // The test's main screens go, as they would with the process: none of them answers the next
        // test's fixes and broadcasts (the process's end is no unexpected exit to report).
        for (ActivityController<PrincipalActivity> c : abiertas) {
            try {
                ReflectionHelpers.setField(c.get(), "salidaCorrecta", true);
                c.pause().stop().destroy();
            } catch (Throwable yaCerrada) {
                // the test closed it itself
            }
        }
        abiertas.clear();
        shadowOf(Looper.getMainLooper()).idle();
        DispatchCentral.stop();
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    public static void esperar(BooleanSupplier condicion) {
        long limite = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean()) return;
            if (System.currentTimeMillis() > limite) fail("condition not reached in time");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Waits for what a driver waits for before pressing: the non-cancelable "cambiando estado"
     * progress dialog of a state change (CambiarEstado, FinViaje) has closed, its answer taken.
     */
    public static void esperarCambioDeEstado() {
        String cambiando = app().getString(R.string._dlg_cambiando_estado);
        esperar(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog
                && d.isShowing() && cambiando.equals(String.valueOf(shadowOf((ProgressDialog) d).getMessage()))));
    }

    /** Fills the login form and presses OK. */
    public static LoginActivity login(String movil, String chofer, String clave) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editText_lg_movil)).setText(movil);
        ((EditText) login.findViewById(R.id.editText_lg_chofer)).setText(chofer);
        ((EditText) login.findViewById(R.id.editText_lg_clave)).setText(clave);
        login.findViewById(R.id.button_lg_ok).performClick();
        return login;
    }

    /** The activity the given one started last, waiting for it. */
    public static Intent siguiente(android.app.Activity desde) {
        Intent[] intent = new Intent[1];
        esperar(() -> (intent[0] = shadowOf(desde).getNextStartedActivity()) != null);
        return intent[0];
    }

    /**
     * Logs a driver in through LoginActivity and starts the main screen with the intent it sent,
     * then waits for the end of the start-of-service state change.
     */
    public static ActivityController<PrincipalActivity> entrar(String movil, String chofer, String clave) {
        LoginActivity login = login(movil, chofer, clave);
        Intent intent = siguiente(login);
        assertNotNull(intent);
        ActivityController<PrincipalActivity> c = Robolectric.buildActivity(PrincipalActivity.class, intent);
        abiertas.add(c);
        c.setup();
        esperarCambioDeEstado();
        return c;
    }

    private static final java.util.List<ActivityController<PrincipalActivity>> abiertas = new java.util.ArrayList<>();

    /**
     * PrincipalActivity ends its process with System.exit(0) when leaving service. A test JVM must
     * not end: the exit is turned into a SecurityException that the test can see.
     */
    @SuppressWarnings("removal")
    public static void impedirSalidaDelProceso() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) { }

            @Override
            public void checkPermission(Permission perm, Object context) { }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
    }
}
