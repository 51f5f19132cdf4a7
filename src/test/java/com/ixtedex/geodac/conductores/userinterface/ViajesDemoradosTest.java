/*
 * Exercises the delayed-trips screen, ViajesDemorados, opened from the main screen, with the main
 * activity kept in service by PushesTest.enServicioConFix. After each test, dejar and
 * cerrarCentral close it. abrir follows the intent the main screen starts, pauses that screen and
 * builds the list from the intent. item lays the list out by hand so its rows exist. postularse
 * applies for the first row and hands the result intent back to the main activity, whose wait
 * dialog then reacts to the pushes sent by ofrecer and mensaje. Tests cover accepted, lost and
 * refused applications, refreshing and leaving, and the not-available state.
 */
package com.ixtedex.geodac.conductores.userinterface;

import static com.ixtedex.geodac.conductores.Anfitrion.*;
import static com.ixtedex.geodac.conductores.funciones.PushesTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.ixtedex.geodac.conductores.R;
import com.ixtedex.geodac.conductores.funciones.PushesTest;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import stubs.dispatch.DispatchCentral;

/** Delayed trips listed from the bottom bar, the application (postulación) and its result. */
@RunWith(RobolectricTestRunner.class)
public class ViajesDemoradosTest {

    /**
     * The main screen's controller, built in setUp and used by the helpers and tearDown.
     */
    private ActivityController<PrincipalActivity> ppal;

    @Before
    public void setUp() throws Exception {
        ppal = PushesTest.enServicioConFix();
    }

    @After
    public void tearDown() {
        dejar(ppal);
        cerrarCentral();
    }

    /** The bottom bar's "viajes" opens the screen, which lists what the central has open. */
    private ViajesDemorados abrir() {
        ppal.get().findViewById(R.id.bar_in_viajes).performClick();
        // The intent the bottom-bar click started; it must target ViajesDemorados.
        Intent intent = siguiente(ppal.get());
        assertEquals(ViajesDemorados.class.getName(), intent.getComponent().getClassName());
        // The main screen is paused only if it reports itself visible, as it would be on leaving
        // for the list.
        if (PrincipalActivity.actVisible) ppal.pause();
        ViajesDemorados vd = Robolectric.buildActivity(ViajesDemorados.class, intent).setup().get();
        // Loading is over when the loading animation is gone.
        esperar(() -> vd.findViewById(R.id.animationLQ).getVisibility() == View.GONE);
        return vd;
    }

    private static View item(ViajesDemorados vd, int posicion) {
        RecyclerView rv = vd.findViewById(R.id.rv_viajes);
        // An exact 480 × 1600 measure and layout makes the RecyclerView bind its rows. Without a
        // holder at that position, itemView throws NullPointerException.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 1600);
        return rv.findViewHolderForAdapterPosition(posicion).itemView;
    }

    /** "Lo quiero" on the first trip; accepted by the central, the main screen waits for the result. */
    private void postularse(ViajesDemorados vd) {
        item(vd, 0).findViewById(R.id.btn_loquiero).performClick();
        Intent intent = siguiente(vd);
        // The application result returns to the main screen with resolviendoPostulacion set.
        assertTrue(intent.getBooleanExtra("resolviendoPostulacion", false));
        // Delivered as a new intent to the existing main activity, then resumed, which shows the
        // wait dialog.
        ppal.newIntent(intent);
        ppal.resume();
        assertEquals("Aguarde mientras procesamos su viaje..",
                ((TextView) dialogo().findViewById(R.id.post_tv_texto)).getText().toString());
    }

    @Test
    public void unaPostulacionAceptadaTerminaEnElOfrecimiento() {
        ViajesDemorados vd = abrir();
        RecyclerView rv = vd.findViewById(R.id.rv_viajes);
        // Two open trips, the first at Florida 550, with a distance worked out from the vehicle's
        // fix.
        assertEquals(2, rv.getAdapter().getItemCount());
        View primero = item(vd, 0);
        assertEquals("Florida 550", ((TextView) primero.findViewById(R.id.tvDireccionViaje)).getText().toString());
        assertNotEquals("0 Km", ((TextView) primero.findViewById(R.id.distancia_viaje)).getText().toString());

        postularse(vd);
        // The central recorded the application for trip 90002.
        assertEquals(90002, DispatchCentral.postulaciones.get(0).get("viaje").getAsInt());

        // The central gives the trip to this vehicle: its offer push closes the wait with the check.
        ofrecer("90002");
        traerPrincipal(ppal);
        assertTrue(ppal.get().dialogoPostulacion.isAdded());
        // Two seconds after the offer, the wait dialog is gone and the trip dialog is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(ppal.get().dialogoPostulacion.isAdded());
        assertTrue(ppal.get().dialogViaje.isAdded());
    }

    @Test
    public void unaPostulacionQueSeLlevaOtroMovilLoAvisa() {
        postularse(abrir());
        mensaje("VIAJE OFRECIDO A OTRO MOVIL", null);
        traerPrincipal(ppal);
        assertEquals("El viaje fue aceptado por otro móvil.",
                ((TextView) dialogo().findViewById(R.id.post_tv_texto)).getText().toString());
        // The lost-trip notice also closes by itself within three seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(ppal.get().dialogoPostulacion.isAdded());
    }

    @Test
    public void unaPostulacionRechazadaRefrescaLaListaConSuAviso() {
        ViajesDemorados vd = abrir();
        // Another vehicle took the trip in the meantime.
        DispatchCentral.datos.getAsJsonArray("viajes").get(1).getAsJsonObject().addProperty("movil", 1014);
        item(vd, 0).findViewById(R.id.btn_loquiero).performClick();
        // The refusal shows a dialog, reloads the list down to one trip, and records no
        // application.
        assertEquals(app().getString(R.string._nopostulacion), mensajeDelDialogo());
        esperar(() -> ((RecyclerView) vd.findViewById(R.id.rv_viajes)).getAdapter().getItemCount() == 1);
        assertTrue(DispatchCentral.postulaciones.isEmpty());
    }

    @Test
    public void actualizarVolverYLaCuentaRegresiva() {
        ViajesDemorados vd = abrir();
        DispatchCentral.datos.getAsJsonArray("viajes").get(1).getAsJsonObject().addProperty("movil", 1014);
        DispatchCentral.datos.getAsJsonArray("viajes").get(2).getAsJsonObject().addProperty("movil", 1014);
        vd.findViewById(R.id.ButtonActualizar).performClick();
        esperar(() -> vd.findViewById(R.id.textSinViajes).getVisibility() == View.VISIBLE);
        assertEquals("No hay viajes disponibles", ShadowToast.getTextOfLatestToast());
        // Two list calls: the one on opening and the refresh.
        assertEquals(2, DispatchCentral.llamadas("Obtener_Viajes_Postulaciones").size());

        // After the configured stay time, the countdown starts the main screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(PrincipalActivity.cfg.getTIEMPO_PERMANENCIA_VIAJES_POSTULACIONES()));
        assertEquals(PrincipalActivity.class.getName(), shadowOf(vd).getNextStartedActivity().getComponent().getClassName());

        ViajesDemorados otra = abrir();
        // The screen's own back button returns to the main screen and finishes.
        otra.findViewById(R.id.ButtonAtras).performClick();
        assertEquals(PrincipalActivity.class.getName(), shadowOf(otra).getNextStartedActivity().getComponent().getClassName());
        assertTrue(otra.isFinishing());

        // Reopened for another vehicle, it asks for that one's trips; left with the system back,
        // its countdown opens nothing.
        ViajesDemorados tercera = abrir();
        tercera.onNewIntent(new Intent(tercera, ViajesDemorados.class).putExtra("nroMovil", "15"));
        tercera.findViewById(R.id.ButtonActualizar).performClick();
        // Five list calls in all: two from the first screen, one each from opening the second and
        // third, and this refresh.
        esperar(() -> DispatchCentral.llamadas("Obtener_Viajes_Postulaciones").size() == 5);
        // The last call carries the vehicle number from the new intent.
        assertEquals("15", DispatchCentral.llamadas("Obtener_Viajes_Postulaciones").get(4).get("_nroMovil"));
        tercera.getOnBackPressedDispatcher().onBackPressed();
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(tercera);
        // The destroyed screen's countdown starts no activity once the stay time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(PrincipalActivity.cfg.getTIEMPO_PERMANENCIA_VIAJES_POSTULACIONES()));
        assertNull(shadowOf(tercera).getNextStartedActivity());
    }

    @Test
    public void enNoDisponibleNoPuedePostularse() {
        // The long click goes straight to the button here, and the test waits on the static state
        // instead of the label.
        ppal.get().findViewById(R.id.ap_buttonNegativo).performLongClick();
        esperar(() -> PrincipalActivity.idEstadoActual == 4);
        ViajesDemorados vd = abrir();
        assertEquals(View.VISIBLE, vd.findViewById(R.id.ly_no_disponible).getVisibility());
        assertEquals(app().getString(R.string._ap_no_puede_postularse),
                ((TextView) vd.findViewById(R.id.ap_no_disp_2_viaje)).getText().toString());
        // In NO DISPONIBLE, each bound row's apply button is disabled.
        assertFalse(item(vd, 0).findViewById(R.id.btn_loquiero).isEnabled());

        // Back to LIBRE, the rows bound again can apply and open the map.
        ppal.get().findViewById(R.id.ap_buttonNegativo).performLongClick();
        esperar(() -> PrincipalActivity.idEstadoActual == 1);
        ((RecyclerView) vd.findViewById(R.id.rv_viajes)).getAdapter().notifyDataSetChanged();
        assertTrue(item(vd, 0).findViewById(R.id.btn_loquiero).isEnabled());
        assertTrue(item(vd, 0).findViewById(R.id.distancia_viaje).isEnabled());
    }
}
