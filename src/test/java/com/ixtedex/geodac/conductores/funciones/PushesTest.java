/*
 * Robolectric tests of how the main screen reacts to broadcasts shaped like Pushy pushes: trip
 * offers in each driver state, rejection by button, timeout or dismissed notification, operator
 * messages and alerts, keep-alive pushes with the link monitor's alarm, and the end of an
 * emergency. setUp opens the central, resets static state through procesoNuevo, gives the location
 * service a position and logs in. tearDown takes the screen out of the foreground before closing
 * the central. push builds and delivers each broadcast and idles the main looper. Answers to
 * offers are read from DispatchCentral.respuestasViaje, which tests clear between offers so its
 * first entry belongs to the latest one.
 */
package com.ixtedex.geodac.conductores.funciones;

import static com.ixtedex.geodac.conductores.Anfitrion.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;
import com.ixtedex.geodac.conductores.R;
import com.ixtedex.geodac.conductores.objetos.Mensaje;
import com.ixtedex.geodac.conductores.userinterface.PrincipalActivity;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import stubs.dispatch.DispatchCentral;

/** What the central pushes to a driver working on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class PushesTest {

    /**
     * Controller of the screen opened in setUp; tests use it to pause the screen, deliver new
     * intents and reach the activity.
     */
    private ActivityController<PrincipalActivity> ppal;

    /** What a new app process starts with (the tests of a class share one JVM). */
    public static void procesoNuevo() {
        // Static fields keep their values across tests in the shared JVM, so each is set back to
        // its starting value: no offer in progress, no second trip, no message count, and neither
        // dialog flagged active.
        PrincipalActivity.ofreciendoViaje = false;
        PrincipalActivity.tieneSegundoViaje = false;
        PrincipalActivity.countMensajes = 0;
        com.ixtedex.geodac.conductores.dialog.DialogViaje.Companion.setDialogoViajeActivo(false);
        com.ixtedex.geodac.conductores.dialog.DialogPostulacion.Companion.setDialogoPostulacionActivo(false);
    }

    /** A driver in service with a GPS fix, in a new process. */
    public static ActivityController<PrincipalActivity> enServicioConFix() throws Exception {
        // The central must be up before entrar logs in, and procesoNuevo must run before it so the
        // screen starts from reset statics.
        abrirCentral();
        procesoNuevo();
        Location fix = new Location("gps");
        fix.setLatitude(-34.6037);
        fix.setLongitude(-58.3816);
        // The position is put straight into servicioUbicacion, so the screen has one as soon as
        // the driver logs in.
        servicioUbicacion.mLocation = fix;
        return entrar("12", "25", "1234");
    }

    @Before
    public void setUp() throws Exception {
        ppal = enServicioConFix();
    }

    /** The screen leaves the foreground, so its observers of the app's LiveData stay quiet in later tests. */
    public static void dejar(ActivityController<PrincipalActivity> ppal) {
        // Pauses only while the screen reports itself visible, since a test such as the background
        // one may have paused it already; it is stopped in every case.
        if (PrincipalActivity.actVisible) ppal.pause();
        ppal.stop();
    }

    @After
    public void tearDown() {
        dejar(ppal);
        cerrarCentral();
    }

    /** A push as the Pushy SDK hands it over: a "pushy.me" broadcast with the payload as extras. */
    public static void push(String... clavesYValores) {
        // The action is the one Pushy broadcasts, and setPackage limits delivery to this app's
        // receivers.
        Intent intent = new Intent("pushy.me").setPackage(app().getPackageName());
        // Arguments alternate key and value; an odd count reads past the end and throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < clavesYValores.length; i += 2) intent.putExtra(clavesYValores[i], clavesYValores[i + 1]);
        app().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void ofrecer(String idViaje) {
        // The same address goes in direccion and domicilio_a_mostrar, and the comment Timbre 3B is
        // marked visible, so the tests can check both on screen.
        push("idviaje", idViaje, "direccion", "Av. Corrientes 1234", "comentarios", "Timbre 3B",
                "es_comentario_visible", "true", "latitud", "-34.604", "longitud", "-58.3856",
                "id_movil", "1012", "id", "7", "hora", "10:30", "fecha_hora_envio_viaje", "20261217 10:30:00",
                "direccion_cercana", "Corrientes al 1200", "domicilio_a_mostrar", "Av. Corrientes 1234");
    }

    public static void mensaje(String texto, String operador) {
        // Without an operator the push has no operador key, which the alert test shows turns the
        // message into an alert instead of a chat message.
        if (operador == null) push("mensaje", texto, "hora", "10:31", "id", "55", "idviaje", "0", "tipo", "0");
        else push("mensaje", texto, "hora", "10:31", "id", "55", "idviaje", "0", "operador", operador, "tipo", "0");
    }

    /** The countdown's tick brings PrincipalActivity (singleTop) up with the offer. */
    public static void traerPrincipal(ActivityController<PrincipalActivity> ppal) {
        // The offer's countdown must have started PrincipalActivity; newIntent hands that intent
        // to the existing instance, as a singleTop launch would, instead of building a new screen.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(PrincipalActivity.class.getName(), intent.getComponent().getClassName());
        ppal.newIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static NotificationManager notificaciones() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static JsonObject respuesta() {
        // Waits until the central has recorded an answer and returns the first one.
        esperar(() -> !DispatchCentral.respuestasViaje.isEmpty());
        return DispatchCentral.respuestasViaje.get(0);
    }

    private void ponerEstado(int id) {
        // The driver's own long presses: NO DISPONIBLE on the right button, OCUPADO on the occupy one.
        int boton = id == 4 ? R.id.ap_buttonNegativo : R.id.ap_buttonOcupar;
        ppal.get().findViewById(boton).performLongClick();
        esperar(() -> PrincipalActivity.idEstadoActual == id);
        esperarCambioDeEstado();
    }

    @Test
    public void unViajeOfrecidoEnLibreSeAceptaYQuedaEnPantalla() {
        ofrecer("90001");
        traerPrincipal(ppal);
        // The root view of the accept button is the offer dialog's view tree, where the address
        // field is looked up.
        View dialogo = dialogo().findViewById(R.id.av_btn_aceptar).getRootView();
        assertEquals("Av. Corrientes 1234", ((TextView) dialogo.findViewById(R.id.av_tx_direccion)).getText().toString());
        dialogo.findViewById(R.id.av_btn_aceptar).performClick();

        // The answer carries the trip id as a number with acepta true; the state then moves to 2,
        // and a second traerPrincipal delivers the next start so the screen shows the address and
        // comment.
        JsonObject r = respuesta();
        assertEquals(90001, r.get("viaje").getAsInt());
        assertTrue(r.get("acepta").getAsBoolean());
        esperar(() -> PrincipalActivity.idEstadoActual == 2);
        traerPrincipal(ppal);
        assertEquals("Av. Corrientes 1234", ((TextView) ppal.get().findViewById(R.id.ap_textviewDir)).getText().toString());
        assertEquals("Timbre 3B", ((TextView) ppal.get().findViewById(R.id.ap_textviewComent)).getText().toString());
    }

    @Test
    public void enOcupadoElViajeAceptadoEsElSegundo() {
        ponerEstado(3);
        // A trip the central does not know: it answers False and the saved state stays OCUPADO.
        ofrecer("99999");
        traerPrincipal(ppal);
        ppal.get().dialogViaje.requireDialog().findViewById(R.id.av_btn_aceptar).performClick();
        // The offer flag clearing means the answer was handled.
        esperar(() -> !PrincipalActivity.ofreciendoViaje);
        assertEquals(3, ppal.get().getSharedPreferences("Preferencias", 0).getInt("estado", 0));

        ofrecer("90001");
        traerPrincipal(ppal);
        ppal.get().dialogViaje.requireDialog().findViewById(R.id.av_btn_aceptar).performClick();
        // A known trip accepted in OCUPADO becomes the second trip: tieneSegundoViaje turns true,
        // the state stays 3, and the address is saved under direccion2.
        assertTrue(respuesta().get("acepta").getAsBoolean());
        esperar(() -> PrincipalActivity.tieneSegundoViaje);
        assertEquals(3, (int) PrincipalActivity.idEstadoActual);
        assertEquals("Av. Corrientes 1234", ppal.get().getSharedPreferences("Preferencias", 0).getString("direccion2", ""));
    }

    @Test
    public void enNoDisponibleElViajeSeRechazaConSuAviso() {
        ponerEstado(4);
        ofrecer("90001");
        traerPrincipal(ppal);
        // In NO DISPONIBLE the offer is refused at once: a toast, a negative answer and no dialog.
        assertTrue(ShadowToast.showedToast("No puede aceptar viaje en NO DISPONIBLE"));
        assertFalse(respuesta().get("acepta").getAsBoolean());
        assertNull(dialogo());
    }

    @Test
    public void rechazarOVencerElDialogoRechazaElViaje() {
        ofrecer("90001");
        traerPrincipal(ppal);
        dialogo().findViewById(R.id.av_btn_rechazar).performClick();
        assertFalse(respuesta().get("acepta").getAsBoolean());
        esperar(() -> !PrincipalActivity.ofreciendoViaje);
        // After the rejection the state is back to 1, the one the screen had before the offer.
        assertEquals(1, (int) PrincipalActivity.idEstadoActual);

        DispatchCentral.respuestasViaje.clear();
        ofrecer("90001");
        traerPrincipal(ppal);
        assertNotNull(dialogo());
        // Moving the looper clock one second past TIEMPO_DIALOGO lets the dialog's timeout run: a
        // negative answer and no dialog left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(PrincipalActivity.cfg.getTIEMPO_DIALOGO() + 1));
        assertFalse(respuesta().get("acepta").getAsBoolean());
        assertNull(dialogo());
    }

    @Test
    public void enSegundoPlanDescartarLaNotificacionOAgotarLaCuentaRechaza() throws Exception {
        // While paused the screen is not brought up: no activity start, but a notification with id
        // 1 titled NUEVO VIAJE, and the comment saved under comentarios_aux.
        ppal.pause();
        ofrecer("90001");
        assertNull(shadowOf(app()).getNextStartedActivity());
        android.app.Notification oferta = shadowOf(notificaciones()).getNotification(1);
        assertEquals("NUEVO VIAJE", shadowOf(oferta).getContentTitle());
        assertEquals("Timbre 3B", app().getSharedPreferences("Preferencias", 0).getString("comentarios_aux", ""));
        // Sending the notification's deleteIntent, as dismissing it does, gives a negative answer
        // and removes the notification.
        oferta.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(respuesta().get("acepta").getAsBoolean());
        assertTrue(shadowOf(notificaciones()).getAllNotifications().isEmpty());

        DispatchCentral.respuestasViaje.clear();
        ofrecer("90001");
        // Left alone, the countdown runs out one second after TIEMPO_NOTIFICACION and answers no.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(PrincipalActivity.cfg.getTIEMPO_NOTIFICACION() + 1));
        assertFalse(respuesta().get("acepta").getAsBoolean());

        // A second offer during the countdown replaces the first: nothing is answered until the second one times out.
        DispatchCentral.respuestasViaje.clear();
        ofrecer("90001");
        // With T = TIEMPO_NOTIFICACION: the first offer at 0 s, the second at 5 s, then T − 4
        // more, so T + 1 s after the first, past its deadline, and T − 4 s after the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ofrecer("90002");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(PrincipalActivity.cfg.getTIEMPO_NOTIFICACION() - 4));
        // The real two-second sleep gives any answer sent off the main thread time to arrive; an
        // empty list shows the first countdown was replaced.
        Thread.sleep(2000);
        assertTrue(DispatchCentral.respuestasViaje.isEmpty());
        // Five more seconds bring the second offer to T + 1 s, and only it is answered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(90002, respuesta().get("viaje").getAsInt());
    }

    private List<Mensaje> guardados(String filtro) {
        // Opens the app's database with the name and version from string resources; the version
        // string has to parse as an integer. The tests pass the filter "msj" for chat and
        // "alertas" for alerts.
        return new BaseDeDatos(app(), app().getString(R.string.DB_nombre), null,
                Integer.parseInt(app().getString(R.string.DB_version))).obtenerMensajes(filtro);
    }

    @Test
    public void unMensajeDeOperadorVaAlChatConSuContador() {
        // An operator message is stored unread, sets the chat badge to 1 and posts notification 0
        // titled MENSAJE; a second one raises the badge to 2.
        mensaje("Hola móvil 12", "Operador 1");
        List<Mensaje> chat = guardados("msj");
        assertEquals("Hola móvil 12", chat.get(0).getMensaje());
        assertFalse(chat.get(0).getLeido());
        BottomNavigationView barra = ppal.get().findViewById(R.id.bottom_barrainferior);
        assertEquals(1, barra.getBadge(R.id.bar_in_chat).getNumber());
        assertEquals("MENSAJE", shadowOf(shadowOf(notificaciones()).getNotification(0)).getContentTitle());
        mensaje("Segundo", "Operador 1");
        assertEquals(2, barra.getBadge(R.id.bar_in_chat).getNumber());

        // The central reports the messages read.
        push("mensaje_leido", "1", "id", "55", "fecha_hora", "20261217 10:40:00");
        // The mensaje_leido push carries the same id 55 and marks the stored message read.
        assertTrue(guardados("msj").get(0).getLeido());
    }

    @Test
    public void unMensajeSinOperadorEsUnaAlerta() {
        // Without operador the text goes to alertas, nothing to chat, and alertaIn goes to 1.
        mensaje("Corte en Av. Corrientes", null);
        assertEquals("Corte en Av. Corrientes", guardados("alertas").get(0).getMensaje());
        assertTrue(guardados("msj").isEmpty());
        assertEquals(1, (int) PrincipalActivity.alertaIn.getValue());

        // The text "negativo autorizado" also makes the ly_no_disp_2_viaje row visible, with the
        // text in upper case.
        mensaje("negativo autorizado", null);
        assertEquals(View.VISIBLE, ppal.get().findViewById(R.id.ly_no_disp_2_viaje).getVisibility());
        assertEquals("NEGATIVO AUTORIZADO",
                ((TextView) ppal.get().findViewById(R.id.ap_no_disp_2_viaje)).getText().toString());
    }

    /** The alarm the app set for the given receiver goes off. */
    private static void dispararAlarma(String receptor) throws Exception {
        android.app.AlarmManager alarmas = (android.app.AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // Sends the first scheduled alarm whose PendingIntent names a component ending in
        // receptor, then stops; when none matches nothing fires, but the looper is still idled.
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarmas).getScheduledAlarms())
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().endsWith(receptor)) {
                a.operation.send();
                break;
            }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void elKeepAliveEnciendeElDatoSeContestaYElMonitorLoApaga() throws Exception {
        java.text.SimpleDateFormat formato = new java.text.SimpleDateFormat("yyyyMMdd HH:mm:ss");
        String fechaHora = formato.format(new java.util.Date());
        // One sent more than 15 minutes ago is not answered.
        push("keepalive", "1", "fechahora", formato.format(new java.util.Date(System.currentTimeMillis() - 20 * 60000)));
        // A fresh keep-alive sets estadoDatos to 1 and is answered to the central with its own
        // time.
        push("keepalive", "1", "fechahora", fechaHora);
        assertEquals(1, (int) PrincipalActivity.estadoDatos.getValue());
        esperar(() -> !DispatchCentral.llamadas("Keep_Alive").isEmpty());
        // The first Keep_Alive call carries this time, which would fail had the older push been
        // answered before it.
        assertEquals(fechaHora, DispatchCentral.llamadas("Keep_Alive").get(0).get("_fechaHora"));
        // The central's record for móvil 12 keeps the same time.
        assertEquals(fechaHora, DispatchCentral.movil("12").get("keepAlive").getAsString());

        // The link monitor's alarm, as the seconds since the last keep-alive pass each threshold.
        long[] segundos = {100, 200, 400};
        int[] estados = {2, 3, 3};
        for (int i = 0; i < segundos.length; i++) {
            // Before each alarm the last keep-alive is set N seconds back: 100 s leaves
            // estadoDatos at 2, while 200 s and 400 s leave it at 3.
            PushReceiver.ControlValidezKeepAlive.Companion.setTsUltKA(System.currentTimeMillis() - segundos[i] * 1000);
            dispararAlarma("KeepAliveReceiver");
            assertEquals(estados[i], (int) PrincipalActivity.estadoDatos.getValue());
        }
        // After the last step a dialog warns of bad communication.
        assertTrue(mensajeDelDialogo().startsWith("Detectada mala comunicación"));
    }

    @Test
    public void finDeEmergenciaReprogramaLaPosicionADiezSegundos() {
        PrincipalActivity.enEmergencia = true;
        // With the emergency flag set directly, a setemergencia push with 0 clears it.
        push("setemergencia", "0");
        assertFalse(PrincipalActivity.enEmergencia);
        android.app.AlarmManager alarmas = (android.app.AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // The trigger must equal now plus 10000 ms exactly; this holds because Robolectric's clock
        // does not move between the push and the check unless the looper is idled for time.
        assertTrue(shadowOf(alarmas).getScheduledAlarms().stream().anyMatch(a -> a.getTriggerAtMs()
                == android.os.SystemClock.elapsedRealtime() + 10000 && shadowOf(a.operation).getSavedIntent()
                .getComponent().getClassName().endsWith("ServerBroadcastService$AlarmReceiver")));
    }
}
