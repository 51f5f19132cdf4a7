/*
 * Robolectric tests that drive the driver app's main screen through whole trips and a settlement,
 * then print through DialogImprimir and read back what the Printooth library wrote to a file in
 * the app's files directory. Each test opens the central in setUp and closes it in tearDown, then
 * logs in with entrar. The private helpers run in sequence: fix feeds GPS positions, viaje
 * occupies the car, drives and ends a trip, abrirDialogo opens the print dialog from the menu,
 * tocar presses its buttons and escanear completes pairing. Later tickets are read as the text
 * past what was printed before, so the assertions rely on each print adding to the end of that
 * file.
 */
package com.ixtedex.geodac.conductores.dialog;

import static com.ixtedex.geodac.conductores.Anfitrion.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixtedex.geodac.conductores.R;
import com.ixtedex.geodac.conductores.userinterface.InfViajesActivity;
import com.ixtedex.geodac.conductores.userinterface.PrincipalActivity;
import com.mazenrashed.printooth.Printooth;
import com.mazenrashed.printooth.ui.ScanningActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import stubs.dispatch.DispatchCentral;

/** The end-of-trip ticket, automatic ticket, settlement ticket and pairing, on the stand-in printer. */
@RunWith(RobolectricTestRunner.class)
public class ImpresionTest {

    /**
     * Current latitude of the simulated car; each call to fix moves it north. Being static it is
     * not reset between tests, so positions carry on from where the last test left them.
     */
    private static double lat = -34.6037;

    @Before
    public void setUp() throws Exception {
        abrirCentral();
        // Static counter of DialogFinalizar; setting it to zero keeps a value left by an earlier
        // test in the same JVM from carrying into this one.
        DialogFinalizar.cantViajesSinConexion = 0;
    }

    @After
    public void tearDown() {
        cerrarCentral();
    }

    private static SharedPreferences prefs() {
        // The preferences file the app keeps trip data in; the first test reads the trip start,
        // end, distance and cost from it to build the expected ticket lines.
        return app().getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
    }

    /** What the stand-in printer has printed so far. */
    private static String impreso() throws Exception {
        File f = new File(app().getFilesDir(), "printooth-printed.txt");
        // Empty text when nothing has been printed, so the empty-output check and the substring
        // arithmetic work before the first print.
        return f.exists() ? Files.readString(f.toPath()) : "";
    }

    private static void permitirBluetooth() {
        // Without these two permissions the connect button asks for them instead of scanning, as
        // the last test checks.
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    private static String estado(PrincipalActivity a) {
        return ((TextView) a.findViewById(R.id.ap_button_Libre)).getText().toString();
    }

    private static void fix(double metros) {
        // Dividing by 111195 metres per degree turns the distance into degrees of latitude: 140 m
        // adds about 0.00126 degrees, so six such calls cover some 840 m.
        lat += metros / 111195.0;
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(-58.3816);
        // A call with no movement reports speed zero, any other reports 30 m/s.
        l.setSpeed(metros > 0 ? 30 : 0);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        // Runs the main-looper work the location listeners queued, so the screen has handled the
        // position when fix returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PrincipalActivity entrarLibre() {
        // Logs in with the three credentials and waits until the state button reads LIBRE, the
        // state every trip here starts from.
        PrincipalActivity a = entrar("12", "25", "1234").get();
        esperar(() -> estado(a).equals("LIBRE"));
        return a;
    }

    /** Occupy, some 840 m, and end the trip through DialogFinalizar. */
    private static void viaje(PrincipalActivity a) {
        // Count of end-of-trip calls before this trip; the last wait needs more than this, so a
        // call left by an earlier trip cannot satisfy it.
        int fines = DispatchCentral.llamadas("Cambiar_estado_movil_fin_viaje").size();
        // A position with no movement comes before the long press that occupies the car.
        fix(0);
        esperarCambioDeEstado();
        a.findViewById(R.id.ap_buttonOcupar).performLongClick();
        esperar(() -> estado(a).equals("OCUPADO"));
        // Six moves of 140 m, about 840 m in all; the wait below holds until the fare view shows a
        // value starting with "$".
        for (int i = 0; i < 6; i++) fix(140);
        esperar(() -> ((TextView) a.findViewById(R.id.ap_tarifa)).getText().toString().startsWith("$"));
        // A second long press on the same button, now in OCUPADO, opens the finish dialog
        // dialogofv.
        a.findViewById(R.id.ap_buttonOcupar).performLongClick();
        esperar(() -> a.dialogofv.getDialog() != null && a.dialogofv.getDialog().isShowing());
        a.dialogofv.getDialog().findViewById(R.id.button_finalizar).performClick();
        // Both must hold: the central got the new end-of-trip call and the screen is back in
        // LIBRE.
        esperar(() -> DispatchCentral.llamadas("Cambiar_estado_movil_fin_viaje").size() > fines && estado(a).equals("LIBRE"));
    }

    /** DialogImprimir as the main screen's menu opens it. */
    private static DialogImprimir abrirDialogo(PrincipalActivity a) {
        // Calls the menu handler directly with the imprimir item, as choosing it from the menu
        // would.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.imprimir));
        esperar(() -> a.dialogImprimir.getDialog() != null && a.dialogImprimir.getDialog().isShowing());
        return a.dialogImprimir;
    }

    private static void tocar(DialogImprimir d, int boton) {
        d.getDialog().findViewById(boton).performClick();
        // Idling after the click lets the work the button posted on the main looper run before the
        // test reads the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stand-in's ScanningActivity, opened by the dialog, pairs and answers RESULT_OK. */
    private static void escanear(Activity desde) {
        // The dialog must have started ScanningActivity for a result from desde, so callers pass
        // the activity that started the scan: the main screen or InfViajesActivity.
        Intent scan = shadowOf(desde).getNextStartedActivityForResult().intent;
        assertEquals(ScanningActivity.class.getName(), scan.getComponent().getClassName());
        // Setting up ScanningActivity pairs the printer before the result reaches desde, so when
        // the dialog handles RESULT_OK a printer is already paired and printing goes on.
        Robolectric.buildActivity(ScanningActivity.class, scan).setup();
        shadowOf(desde).receiveResult(scan, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void elTicketDeFinDeViajeLlevaElViajeYEsOriginalLuegoCopiaYOriginalTrasOtroViaje() throws Exception {
        // A trip, then IMPRIMIR with no printer paired: the dialog pairs first and then prints
        // ticket 1 marked ORIGINAL.
        permitirBluetooth();
        PrincipalActivity a = entrarLibre();
        viaje(a);

        // No printer yet: IMPRIMIR pairs first, then prints.
        DialogImprimir d = abrirDialogo(a);
        tocar(d, R.id.btnImprimirTexto);
        escanear(a);
        // Read right after escanear, because the print follows the pairing result.
        String ticket = impreso();
        SharedPreferences p = prefs();
        // Each expected line is checked with the whole ticket in the failure message; start, end,
        // distance and cost come from the preferences the trip left, and a missing key yields "?",
        // which fails the match.
        for (String s : new String[] {"RADIO TAXI CENTRAL", "Ticket Nro: 1", "ORIGINAL", "Movil: 1012 - Chofer: 2025",
                "Viaje: Ocupado calle", "Inicio: " + p.getString("fechaInicioViaje", "?") + " " + p.getString("horaInicioViaje", "?"),
                "Fin: " + p.getString("horaFinViaje", "?"), "Km: " + p.getString("distanciaViaje", "?") + " - Espera: ",
                "TOTAL: $ " + p.getString("costoViaje", "?")})
            assertTrue(s + " in:\n" + ticket, ticket.contains(s));
        // The connecting toast was shown, "Imprimiendo.." is the latest one, and the dialog is
        // removed once the ticket is printed.
        assertTrue(ShadowToast.showedToast("Conectando con la impresora"));
        assertEquals("Imprimiendo..", ShadowToast.getTextOfLatestToast());
        assertFalse(d.isAdded());

        // The same trip again is a copy; a new trip's ticket is an original again.
        tocar(abrirDialogo(a), R.id.btnImprimirTexto);
        // The copy is the text past the first ticket: number 1 again, marked COPIA and not
        // ORIGINAL.
        String copia = impreso().substring(ticket.length());
        assertTrue(copia, copia.contains("Ticket Nro: 1") && copia.contains("COPIA") && !copia.contains("ORIGINAL"));
        viaje(a);
        tocar(abrirDialogo(a), R.id.btnImprimirTexto);
        // After a second trip the new text starts past both earlier tickets and carries number 2
        // as ORIGINAL.
        String otro = impreso().substring(ticket.length() + copia.length());
        assertTrue(otro, otro.contains("Ticket Nro: 2") && otro.contains("ORIGINAL"));
    }

    @Test
    public void elTicketAutomaticoImprimeConImpresoraYSinEllaAbreElDialogoConAyuda() throws Exception {
        permitirBluetooth();
        // A printer paired in an earlier session.
        Robolectric.buildActivity(ScanningActivity.class).setup();
        PrincipalActivity a = entrarLibre();
        DialogImprimir d = abrirDialogo(a);
        // Tapping the automatic-ticket row and closing with VOLVER sets the static
        // ticketFVAutomatico.
        d.getDialog().findViewById(R.id.llTicketAutomatico).performClick();
        tocar(d, R.id.btnVolver);
        assertTrue(PrincipalActivity.ticketFVAutomatico);

        viaje(a);
        // With the option on and a printer paired, ending the trip prints ticket 1 without any
        // button press; the lambda wraps the checked exception from impreso, which the wait
        // condition cannot throw.
        esperar(() -> {
            try {
                return impreso().contains("Ticket Nro: 1");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertFalse(d.isAdded());

        // Unpaired from the dialog: the next trip's end opens it with its help.
        tocar(abrirDialogo(a), R.id.btnPair);
        tocar(d, R.id.btnVolver);
        viaje(a);
        // Ending the next trip with no printer opens the dialog by itself with its help text
        // visible, and ticket 2 is not printed.
        esperar(() -> d.getDialog() != null && d.getDialog().isShowing());
        assertEquals(View.VISIBLE, d.getDialog().findViewById(R.id.tvAyuda).getVisibility());
        assertFalse(impreso().contains("Ticket Nro: 2"));
    }

    @Test
    public void elTicketDeLiquidacionLlevaLosTotales() throws Exception {
        permitirBluetooth();
        // Logs in without waiting for LIBRE, since the settlement needs no trip.
        PrincipalActivity a = entrar("12", "25", "1234").get();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.LiqViajes));
        // The menu entry only records the start of InfViajesActivity; it is built here from that
        // intent.
        InfViajesActivity inf = Robolectric.buildActivity(InfViajesActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        // Waits for the trip list the settlement screen loads from the central.
        esperar(() -> !InfViajesActivity.Companion.getListaViajes().isEmpty());
        inf.findViewById(R.id.infv_btn_liquidar).performClick();
        // android.R.id.button1 is the positive button of the confirmation alert.
        pulsar(android.R.id.button1);
        esperar(() -> dialogo() != null && mensajeDelDialogo().startsWith("Viajes liquidados"));
        dialogo().dismiss();

        inf.findViewById(R.id.infv_btn_imprimir).performClick();
        // The print button on InfViajesActivity opens the main screen's dialogImprimir, the same
        // instance the menu uses.
        DialogImprimir d = a.dialogImprimir;
        esperar(() -> d.getDialog() != null && d.getDialog().isShowing());
        // The automatic-ticket row is hidden for a settlement ticket.
        assertEquals(View.GONE, d.getDialog().findViewById(R.id.llTicketAutomatico).getVisibility());
        tocar(d, R.id.btnImprimirTexto);
        // The scan was started from inf, so its result goes back there.
        escanear(inf);
        String ticket = impreso();
        // Three trips, one per payment type: 2350 + 4100 + 1980.5 = 8430.5 in the TOTAL line.
        for (String s : new String[] {"Móvil: 1012 Chofer: 2025", "Nro Liquidación: 2", "En efectivo:   1     $2350.0",
                "Cta Cte :      1     $4100.0", "Pago Elec. :   1     $1980.5", "TOTAL Viajes:  3     $8430.5",
                "Combustible :  1     $3000.0", "Gastos : 1     $3000.0"})
            assertTrue(s + " in:\n" + ticket, ticket.contains(s));
        // The fuel share is 3000 / 8430.5 × 100 = 35.585…, or 35.59 at two decimals; [.,] accepts
        // either decimal separator, and (?s) lets .* cross the ticket's line breaks.
        assertTrue(ticket, ticket.matches("(?s).*Porc\\. Comb\\. :   35[.,]59 %.*"));
    }

    @Test
    public void conectarPidePermisosEmparejaDesconectaYUnaPlantillaSinFormatoNoImprime() throws Exception {
        // Set in the central's data before entrar, so the session gets this ticketFV template;
        // printing with it fails further down.
        DispatchCentral.datos.getAsJsonObject("configuracion").addProperty("ticketFV", "RADIO TAXI Ticket Nro: ticketNro");
        PrincipalActivity a = entrar("12", "25", "1234").get();
        DialogImprimir d = abrirDialogo(a);
        Button conectar = d.getDialog().findViewById(R.id.btnPair);
        // With no printer paired the button reads CONECTAR and the automatic-ticket row is shown.
        assertEquals("CONECTAR", conectar.getText().toString());
        assertEquals(View.VISIBLE, d.getDialog().findViewById(R.id.llTicketAutomatico).getVisibility());

        // Android 12 and later: the Bluetooth permissions first.
        conectar.performClick();
        // The first press, made without permissions, only requests them, and the request includes
        // BLUETOOTH_CONNECT.
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.BLUETOOTH_CONNECT));
        permitirBluetooth();
        // Once the permissions are granted the same press starts the scan; after pairing the label
        // turns to DESCONECTAR.
        conectar.performClick();
        escanear(a);
        assertEquals("DESCONECTAR", conectar.getText().toString());
        assertTrue(Printooth.INSTANCE.hasPairedPrinter());

        tocar(d, R.id.btnImprimirTexto);
        // Printing with that template shows the error toast and leaves the printed file empty.
        assertEquals("Error al obtener el ticket desde central.", ShadowToast.getTextOfLatestToast());
        assertEquals("", impreso());

        // Pressing the button again unpairs and the label returns to CONECTAR.
        conectar.performClick();
        assertEquals("CONECTAR", conectar.getText().toString());
        assertFalse(Printooth.INSTANCE.hasPairedPrinter());

        // It closes itself after TIEMPO_DIALOGO_IMPRESION.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse(d.isAdded());
    }
}
