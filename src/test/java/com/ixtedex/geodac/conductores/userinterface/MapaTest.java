/*
 * Drives MapaActivity as PrincipalActivity opens it after a login. GPS fixes are fed through the
 * shadow LocationManager, and the ServerBroadcastService alarm is fired so the position reaches
 * the central. Markers, camera bounds, map style and info windows are then read from mapa.map. The
 * tests cover the trips view, the stops view with its marker hues, the passenger marker during a
 * trip and navigation to it, a map that becomes ready after its data, updates stopping after
 * destroy, and the error shown when no position was reported. Order matters: reportarPosicion runs
 * before abrirMapa in every test that expects the own marker.
 */
package com.ixtedex.geodac.conductores.userinterface;

import static com.ixtedex.geodac.conductores.Anfitrion.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.ixtedex.geodac.conductores.R;
import com.ixtedex.geodac.conductores.funciones.ServerBroadcastService;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import androidx.test.platform.app.InstrumentationRegistry;
import stubs.dispatch.DispatchCentral;

/** The map as the main screen opens it, on the maps stand-in and the dispatch stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MapaTest {

    // Vehicle 12 reports a position away from every stop, so the stops count only the others.
    private static final double LAT = -34.5950, LON = -58.3990;

    @Before
    public void setUp() throws Exception {
        // Runs before every test and pairs with cerrarCentral in tearDown.
        abrirCentral();
    }

    @After
    public void tearDown() {
        cerrarCentral();
    }

    /** A GPS fix, then the app's periodic alarm reports it to the central (Actualizar_Posicion_Tarifa). */
    private static void reportarPosicion(double lat, double lon) {
        // The count is taken before the fix, so the wait below ends only on a new
        // Actualizar_Posicion_Tarifa call and not on one already recorded.
        int antes = DispatchCentral.llamadas("Actualizar_Posicion_Tarifa").size();
        ubicar(lat, lon);
        ShadowAlarmManager alarmas = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // Picks the scheduled alarm whose PendingIntent targets AlarmReceiver and fires it
        // directly, without advancing the clock to its trigger time. If no such alarm is
        // scheduled, get() throws NoSuchElementException.
        alarmas.fireAlarm(alarmas.getScheduledAlarms().stream().filter(a -> ServerBroadcastService.AlarmReceiver.class.getName()
                .equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())).findFirst().get());
        esperar(() -> DispatchCentral.llamadas("Actualizar_Posicion_Tarifa").size() > antes);
    }

    /** A GPS fix, a second after the last one (the app asks for one a second). */
    private static void ubicar(double lat, double lon) {
        // Advancing the main looper one second before each fix spaces consecutive fixes a second
        // apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        // Both the wall-clock time and the elapsed-realtime stamp are set on the fix.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    /** Opens the map with the main screen's button (or the bottom bar item) and waits for its data. */
    private static MapaActivity abrirMapa(PrincipalActivity ppal, int boton) {
        // The boton argument is im_butMapa or bar_in_mapa. Either one must start MapaActivity,
        // which is then built from the captured intent.
        ppal.findViewById(boton).performClick();
        Intent intent = shadowOf(ppal).getNextStartedActivity();
        assertEquals(MapaActivity.class.getName(), intent.getComponent().getClassName());
        MapaActivity mapa = Robolectric.buildActivity(MapaActivity.class, intent).setup().get();
        // Since && binds tighter than ||, this reads as (map ready and a camera update set) or a
        // dialog present. The same helper therefore returns both when markers were drawn and when
        // the error dialog appeared.
        esperar(() -> mapa.map != null && mapa.map.getCameraUpdate() != null || dialogo() != null);
        return mapa;
    }

    private static List<Marker> conIcono(MapaActivity mapa, int recurso) {
        // Checking resourceId for null first avoids unboxing a null Integer on markers whose icon
        // has no resource id.
        return mapa.map.getMarkers().stream().filter(m -> m.getIcon().resourceId != null && m.getIcon().resourceId == recurso)
                .collect(Collectors.toList());
    }

    private static Marker titulado(MapaActivity mapa, String inicio) {
        // Matches by prefix, because stop titles carry extra fields after the name, for example
        // "Parada Obelisco¡3¡1". get() throws if no marker matches.
        return mapa.map.getMarkers().stream().filter(m -> m.getTitle().startsWith(inicio)).findFirst().get();
    }

    private static View tocar(MapaActivity mapa, Marker m) {
        // The click listener must return true. The marker's info window is returned afterwards and
        // can be null, as it is for the own vehicle.
        assertTrue(mapa.map.getOnMarkerClickListener().onMarkerClick(m));
        return m.getInfoWindow();
    }

    private static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void elMapaMuestraElMovilPropioLosOtrosYLosViajes() {
        PrincipalActivity ppal = entrar("12", "25", "1234").get();
        reportarPosicion(LAT, LON);
        MapaActivity mapa = abrirMapa(ppal, R.id.im_butMapa);

        // The marker request carries vehicle id 1012 from the login, not the typed number 12.
        assertEquals("1012", DispatchCentral.llamadas("Obtener_Marcadores_Mapa").get(0).get("_nroMovil"));
        Marker propio = conIcono(mapa, R.drawable.mov_celeste_cir).get(0);
        assertEquals(LAT, propio.getPosition().latitude, 1e-4);
        assertEquals(LON, propio.getPosition().longitude, 1e-4);
        // The stand-in's eight other vehicles in service and its three open trips.
        assertEquals(8, conIcono(mapa, R.drawable.mov_verde_cir).size());
        // Trip markers are the ones whose icon is coloured by a hue. Their sorted titles are the
        // three trip numbers.
        List<String> viajes = mapa.map.getMarkers().stream().filter(m -> m.getIcon().hue != null)
                .map(Marker::getTitle).sorted().collect(Collectors.toList());
        assertEquals(List.of("90001", "90002", "90003"), viajes);
        // The 12 markers are one own marker, eight other vehicles and three trips.
        assertEquals(12, mapa.map.getMarkers().size());
        CameraUpdate camara = mapa.map.getCameraUpdate();
        assertNotNull(camara.bounds);
        // From the own vehicle (west) to trip 90003 (south).
        assertEquals(LON, camara.bounds.southwest.longitude, 1e-4);
        assertEquals(-34.6180, camara.bounds.southwest.latitude, 1e-4);
        assertEquals(mapa.getString(R.string.mapstyleLibre), mapa.map.getMapStyle().getJson());
        // In the trips view the left button offers "Paradas".
        assertEquals("Paradas", ((Button) mapa.findViewById(R.id.btn_izquierdo)).getText().toString());

        mapa.findViewById(R.id.btn_ref).performClick();
        assertEquals(View.VISIBLE, mapa.findViewById(R.id.referencia_viajes).getVisibility());
        // Under PARADAS a stop's window leaves the approaching vehicles out.
        mapa.findViewById(R.id.btn_izquierdo).performClick();
        // In this default configuration the stop window shows the waiting count but hides the row
        // for approaching vehicles.
        View info = tocar(mapa, titulado(mapa, "Parada Obelisco"));
        assertEquals("En Parada: 3", texto(info, R.id.iw_en_parada));
        assertEquals(View.GONE, info.findViewById(R.id.iw_cercanos).getVisibility());
        // The back button finishes the activity.
        mapa.findViewById(R.id.map_buttonVolver).performClick();
        assertTrue(mapa.isFinishing());
    }

    @Test
    public void laVistaDeParadasColoreaCadaParadaPorSusMovilesYMuestraSuInformacion() {
        // Under ANILLOS the info window also counts the approaching vehicles.
        com.google.gson.JsonObject cfg = new com.google.gson.JsonObject();
        // The configuration with tipoDespacho ANILLOS is attached to vehicle 12 before entrar, so
        // the login receives it.
        cfg.addProperty("tipoDespacho", "ANILLOS");
        DispatchCentral.movil("12").add("configuracion", cfg);
        PrincipalActivity ppal = entrar("12", "25", "1234").get();
        reportarPosicion(LAT, LON);
        MapaActivity mapa = abrirMapa(ppal, R.id.im_butMapa);

        // Switches to the stops view. The next abrirMapa builds a new MapaActivity from a new
        // intent, yet it opens on the stops, so the choice outlives the activity.
        mapa.findViewById(R.id.btn_izquierdo).performClick();
        // The view chosen is kept: the map opens again on the stops.
        mapa = abrirMapa(ppal, R.id.im_butMapa);
        // The five markers are four stops plus the own vehicle, which is looked up further down.
        assertEquals(5, mapa.map.getMarkers().size());
        // MAPA_CANTIDAD 0, 2, 4: none waiting is green, fewer than 2 yellow, fewer than 4 orange, else red.
        assertEquals(120f, titulado(mapa, "Parada Congreso¡0¡0").getIcon().hue, 0);
        assertEquals(60f, titulado(mapa, "Parada Retiro¡1¡0").getIcon().hue, 0);
        assertEquals(30f, titulado(mapa, "Parada San Telmo¡2¡0").getIcon().hue, 0);
        Marker obelisco = titulado(mapa, "Parada Obelisco¡3¡1");
        assertEquals(0f, obelisco.getIcon().hue, 0);

        // The window title shows only the stop name, without the ¡ fields. The counts go to
        // iw_en_parada and iw_cercanos.
        View info = tocar(mapa, obelisco);
        assertEquals("Parada Obelisco", texto(info, R.id.iw_titulo));
        assertEquals("En Parada: 3", texto(info, R.id.iw_en_parada));
        assertEquals("Cercanos: 1", texto(info, R.id.iw_cercanos));
        // The own vehicle's marker opens no window.
        Marker propio = conIcono(mapa, R.drawable.mov_celeste_cir).get(0);
        // The listener still returns true for the own vehicle, but no window is produced.
        assertNull(tocar(mapa, propio));

        // Back in the trips view the stops go and the others come back.
        mapa.findViewById(R.id.btn_derecho).performClick();
        // btn_derecho returns to the trips view, and the count goes back to the same 12 as in the
        // first test.
        assertEquals(12, mapa.map.getMarkers().size());
    }

    @Test
    public void conViajeMuestraAlPasajeroYNavegaHastaEl() {
        // Vehicle 12 is on trip 90001 at the central, and the app keeps the trip it accepted
        // (RespuestaOfrecimiento stores it so).
        DispatchCentral.movil("12").addProperty("estado", PrincipalActivity.EST_CON_VIAJE);
        DispatchCentral.movil("12").add("viajesAsignados", com.google.gson.JsonParser.parseString("[90001]"));
        // The trip coordinates are stored with a comma decimal separator, and the marker below
        // reads -34.6040, so the app parses that form.
        app().getSharedPreferences("Preferencias", 0).edit()
                .putString("latviaje", "-34,6040").putString("longviaje", "-58,3856")
                .putString("direccion", "Av. Corrientes 1234").putString("comentarios", "Timbre 3B").commit();
        PrincipalActivity ppal = entrar("12", "25", "1234").get();
        reportarPosicion(LAT, LON);
        MapaActivity mapa = abrirMapa(ppal, R.id.bar_in_mapa);

        // During a trip the map sends no Obtener_Marcadores_Mapa request and draws only the own
        // and passenger markers.
        assertTrue(DispatchCentral.llamadas("Obtener_Marcadores_Mapa").isEmpty());
        assertEquals(2, mapa.map.getMarkers().size());
        Marker pasajero = titulado(mapa, "Pasajero");
        assertEquals(BitmapDescriptorFactory.HUE_AZURE, pasajero.getIcon().hue, 0);
        assertEquals(-34.6040, pasajero.getPosition().latitude, 1e-9);
        View info = tocar(mapa, pasajero);
        // The passenger window reuses the stop rows: iw_en_parada holds the address and
        // iw_cercanos holds the comments.
        assertEquals("Dirección: Av. Corrientes 1234", texto(info, R.id.iw_en_parada));
        assertEquals("Comentarios: Timbre 3B", texto(info, R.id.iw_cercanos));
        // The view toggle is hidden during a trip.
        assertEquals(View.GONE, mapa.findViewById(R.id.btn_izquierdo).getVisibility());

        mapa.findViewById(R.id.map_dirPasajero).performClick();
        Intent navegar = shadowOf(mapa).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navegar.getAction());
        // The navigation URI is written with dots: the stored "-34,6040" becomes -34.6040.
        assertEquals("google.navigation:q=-34.6040,-58.3856", navegar.getDataString());
        // setPackage aims the intent at the Google Maps app.
        assertEquals("com.google.android.apps.maps", navegar.getPackage());

        // Each new fix moves the own vehicle on the map.
        ubicar(-34.6000, -58.3900);
        // Adding 34.6 to the marker's latitude gives its distance from -34.6, so the wait ends
        // once the own marker sits at the new fix. The count staying at 2 shows that the marker
        // moved and no new one was added.
        esperar(() -> Math.abs(conIcono(mapa, R.drawable.mov_celeste_cir).get(0).getPosition().latitude + 34.6) < 1e-4);
        assertEquals(2, mapa.map.getMarkers().size());
    }

    @Test
    public void elPasajeroSinDireccionSeDibujaAunqueElMapaLlegueTardeYCerradoNoSigueLasPosiciones() {
        DispatchCentral.movil("12").addProperty("estado", PrincipalActivity.EST_CON_VIAJE);
        DispatchCentral.movil("12").add("viajesAsignados", com.google.gson.JsonParser.parseString("[90001]"));
        app().getSharedPreferences("Preferencias", 0).edit()
                .putString("latviaje", "-34,6040").putString("longviaje", "-58,3856").commit();
        PrincipalActivity ppal = entrar("12", "25", "1234").get();
        reportarPosicion(LAT, LON);
        MapaActivity mapa = abrirMapa(ppal, R.id.bar_in_mapa);

        // The mobile's data comes before the map: the map draws it once ready.
        GoogleMap listo = mapa.map;
        listo.clear();
        mapa.map = null;
        // obtenerDatosMoviles is an inner class of MapaActivity, so it is created through the
        // activity instance and run with its idMovil.
        mapa.new obtenerDatosMoviles().execute(mapa.idMovil);
        // The wait ends once the latest dialog stops showing, before the map is handed back.
        esperar(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The passenger marker exists after this call, so the data that arrived first was drawn
        // once the map became ready.
        mapa.onMapReady(listo);
        // No address nor comments stored: the window shows an empty address.
        assertEquals("Dirección: ", texto(tocar(mapa, titulado(mapa, "Pasajero")), R.id.iw_en_parada));

        // After the activity is destroyed, a new fix and an idle main looper leave the own marker
        // at LAT, so position updates no longer reach this map.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(mapa);
        ubicar(-34.6000, -58.3900);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LAT, conIcono(mapa, R.drawable.mov_celeste_cir).get(0).getPosition().latitude, 1e-4);
    }

    @Test
    public void unMovilSinPosicionMuestraElErrorYAceptarCierraElMapa() {
        // No position is reported before opening the map, which is what produces the error in this
        // test.
        PrincipalActivity ppal = entrar("12", "25", "1234").get();
        MapaActivity mapa = abrirMapa(ppal, R.id.im_butMapa);

        assertEquals(mapa.getString(R.string._dlg_ErrorObteniendoDatosMovil), mensajeDelDialogo());
        // button1 accepts the error and finishes the map, with no markers drawn and no marker
        // request sent.
        pulsar(android.R.id.button1);
        assertTrue(mapa.isFinishing());
        assertTrue(mapa.map.getMarkers().isEmpty());
        assertTrue(DispatchCentral.llamadas("Obtener_Marcadores_Mapa").isEmpty());
    }
}
