/*
 * Drives a signed-in PrincipalActivity under Robolectric with simulated GPS fixes, and checks
 * three things: what reaches the screen, the position reports sent to DispatchCentral, and how
 * their replies change the fare, the driver's status and the offline queues. setUp opens the
 * central, signs in as mobile 12 with driver 25, and waits for PrincipalActivity.mService, because
 * fixes and the report alarm depend on the service. fix moves the shadow clock and the fix time
 * ahead together by ten seconds. reportar fires the alarm that alarma finds and returns the newest
 * Actualizar_Posicion_Tarifa call the central recorded.
 */
package com.ixtedex.geodac.conductores.funciones;

import static com.ixtedex.geodac.conductores.Anfitrion.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixtedex.geodac.conductores.R;
import com.ixtedex.geodac.conductores.dialog.DialogFinalizar;
import com.ixtedex.geodac.conductores.objetos.CambioEstado;
import com.ixtedex.geodac.conductores.objetos.ViajeSinConexion;
import com.ixtedex.geodac.conductores.userinterface.PantallaPrincipalTest;
import com.ixtedex.geodac.conductores.userinterface.PrincipalActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import stubs.dispatch.DispatchCentral;

/** Fixes from the device to the screen, position reports to the central and what their reply changes. */
@RunWith(RobolectricTestRunner.class)
public class UbicacionTest {

    /**
     * Kept beside the activity so a test can take it through pause, stop and destroy.
     */
    private ActivityController<PrincipalActivity> control;
    private PrincipalActivity act;
    private LocationManager lm;
    /**
     * Wall-clock base for fix times; fix adds 10 000 ms before each use, so the first fix carries
     * 1_700_000_010_000 and each later one is 10 s after the last.
     */
    private long hora = 1_700_000_000_000L;

    @Before
    public void setUp() throws Exception {
        abrirCentral();
        control = entrar("12", "25", "1234");
        act = control.get();
        // The service is a static set asynchronously after sign-in; fixes sent before it exists
        // would not reach the report path.
        esperar(() -> PrincipalActivity.mService != null);
        lm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
    }

    @After
    public void tearDown() {
        // enEmergencia is static and outlives the activity, so leaving it true would make later
        // tests schedule reports 5 s apart instead of 10 s.
        PrincipalActivity.enEmergencia = false;
        cerrarCentral();
    }

    /** A fix as the GPS gives it, moved ten seconds on from the previous one. */
    private void fix(double lat, double lon, float mps) {
        // Moving the shadow clock first keeps the elapsed-realtime stamp of consecutive fixes
        // exactly 10 s apart, matching the 10 000 ms step of hora.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setSpeed(mps);
        l.setAccuracy(5);
        l.setTime(hora += 10000);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        // Runs the queued listener callbacks on the main looper so the fix has been handled before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowAlarmManager alarmas() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** The alarm of the position report, or null. */
    private static ShadowAlarmManager.ScheduledAlarm alarma(Class<?> receptor) {
        // Matches on the component class of the PendingIntent's saved intent; alarms with no
        // operation, such as listener alarms, are skipped and the first match wins.
        for (ShadowAlarmManager.ScheduledAlarm a : alarmas().getScheduledAlarms())
            if (a.operation != null && receptor.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
                return a;
        return null;
    }

    /** Fires the report alarm and waits for the report's reply to be applied. */
    private Map<String, String> reportar() {
        // The count taken before firing lets the wait tell when this firing's call arrived; the
        // last entry is then the report this firing produced.
        int antes = DispatchCentral.llamadas("Actualizar_Posicion_Tarifa").size();
        alarmas().fireAlarm(alarma(ServerBroadcastService.AlarmReceiver.class));
        esperar(() -> DispatchCentral.llamadas("Actualizar_Posicion_Tarifa").size() > antes);
        List<Map<String, String>> r = DispatchCentral.llamadas("Actualizar_Posicion_Tarifa");
        return r.get(r.size() - 1);
    }

    @Test
    public void losFixesLleganALaPantallaYLaAlarmaReportaLaPosicion() {
        ImageView gps = act.findViewById(R.id.drawer_gps);
        // estadoGps is 3 before any fix arrives; one fix moves it to 1 and tints the drawer icon
        // maker_verde with SRC_ATOP.
        assertEquals(3, (int) PrincipalActivity.estadoGps.getValue());
        fix(-34.6037, -58.3816, 10f);
        assertEquals(1, (int) PrincipalActivity.estadoGps.getValue());
        assertEquals(new PorterDuffColorFilter(act.getResources().getColor(R.color.maker_verde), PorterDuff.Mode.SRC_ATOP), gps.getColorFilter());
        // The speed is converted from m/s to km/h: 10 m/s × 3.6 = 36.
        assertEquals(36, PrincipalActivity.velocidadPorGps);

        Map<String, String> r = reportar();
        // Every field of the report arrives as a string, so numbers and booleans are compared in
        // their text form.
        assertEquals("1012", r.get("_idMovil"));
        assertEquals("-34.6037", r.get("_latitud"));
        assertEquals("36", r.get("Kmh"));
        assertEquals("1", r.get("_idEstadoActual"));
        assertEquals("false", r.get("_noAplicarTarifa"));
        assertEquals(1, DispatchCentral.movil("12").get("reportes").getAsInt());
        // The next report in 10 s, or 5 s in an emergency.
        long ahora = SystemClock.elapsedRealtime();
        // ahora is read right after the first report, and reportar does not move the shadow clock,
        // so both the 10 s trigger and the emergency 5 s trigger are measured from this same
        // value.
        assertEquals(ahora + 10000, alarma(ServerBroadcastService.AlarmReceiver.class).triggerAtTime);
        // Set only after the first report, so only the reschedule done by the second report uses
        // the shorter interval.
        PrincipalActivity.enEmergencia = true;
        reportar();
        assertEquals(ahora + 5000, alarma(ServerBroadcastService.AlarmReceiver.class).triggerAtTime);

        // GPS switched off: red icon.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Disabling the provider sets estadoGps to 2, but only after the looper is idled so the
        // provider-change callback can run.
        assertEquals(2, (int) PrincipalActivity.estadoGps.getValue());

        // Leaving the screen stops the updates and the alarm. Closed as cerrarCentral closes it: the
        // unexpected-exit path would end the test process once its exit report returns.
        ReflectionHelpers.setField(act, "salidaCorrecta", true);
        // After destroy, no report alarm remains and no location listener is still registered with
        // the LocationManager.
        control.pause().stop().destroy();
        assertNull(alarma(ServerBroadcastService.AlarmReceiver.class));
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void sinReporteEn29sElReceptorLoEnviaYReprogramaLaAlarma() {
        // Putting the last send 30 s in the past makes the report overdue, so handling the fix
        // sends it without the alarm firing.
        PrincipalActivity.tsUltimoEnvioUbicacion = System.currentTimeMillis() - 30000;
        fix(-34.6037, -58.3816, 5f);
        esperar(() -> DispatchCentral.llamadas("Actualizar_Posicion_Tarifa").size() == 1);
        // Exactly one report was sent, carrying 5 m/s × 3.6 = 18 km/h.
        assertEquals("18", DispatchCentral.llamadas("Actualizar_Posicion_Tarifa").get(0).get("Kmh"));
        // Sending from the fix also reschedules the report alarm for 10 s after now.
        assertEquals(SystemClock.elapsedRealtime() + 10000, alarma(ServerBroadcastService.AlarmReceiver.class).triggerAtTime);
    }

    @Test
    public void enOcupadoLaRespuestaCambiaLasFuncionesDeTarifaYElViajeActual() {
        // A fix at speed 0 gives the reports a position before the occupation starts.
        fix(-34.6037, -58.3816, 0f);
        act.findViewById(R.id.ap_buttonOcupar).performLongClick();
        // The occupation's own reply (Cambiar_estado_movil_tarifa) is applied first.
        esperar(() -> !act.getSharedPreferences("Preferencias", 0).getString("fechaInicioViaje", "").isEmpty());
        // The tariff's distance function starts with 1200 after occupying; switching the central's
        // tariff for this mobile must show up only through the next report's reply.
        assertTrue(PrincipalActivity.tarifa.getFuncionDistancia().startsWith("f(d) = 1200"));
        DispatchCentral.movil("12").addProperty("tarifa", "nocturna");
        Map<String, String> r = reportar();
        // The report made while occupied carries state 3, and its reply replaces the distance
        // function with one starting at 1500 and sets NroViajeActual to 0.
        assertEquals("3", r.get("_idEstadoActual"));
        esperar(() -> PrincipalActivity.tarifa.getFuncionDistancia().startsWith("f(d) = 1500"));
        assertEquals("0", act.getSharedPreferences("Preferencias", 0).getString("NroViajeActual", ""));
    }

    @Test
    public void laRespuestaSuspendeAlChoferYLuegoLoHabilitaDeNuevo() {
        fix(-34.6037, -58.3816, 0f);
        // The driver is suspended at the central; the message travels back in the report's reply
        // and is shown in the comment text view.
        DispatchCentral.chofer("25").addProperty("habilitado", false);
        DispatchCentral.chofer("25").addProperty("mensajeSuspension", "Presentarse en la central.");
        reportar();
        // habilitadoSuspensionLaboral is an observable value updated from the reply, so the test
        // waits for it before checking the views.
        esperar(() -> Boolean.FALSE.equals(PrincipalActivity.habilitadoSuspensionLaboral.getValue()));
        Button libre = act.findViewById(R.id.ap_button_Libre);
        assertEquals(act.getString(R.string._ap_no_habilitado), libre.getText().toString());
        assertEquals("Presentarse en la central.", ((TextView) act.findViewById(R.id.ap_textviewComent)).getText().toString());
        // While the driver is suspended, the Libre button shows the not-enabled text and occupying
        // is disabled; enabling the driver again restores both.
        assertFalse(act.findViewById(R.id.ap_buttonOcupar).isEnabled());

        DispatchCentral.chofer("25").addProperty("habilitado", true);
        reportar();
        esperar(() -> Boolean.TRUE.equals(PrincipalActivity.habilitadoSuspensionLaboral.getValue()));
        assertEquals(act.getString(R.string._ap_libre2), libre.getText().toString());
        assertTrue(act.findViewById(R.id.ap_buttonOcupar).isEnabled());
    }

    /** Occupies and ends a trip on the main screen, with the amount the fare gives. */
    private void viajeTerminado(boolean electronico) {
        PantallaPrincipalTest.ocupar(act);
        DialogFinalizar fv = PantallaPrincipalTest.dialogoFin(act);
        ((CheckBox) fv.getDialog().findViewById(R.id.fv_pagoElectronico)).setChecked(electronico);
        PantallaPrincipalTest.finalizar(fv);
    }

    @Test
    public void trasUnReporteBuenoSeSubenLasColasSinConexionYSeReiniciaLaCuenta() {
        // Two trips end with the same amount: the first online with electronic payment, the second
        // while offline. Then one state change and two more trip ends are queued by hand, and one
        // good report must upload everything.
        fix(-34.6037, -58.3816, 0f);
        // Two trips of the same amount, the first electronic, the second ended offline: the app keeps a copy of each.
        viajeTerminado(true);
        // Waiting for the first trip's end to reach the central keeps it from being sent after the
        // network is cut.
        esperar(() -> !DispatchCentral.llamadas("Cambiar_estado_movil_fin_viaje").isEmpty());
        // The active network is saved before sinConexion cuts it, so it can be restored before the
        // report.
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo red = cm.getActiveNetworkInfo();
        PantallaPrincipalTest.sinConexion();
        viajeTerminado(false);
        shadowOf(cm).setActiveNetworkInfo(red);
        act.guardarCambioEstadoEnPreferencias(new CambioEstado(1012, 4, "20250101 10:00:00", 1, "20250101 09:00:00", "20250101 10:00:00", 0, 0));
        for (int i = 0; i < 2; i++) {
            ViajeSinConexion v = new ViajeSinConexion();
            v.setNroMovil(1012);
            // i = 0 and 1 give amounts 1000 and 1001 and end hours 10:30 and 11:30.
            v.setImporte(String.valueOf(1000 + i));
            v.setHoraFinViaje("20250101 1" + i + ":30:00");
            DialogFinalizar.Companion.guardarFinViajeEnPreferencias(v, act);
        }
        // The count is 4: the app's copies of the two real trips plus the two ends queued by hand.
        assertEquals(4, DialogFinalizar.cantViajesSinConexion);

        reportar();
        esperar(() -> DialogFinalizar.cantViajesSinConexion == 0);
        // All queued data goes up in a single upload, after which the count drops to 0.
        assertEquals(1, DispatchCentral.cargasSinConexion.size());
        // The offline trip's OCUPADO, then the queued change.
        assertEquals(2, DispatchCentral.cargasSinConexion.get(0).getAsJsonArray("cambiosEstado").size());
        assertEquals(4, DispatchCentral.cargasSinConexion.get(0).getAsJsonArray("finesViaje").size());
        // The first queued end is the electronic trip's copy, and it keeps its electronic-payment
        // flag.
        assertTrue(DispatchCentral.cargasSinConexion.get(0).getAsJsonArray("finesViaje").get(0).getAsJsonObject().get("pagoElectronico").getAsBoolean());
        String importe = DispatchCentral.llamadas("Cambiar_estado_movil_fin_viaje").get(0).get("_importe");
        long iguales = DispatchCentral.datos.getAsJsonArray("viajesRealizados").asList().stream()
                .filter(v -> v.getAsJsonObject().get("importe").getAsDouble() == Double.parseDouble(importe)).count();
        // Both trips have the first trip's amount, so two matching records at the central mean
        // each trip was recorded once, even though the online trip's copy was uploaded too.
        assertEquals(2, iguales);
        // The default "x" tells a queue emptied to "" apart from a key that was never written.
        assertEquals("", act.getSharedPreferences("Preferencias", 0).getString("CambiosEstado", "x"));
        assertEquals("", act.getSharedPreferences("Preferencias", 0).getString("FinViaje", "x"));
    }

    @Test
    public void fixesConsecutivosDanElAvisoDeMovimientoYDeDetenido() {
        List<Boolean> avisos = new ArrayList<>();
        // Collects the mov_det_gps extra of each local movement broadcast, in the order they
        // arrive.
        LocalBroadcastManager.getInstance(act).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                avisos.add(i.getBooleanExtra("mov_det_gps", false));
            }
        }, new IntentFilter(FiltroVelocidad.Companion.getMOV_ACTION()));
        // 100 m every 10 s (36 km/h), then stopped.
        for (int i = 0; i < 4; i++) fix(-34.6000 - i * 0.0009, -58.3816, 10f);
        // Four moving fixes give a single true notice, not one per fix.
        assertEquals(List.of(true), avisos);
        // Three fixes at -34.6027 at rest, the last moving point, add a single false notice.
        for (int i = 0; i < 3; i++) fix(-34.6027, -58.3816, 0f);
        assertEquals(List.of(true, false), avisos);
    }
}
