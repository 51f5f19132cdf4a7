/*
 * Exercises the main driver screen, PrincipalActivity, under Robolectric against DispatchCentral,
 * whose recorded calls, events and per-vehicle data the tests both set and read. setUp opens the
 * central and resets the static state that the activity and LocalBroadcastManager carry from test
 * to test, and tearDown closes the central. Helpers log in, feed GPS fixes, long-press buttons,
 * and hand conditions to esperar. Each test chains them into one scenario: state changes, trips
 * and their fares, waiting time, end of trip, the offline queue and leaving service. Time moves
 * only when a helper idles the main looper, so timers and fare recalculation advance through
 * pasar, fix and esperar.
 */
package com.ixtedex.geodac.conductores.userinterface;

import static com.ixtedex.geodac.conductores.Anfitrion.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixtedex.geodac.conductores.R;
import com.ixtedex.geodac.conductores.audiodata.AudioDataHandler;
import com.ixtedex.geodac.conductores.audiodata.AudioPlugDetection;
import com.ixtedex.geodac.conductores.dialog.DialogFinalizar;
import com.ixtedex.geodac.conductores.funciones.LocationUpdatesService;
import com.ixtedex.geodac.conductores.funciones.ServerBroadcastService;
import com.ixtedex.geodac.conductores.tasks.RespuestaOfrecimiento;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import stubs.dispatch.DispatchCentral;

/** The main screen as a driver logged in through the app works it, against the dispatch stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PantallaPrincipalTest {

    /**
     * Starting latitude of the simulated vehicle. Only fix changes it, and setUp does not reset
     * it, so each test goes on from where the previous one left it.
     */
    private static double lat = -34.6037;

    @Before
    public void setUp() throws Exception {
        abrirCentral();
        // A new process: the statics the app (and LocalBroadcastManager) keeps start over.
        DialogFinalizar.cantViajesSinConexion = 0;
        PrincipalActivity.tieneSegundoViaje = false;
        // The last location send counts from the test's own start, not from a time left by an
        // earlier test.
        PrincipalActivity.tsUltimoEnvioUbicacion = System.currentTimeMillis();
        PrincipalActivity.mService = null;
        // With mInstance null, LocalBroadcastManager.getInstance builds a fresh manager. Receivers
        // registered by an earlier test's activity then no longer get this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @After
    public void tearDown() {
        cerrarCentral();
    }

    private static SharedPreferences prefs() {
        // The app's private preferences file. Tests read keys such as logueo, FinViaje,
        // CambiosEstado and espera_acumulada from it.
        return app().getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
    }

    private static String texto(PrincipalActivity a, int id) {
        // The cast assumes the view with that id is a TextView; any other view type throws
        // ClassCastException.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void largo(PrincipalActivity a, int id) {
        esperarCambioDeEstado();
        // The screen's buttons act on a long click. A plain click on the negative button only
        // shows a toast asking for one.
        a.findViewById(id).performLongClick();
        // Runs everything the long click posted to the main looper before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pasar(int segundos) {
        // Advances Robolectric's main-looper clock by that many seconds and runs each task that
        // falls due. SystemClock follows the same clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(segundos));
    }

    /** A GPS fix the given metres north of the last one, a second after it (the updates asked for). */
    private static void fix(double metros, float velocidad) {
        // 111195 m is one degree of latitude on a mean-radius Earth, so 140 m moves the vehicle
        // about 0.00126 degrees north.
        lat += metros / 111195.0;
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(-58.3816);
        l.setSpeed(velocidad);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        // Elapsed realtime comes from the looper-driven SystemClock, so successive fixes sit one
        // simulated second apart.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivers the fix to every listener registered on the shadow LocationManager, including
        // the app's location service.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        // The one-second gap lets the app process the fix before the next one arrives.
        pasar(1);
    }

    /** Robolectric draws no frames for this window, so the chronometer's tick is given here once the time passed. */
    private static void esperaDe(PrincipalActivity a, int segundos) {
        pasar(segundos);
        // Calls the listener the activity set on the chronometer; without one this throws
        // NullPointerException.
        a.crono.getOnChronometerTickListener().onChronometerTick(a.crono);
    }

    /** The fare shown once the app recalculates it (at most every 2 s) on a new fix. */
    private static void tarifaMostrada(PrincipalActivity a, String esperada) {
        esperar(() -> {
            // Each try feeds a zero-distance fix, which adds no distance but advances a second and
            // gives the app a new chance to recalculate.
            fix(0, 0);
            return texto(a, R.id.ap_tarifa).equals(esperada);
        });
    }

    private static List<String> estadosInformados() {
        List<String> r = new ArrayList<>();
        // The recorded state-change calls in order. For example, a LIBRE → NO DISPONIBLE → LIBRE
        // sequence gives ["1", "4", "1"].
        for (var c : DispatchCentral.llamadas("Cambiar_estado_movil_tarifa")) r.add(c.get("_idEstado"));
        return r;
    }

    private static boolean evento(int tipo) {
        // True if the central recorded any event with that tipo code, whenever it arrived.
        return DispatchCentral.eventos.stream().anyMatch(e -> e.get("tipo").getAsInt() == tipo);
    }

    public static void sinConexion() {
        // A disconnected Wi-Fi network as the active one makes the app's connectivity checks see
        // no connection.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.DISCONNECTED));
    }

    /** Logs in and waits for the state reported at the start of service. */
    private static PrincipalActivity entrarLibre(String movil) {
        // Vehicle, credentials "25"/"1234"; entrar returns the controller, and only its activity
        // is kept here.
        PrincipalActivity a = entrar(movil, "25", "1234").get();
        // State "1" is reported once the service starts; the screen then shows LIBRE.
        esperar(() -> estadosInformados().contains("1"));
        esperar(() -> texto(a, R.id.ap_button_Libre).equals("LIBRE"));
        return a;
    }

    public static void ocupar(PrincipalActivity a) {
        largo(a, R.id.ap_buttonOcupar);
        // From LIBRE, the long press on the occupy button moves the screen to OCUPADO.
        esperar(() -> texto(a, R.id.ap_button_Libre).equals("OCUPADO"));
    }

    /** Long press in OCUPADO: the end-of-trip dialog. */
    public static DialogFinalizar dialogoFin(PrincipalActivity a) {
        largo(a, R.id.ap_buttonOcupar);
        // The same long press in OCUPADO only opens the end-of-trip dialog. The test waits until
        // its dialog exists and is showing.
        esperar(() -> a.dialogofv.getDialog() != null && a.dialogofv.getDialog().isShowing());
        return a.dialogofv;
    }

    public static void finalizar(DialogFinalizar fv) {
        // Pressing finalizar inside the dialog's own view; the idle lets its checks and any state
        // change run.
        fv.getDialog().findViewById(R.id.button_finalizar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ------------------------------------------------------------------ one test a job

    @Test
    public void elInicioDeServicioArrancaServiciosIconosMenuYEstado() {
        PrincipalActivity a = entrarLibre("12");
        // The first reported change starts from previous state "0".
        assertEquals("0", DispatchCentral.llamadas("Cambiar_estado_movil_tarifa").get(0).get("_idEstadoAnt"));

        List<String> servicios = new ArrayList<>();
        // getNextStartedService removes each intent as it returns it, so the loop collects every
        // service started so far.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) servicios.add(i.getComponent().getClassName());
        assertTrue(servicios.contains(LocationUpdatesService.class.getName()));
        // Reference equality: the activity's static service field is the very object the host set
        // up.
        assertTrue(PrincipalActivity.mService == servicioUbicacion);
        boolean alarma = false;
        // Scans every scheduled alarm for one whose saved PendingIntent targets the server
        // broadcast's AlarmReceiver.
        for (ShadowAlarmManager.ScheduledAlarm al : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            alarma |= ServerBroadcastService.AlarmReceiver.class.getName().equals(
                    shadowOf(al.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(alarma);

        fix(0, 0);
        // A fix turns the GPS icon green with an SRC_ATOP filter. PorterDuffColorFilter equality
        // compares color and mode.
        assertEquals(new PorterDuffColorFilter(a.getColor(R.color.maker_verde), PorterDuff.Mode.SRC_ATOP),
                ((ImageView) a.findViewById(R.id.drawer_gps)).getColorFilter());
        // Setting the data-state value to 3 on the main thread makes the observer tint the data
        // icon red at once.
        PrincipalActivity.estadoDatos.setValue(3);
        assertEquals(new PorterDuffColorFilter(a.getColor(R.color.maker_rojo), PorterDuff.Mode.SRC_ATOP),
                ((ImageView) a.findViewById(R.id.drawer_dato)).getColorFilter());
        // The PopupMenu only provides an empty Menu for the activity to fill with its options.
        PopupMenu menu = new PopupMenu(a, a.findViewById(R.id.ap_buttonSalir));
        a.onCreateOptionsMenu(menu.getMenu());
        assertNotNull(menu.getMenu().findItem(R.id.InfViajes));
    }

    @Test
    public void reiniciarEnOcupadoRecuperaRecorridoYFuncionesDelViaje() {
        PrincipalActivity a = entrarLibre("12");
        fix(0, 0);
        // The trip starts under the night fare the central answers with.
        DispatchCentral.movil("12").addProperty("tarifa", "nocturna");
        ocupar(a);
        // Four fixes of 140 m at 10 m/s, about 560 m in all.
        for (int i = 0; i < 4; i++) fix(140, 10);
        // Each fix saves the distance it finds, so a stop keeps the whole of it.
        fix(0, 0);
        // The distance before the restart, to compare once the activity is rebuilt.
        double recorrido = PrincipalActivity.tarifa.totaldist;

        // The process dies and the driver logs in again, now with the day fare at login.
        DispatchCentral.movil("12").addProperty("tarifa", "comun");
        PrincipalActivity b = entrar("12", "25", "1234").get();
        assertEquals("OCUPADO", texto(b, R.id.ap_button_Libre));
        // The rebuilt screen takes the stored distance back, within 0.01.
        assertEquals(recorrido, PrincipalActivity.tarifa.totaldist, 0.01);
        // The fare function is the night one from the trip's start, not the day fare the central
        // gave at this login.
        assertEquals("f(d) = 1500 + floor(d/100)*150", PrincipalActivity.tarifa.getFuncionDistancia());
    }

    @Test
    public void reiniciarEnOcupadoConOdometroConservaLosPulsosDelInicioDelViaje() {
        // What a trip on the odometer fare left stored: begun at 1000 pulses, now at 7000.
        DispatchCentral.movil("12").addProperty("verProtMC", 1);
        // The central reports vehicle 12 as state 3, so the login resumes straight into OCUPADO.
        DispatchCentral.movil("12").addProperty("estado", 3);
        prefs().edit().putInt("modo_recorrido", 1).putLong("odometro_ocupado", 1000)
                .putLong("pulsos_odometro", 7000).apply();
        assertEquals("OCUPADO", texto(entrar("12", "25", "1234").get(), R.id.ap_button_Libre));
        // Both pulse counts come back from preferences instead of starting over.
        assertEquals(7000, AudioDataHandler.odometro_pulsos);
        assertEquals(1000, PrincipalActivity.odometro_ocupado);
    }

    @Test
    public void unCambioDeConfiguracionEnOcupadoNoTerminaElServicioNiElViaje() {
        // Keeps the controller so the activity can be recreated like a configuration change.
        ActivityController<PrincipalActivity> c = entrar("12", "25", "1234");
        esperar(() -> estadosInformados().contains("1"));
        fix(0, 0);
        ocupar(c.get());
        for (int i = 0; i < 2; i++) fix(140, 10);
        double recorrido = PrincipalActivity.tarifa.totaldist;
        // recreate destroys the activity and builds a new one from saved state in the same
        // process.
        c.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("OCUPADO", texto(c.get(), R.id.ap_button_Libre));
        assertEquals(recorrido, PrincipalActivity.tarifa.totaldist, 0.01);
        // Still logged in, and the exit call never reached the central.
        assertEquals("S", prefs().getString("logueo", ""));
        assertTrue(DispatchCentral.llamadas("Salir_de_servicio").isEmpty());
    }

    @Test
    public void pulsacionLargaAlternaLibreYNoDisponibleYEnOcupadoElSegundoViaje() {
        PrincipalActivity a = entrarLibre("12");
        a.findViewById(R.id.ap_buttonNegativo).performClick();
        // A short press only reminds the driver to use a long one.
        assertEquals(a.getString(R.string._click_largo), ShadowToast.getTextOfLatestToast());

        largo(a, R.id.ap_buttonNegativo);
        esperar(() -> texto(a, R.id.ap_button_Libre).equals("NO DISPONIBLE"));
        // The central's record of the vehicle now holds state 4.
        assertEquals(4, DispatchCentral.movil("12").get("estado").getAsInt());
        largo(a, R.id.ap_buttonNegativo);
        esperar(() -> texto(a, R.id.ap_button_Libre).equals("LIBRE"));
        assertEquals(List.of("1", "4", "1"), estadosInformados());

        fix(0, 0);
        ocupar(a);
        // In OCUPADO the banner first offers a second trip; a long press on the negative button
        // turns it to not available.
        assertEquals(a.getString(R.string._ap_disponible_2_viaje), texto(a, R.id.ap_no_disp_2_viaje));
        largo(a, R.id.ap_buttonNegativo);
        assertEquals(a.getString(R.string._ap_no_disponible_2_viaje), texto(a, R.id.ap_no_disp_2_viaje));
        // The not-available change for a second trip is reported as event 13.
        esperar(() -> evento(13));
    }

    @Test
    public void conNoDisponibleAlOcuparDeLaCentralOcuparDejaSinSegundoViaje() {
        JsonObject cfg = new JsonObject();
        // Central configuration that makes occupying the vehicle mark it not available for a
        // second trip.
        cfg.addProperty("noDisponibleAlOcupar", true);
        DispatchCentral.movil("12").add("configuracion", cfg);
        PrincipalActivity a = entrarLibre("12");
        fix(0, 0);
        ocupar(a);
        assertEquals(a.getString(R.string._ap_no_disponible_2_viaje), texto(a, R.id.ap_no_disp_2_viaje));
        esperar(() -> evento(13));
    }

    @Test
    public void ocuparConGpsMuestraLaTarifaQueCreceConElRecorrido() {
        PrincipalActivity a = entrarLibre("12");
        fix(0, 0);
        ocupar(a);
        // The second state change reports "3", the OCUPADO state.
        assertEquals("3", DispatchCentral.llamadas("Cambiar_estado_movil_tarifa").get(1).get("_idEstado"));
        // The shown text is the fare with two more digits: 1200 appears as $120000, 2160 as
        // $216000.
        assertEquals("$120000", texto(a, R.id.ap_tarifa));
        // f(d) = 1200 + floor(d/100)*120: some 840 m give 1200 + 8 * 120.
        for (int i = 0; i < 6; i++) fix(140, 30);
        tarifaMostrada(a, "$216000");
    }

    @Test
    public void finalizarMuestraElImporteLoEnviaYQuedaLibre() {
        PrincipalActivity a = entrarLibre("12");
        fix(0, 0);
        ocupar(a);
        for (int i = 0; i < 6; i++) fix(140, 30);
        tarifaMostrada(a, "$216000");

        DialogFinalizar fv = dialogoFin(a);
        // The amount field is prefilled with the fare the screen computed.
        assertEquals("2160.0", fv.getEditText_importe().getText().toString());
        finalizar(fv);
        esperar(() -> !DispatchCentral.llamadas("Cambiar_estado_movil_fin_viaje").isEmpty());
        assertEquals("2160.0", DispatchCentral.llamadas("Cambiar_estado_movil_fin_viaje").get(0).get("_importe"));
        // The end of trip is then reported as event 1020.
        esperar(() -> evento(1020));
        assertEquals("LIBRE", texto(a, R.id.ap_button_Libre));
        // The ticket number counts up from 0 and the trip's copy is kept in FinViaje.
        assertEquals(1, prefs().getInt("nroTicket", 0));
        assertEquals("2160.0", prefs().getString("costoViaje", ""));
        assertEquals(1, JsonParser.parseString(prefs().getString("FinViaje", "")).getAsJsonArray().size());

        // The button answers again: the next trip can start.
        ocupar(a);
    }

    @Test
    public void conElModuloDesenchufadoNiElBotonNiDoneCierranYElBotonVuelveAAndar() {
        PrincipalActivity a = entrarLibre("12");
        fix(0, 0);
        ocupar(a);
        // With control mode 1 and the module unplugged, closing the trip needs the module.
        PrincipalActivity.mControl = 1;
        AudioPlugDetection.audioPlugConnected = false;
        DialogFinalizar fv = dialogoFin(a);
        // The keyboard's done action on the amount runs the same check as the button and shows the
        // same toast.
        fv.getEditText_importe().onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Debe conectar el Módulo de Control para realizar esta acción.", ShadowToast.getTextOfLatestToast());
        finalizar(fv);
        // The refused press leaves the button enabled and the trip open.
        assertTrue(fv.getDialog().findViewById(R.id.button_finalizar).isEnabled());
        assertEquals("OCUPADO", texto(a, R.id.ap_button_Libre));

        AudioPlugDetection.audioPlugConnected = true;
        finalizar(fv);
        // The check is made at the press, so unplugging right after does not stop the trip from
        // closing.
        AudioPlugDetection.audioPlugConnected = false;
        esperar(() -> texto(a, R.id.ap_button_Libre).equals("LIBRE"));
    }

    @Test
    public void conKmVacioEnOcupacionNoManualElViajeSeCierraConCeroKm() {
        PrincipalActivity a = entrarLibre("12");
        fix(0, 0);
        ocupar(a);
        DialogFinalizar fv = dialogoFin(a);
        // The mode in which the km field is the trip's distance.
        DialogFinalizar.mOcup = 1;
        // An empty km field must not fail the close; the stored trip records 0.0.
        fv.getEditText_km().setText("");
        finalizar(fv);
        esperar(() -> texto(a, R.id.ap_button_Libre).equals("LIBRE"));
        JsonObject copia = JsonParser.parseString(prefs().getString("FinViaje", "")).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals(0.0, copia.get("recorrido").getAsDouble(), 0.0);
    }

    @Test
    public void elNegativoDesdeConViajeVuelveALibre() {
        // State 2 at the central brings the login up in CON VIAJE.
        DispatchCentral.movil("12").addProperty("estado", 2);
        PrincipalActivity a = entrar("12", "25", "1234").get();
        assertEquals("CON VIAJE", texto(a, R.id.ap_button_Libre));

        // The authorised-negative banner asks first; declining keeps the trip.
        PrincipalActivity.alertaIn.setValue(3);
        assertEquals("NEGATIVO AUTORIZADO", texto(a, R.id.ap_no_disp_2_viaje));
        a.findViewById(R.id.ap_no_disp_2_viaje).performClick();
        // Declining with the negative button (button2) keeps the trip.
        assertEquals(a.getString(R.string._btn_negativo), mensajeDelDialogo());
        pulsar(android.R.id.button2);
        assertEquals("CON VIAJE", texto(a, R.id.ap_button_Libre));

        // A long press on the wait button in CON VIAJE asks the same question; accepting it frees
        // the vehicle.
        largo(a, R.id.btnEspera);
        assertEquals(a.getString(R.string._btn_negativo), mensajeDelDialogo());
        pulsar(android.R.id.button1);
        esperar(() -> texto(a, R.id.ap_button_Libre).equals("LIBRE"));
        // The last state change the central recorded goes from 2 to 1.
        JsonObject ultimo = DispatchCentral.cambiosEstado.get(DispatchCentral.cambiosEstado.size() - 1);
        assertEquals(1, ultimo.get("estado").getAsInt());
        assertEquals("2", ultimo.get("estadoAnt").getAsString());
    }

    @Test
    public void laEsperaEnOcupadoArrancaYSeDetieneConSusEventos() {
        PrincipalActivity a = entrarLibre("12");
        fix(0, 0);
        ocupar(a);
        // A second fix after occupying is needed before the assertion below finds the wait button
        // enabled.
        fix(0, 0);
        assertTrue(a.btnEspera.isEnabled());
        largo(a, R.id.btnEspera);
        assertEquals(View.VISIBLE, a.crono.getVisibility());
        esperaDe(a, 30);
        // At least 30 000 ms of waiting are stored after 30 s.
        assertTrue(prefs().getLong("espera_acumulada", 0) >= 30000);
        // A click on the visible chronometer ends the wait and hides it.
        a.crono.performClick();
        assertEquals(View.GONE, a.crono.getVisibility());
        // Both wait events, 115 and 116, reach the central.
        esperar(() -> evento(115) && evento(116));
    }

    @Test
    public void salirDeServicioLoInformaYTerminaElProceso() {
        PrincipalActivity a = entrarLibre("12");
        a.onBackPressed();
        // Back is refused with a dialog; button1 only dismisses it.
        assertEquals(a.getString(R.string._no_puede_volver), mensajeDelDialogo());
        pulsar(android.R.id.button1);

        a.onOptionsItemSelected(new RoboMenuItem(R.id.salir));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("¿Desea salir de servicio?", mensajeDelDialogo());
        // Cancelling the menu's exit question sends nothing.
        pulsar(android.R.id.button2);
        assertTrue(DispatchCentral.llamadas("Salir_de_servicio").isEmpty());

        a.findViewById(R.id.ap_buttonSalir).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // From here the test expects the exit to end in System.exit, caught as a SecurityException
        // carrying "System.exit(0)".
        impedirSalidaDelProceso();
        try {
            pulsar(android.R.id.button1);
            // The condition never holds, so the block can only leave through that exception.
            // Returning normally hits fail().
            esperar(() -> false);
            fail();
        } catch (SecurityException e) {
            assertEquals("System.exit(0)", e.getMessage());
        } finally {
            // Removing the security manager in finally keeps later tests able to exit normally.
            System.setSecurityManager(null);
        }
        assertEquals(1, DispatchCentral.llamadas("Salir_de_servicio").size());
        // After leaving, the central shows state 0 and the stored login flag is cleared.
        assertEquals(0, DispatchCentral.movil("12").get("estado").getAsInt());
        assertEquals("", prefs().getString("logueo", "x"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void sinPermisosNiServicioDeUbicacionLaPantallaAtiendeYElNoHabilitadoSale() {
        // The intent the login screen started for the main screen, taken before the permissions
        // are denied.
        Intent intent = siguiente(login("12", "26", "4321"));
        // The location permissions are taken back once the login checked them.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The main screen is built straight from that intent, without location permission.
        PrincipalActivity a = Robolectric.buildActivity(PrincipalActivity.class, intent).setup().get();
        a.findViewById(R.id.bar_in_viajes).performClick();
        // Even so, the bottom bar's trips button shows the no-internet dialog.
        assertEquals(a.getString(R.string._dlg_sinInternet), mensajeDelDialogo());
        pulsar(android.R.id.button1);

        a.findViewById(R.id.ap_buttonSalir).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        impedirSalidaDelProceso();
        try {
            pulsar(android.R.id.button1);
            // One simulated second is enough for the exit path to reach System.exit.
            pasar(1);
            fail();
        } catch (SecurityException e) {
            assertEquals("System.exit(0)", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
    }

    // ------------------------------------------------------------------ the rules the jobs rest on

    @Test
    public void laTarifaSumaDistanciaYEsperaYRedondeaLaSuma() {
        // The day fare's functions are changed in the central's data before login, so the trip
        // uses them.
        JsonObject comun = DispatchCentral.datos.getAsJsonObject("tarifas").getAsJsonObject("comun");
        comun.addProperty("funcionDistancia", "f(d) = 1000 + d");
        comun.addProperty("funcionEspera", "f(t) = 2*t");
        comun.addProperty("funcionRedondeo", "f(r) = ceil(r/100)*100");
        PrincipalActivity a = entrarLibre("12");
        fix(0, 0);
        ocupar(a);
        // f(0) = 1000 with no distance and no wait, shown as $100000.
        assertEquals("$100000", texto(a, R.id.ap_tarifa));
        // Three 100 m fixes at speed 0.
        for (int i = 0; i < 3; i++) fix(100, 0);
        largo(a, R.id.btnEspera);
        esperaDe(a, 65);
        // About 300 m and 65 s: 1000 + 300 + 130 rounded up to the next 100.
        tarifaMostrada(a, "$150000");
    }

    @Test
    public void sinConexionElCambioDeEstadoQuedaEnColaYSeVeEnPantalla() {
        PrincipalActivity a = entrarLibre("12");
        sinConexion();
        largo(a, R.id.ap_buttonNegativo);
        assertEquals("NO DISPONIBLE", texto(a, R.id.ap_button_Libre));
        // Offline, only the initial "1" reached the central, though the screen changed at once.
        assertEquals(List.of("1"), estadosInformados());
        // The change waits in the CambiosEstado queue with its new state (4) and previous state
        // (1).
        JsonObject cola = JsonParser.parseString(prefs().getString("CambiosEstado", "")).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals(4, cola.get("idEstado").getAsInt());
        assertEquals(1, cola.get("idEstadoAnt").getAsInt());
    }

    @Test
    public void sinConexionNoSeCierranMasDeCuatroViajes() {
        PrincipalActivity a = entrarLibre("12");
        fix(0, 0);
        sinConexion();
        for (int i = 0; i < 4; i++) {
            ocupar(a);
            // Each offline trip is stored locally and the vehicle goes back to LIBRE.
            finalizar(dialogoFin(a));
            assertEquals("LIBRE", texto(a, R.id.ap_button_Libre));
        }
        ocupar(a);
        // The fifth close is refused with a dialog, the end-of-trip dialog is not added and the
        // vehicle stays OCUPADO.
        largo(a, R.id.ap_buttonOcupar);
        assertEquals(a.getString(R.string._dlg_no_se_cambio_estado), mensajeDelDialogo());
        assertFalse(a.dialogofv.isAdded());
        assertEquals("OCUPADO", texto(a, R.id.ap_button_Libre));
        // Four trips stored in FinViaje, and none were sent to the central.
        assertEquals(4, JsonParser.parseString(prefs().getString("FinViaje", "")).getAsJsonArray().size());
        assertTrue(DispatchCentral.llamadas("Cambiar_estado_movil_fin_viaje").isEmpty());
    }

    @Test
    public void alTerminarElViajeElSegundoViajePasaAActual() {
        PrincipalActivity a = entrarLibre("12");
        fix(0, 0);
        ocupar(a);
        // An offer answer with its address arrives while OCUPADO; the test waits until that
        // address is stored as direccion2.
        new RespuestaOfrecimiento("true", "90001", "1012", "Av. Corrientes 1234", "Timbre 3B", "-34.604", "-58.3856", a).execute();
        esperar(() -> !prefs().getString("direccion2", "").isEmpty());

        finalizar(dialogoFin(a));
        // After the close, the stored trip becomes the current one: CON VIAJE with its address,
        // direccion2 cleared, and state "2" reported.
        esperar(() -> texto(a, R.id.ap_button_Libre).equals("CON VIAJE"));
        assertEquals("Av. Corrientes 1234", texto(a, R.id.ap_textviewDir));
        assertEquals("", prefs().getString("direccion2", "x"));
        esperar(() -> estadosInformados().contains("2"));
    }

    @Test
    public void laEsperaPorVelocidadSeAcumulaEnUnidadesEnterasYLaFacturaLaCentral() {
        // Vehicle 20: wait by speed (MODO_ESPERA 2), night fare with a unit of 60 s, fare from the central.
        PrincipalActivity a = entrarLibre("20");
        fix(0, 0);
        ocupar(a);
        // The second, zero-speed fix starts the wait on its own, so the chronometer is already
        // visible.
        fix(0, 0);
        assertEquals(View.VISIBLE, a.crono.getVisibility());
        largo(a, R.id.btnEspera);
        // A manual wait is refused in this mode with a toast.
        assertEquals(a.getString(R.string._ap_no_puede_descansar), ShadowToast.getTextOfLatestToast());
        esperaDe(a, 150);
        // 150 s count only in whole 60 s units: 2 × 60 000 = 120 000 ms.
        assertEquals(120000, prefs().getLong("espera_acumulada", 0));

        DialogFinalizar fv = dialogoFin(a);
        // The amount arrives only after the central's invoice answer, so the test waits for the
        // field to fill.
        esperar(() -> fv.getEditText_importe().getText().length() > 0);
        assertEquals("2", DispatchCentral.llamadas("FacturarViajeRecorrido").get(0).get("MinEspera"));
        // 1500 for the distance, 2 min of 150 each.
        assertEquals("1800,0", fv.getEditText_importe().getText().toString());
    }
}
