/*
 * Covers the chat screen Mensajeria as reached from PrincipalActivity through the terms dialog
 * that gates it. It also covers the alerts panel, the token and manual fare dialog, and
 * MensajesAdapter reusing a row. setUp logs vehicle 12 in for every test and keeps the resulting
 * PrincipalActivity in ppal. Pushes are simulated as broadcasts with the "pushy.me" action,
 * followed by idling the main looper so the receivers have run before any assertion. The
 * enMensajeria flag lives in PushReceiver's companion and outlasts a test, so tearDown resets it
 * before closing the central.
 */
package com.ixtedex.geodac.conductores.userinterface;

import static com.ixtedex.geodac.conductores.Anfitrion.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ixtedex.geodac.conductores.R;
import com.ixtedex.geodac.conductores.funciones.PushReceiver;
import com.ixtedex.geodac.conductores.objetos.Mensaje;
import com.ixtedex.geodac.conductores.userinterface.adapter.MensajesAdapter;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import stubs.dispatch.DispatchCentral;

/** Messaging with the central, the alerts panel, fare and token codes. */
@RunWith(RobolectricTestRunner.class)
public class MensajeriaTest {

    /**
     * Set anew in setUp for each test. All helpers that open screens or read the bottom bar work
     * from it.
     */
    private PrincipalActivity ppal;

    @Before
    public void setUp() throws Exception {
        abrirCentral();
        // entrar returns an activity controller, and get() yields the PrincipalActivity.
        ppal = entrar("12", "25", "1234").get();
    }

    @After
    public void tearDown() {
        // Cleared before closing the central, so the next test starts with the flag off.
        PushReceiver.Companion.setEnMensajeria(false);
        cerrarCentral();
    }

    /** A push as the Pushy SDK delivers it: a chat message with an operator, else an alert. */
    private static void push(String id, String mensaje, String operador) {
        // setPackage restricts delivery to this app's receivers. The extras mirror a push:
        // message, time 10:30, id, trip 0 and type 0.
        Intent push = new Intent("pushy.me").setPackage(app().getPackageName())
                .putExtra("mensaje", mensaje).putExtra("hora", "10:30").putExtra("id", id)
                .putExtra("idviaje", "0").putExtra("tipo", "0");
        // Only a chat message carries operador. Passing null sends the push as an alert.
        if (operador != null) push.putExtra("operador", operador);
        app().sendBroadcast(push);
        // Receivers run on the main looper, so it is idled before the broadcast's effects are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Accepts the terms in DialogPoliticas and opens Mensajeria with the intent it starts. */
    private Mensajeria abrirMensajeria(boolean desdeLaBarra) {
        // setSelectedItemId fires the bottom bar's selection listener, the same path a tap takes.
        if (desdeLaBarra) barra().setSelectedItemId(R.id.bar_in_chat);
        else ppal.findViewById(R.id.im_butMsg).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // dialogPoliticas is a field of PrincipalActivity. Its dialog is read after idling, once
        // the click's posted work has run.
        Dialog terminos = ppal.dialogPoliticas.getDialog();
        // The box is ticked before accept is pressed. sinTerminosAceptadosNoSeAbreLaMensajeria
        // shows that accept alone leaves the dialog open.
        terminos.findViewById(R.id.check_politicas).performClick();
        terminos.findViewById(R.id.av_btn_aceptar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(ppal).getNextStartedActivity();
        assertEquals(Mensajeria.class.getName(), intent.getComponent().getClassName());
        // Builds Mensajeria from the intent PrincipalActivity started, so the extras the screen
        // receives are the app's own.
        return Robolectric.buildActivity(Mensajeria.class, intent).setup().get();
    }

    private BottomNavigationView barra() {
        return ppal.findViewById(R.id.bottom_barrainferior);
    }

    /**
     * measure and layout with a 480 by 4000 area make the RecyclerView create its rows; without
     * layout, getChildCount would be 0. Each row's text is followed by '|'. For example, rows "A"
     * and "B" give "A|B|", and an empty list gives "".
     */
    private static String textos(RecyclerView rv) {
        rv.measure(0, 0);
        rv.layout(0, 0, 480, 4000);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rv.getChildCount(); i++)
            sb.append(((TextView) rv.getChildAt(i).findViewById(R.id.msgTextViewMensaje)).getText()).append('|');
        return sb.toString();
    }

    @Test
    public void elChoferAceptaLosTerminosEnviaUnMensajeYLoVeJuntoAlDeLaCentral() {
        push("501", "Buen día, móvil 12", "Operador Ana");
        // The chat badge appears after a chat push while Mensajeria is closed.
        assertTrue(barra().getBadge(R.id.bar_in_chat).isVisible());
        Mensajeria msj = abrirMensajeria(false);
        shadowOf(Looper.getMainLooper()).idle();
        // Opening Mensajeria hides the badge, and the accepted terms are saved in aceptoTerminos.
        assertFalse(barra().getBadge(R.id.bar_in_chat).isVisible());
        assertTrue(ppal.getSharedPreferences("Preferencias", 0).getBoolean("aceptoTerminos", false));
        RecyclerView lista = msj.findViewById(R.id.msj_lista);
        assertEquals("Buen día, móvil 12|", textos(lista));

        ((EditText) msj.findViewById(R.id.msgEditText)).setText("Voy en camino");
        msj.findViewById(R.id.msgButtonEnviar).performClick();
        // Sending is asynchronous, so the test waits for the adapter to hold two items.
        esperar(() -> msj.adapter.getItemCount() == 2);
        assertEquals("Buen día, móvil 12|Voy en camino|", textos(lista));
        assertEquals("Voy en camino", DispatchCentral.mensajes.get(0).get("mensaje").getAsString());
        // The chofer field is sent as "(driver id) name", with the id 2025 from the login.
        assertEquals("(2025) Juan Pérez", DispatchCentral.mensajes.get(0).get("chofer").getAsString());

        // A chat push while the screen is open refreshes the list.
        push("502", "Recibido", "Operador Ana");
        // No wait is needed here, because push already idled the main looper.
        assertEquals("Buen día, móvil 12|Voy en camino|Recibido|", textos(lista));

        // The keyboard's Done sends one character.
        ((EditText) msj.findViewById(R.id.msgEditText)).setText("k");
        ((EditText) msj.findViewById(R.id.msgEditText)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The fourth item is the single character "k" sent with Done. By contrast, "a" sent with
        // the button is rejected in unMensajeCortoOUnoQueLaCentralRechazaNoSeGuarda.
        esperar(() -> msj.adapter.getItemCount() == 4);

        // Delete, after confirming, empties the conversation.
        msj.findViewById(R.id.ib_eliminar).performClick();
        // button1 confirms the deletion, after which the list shows no rows.
        pulsar(android.R.id.button1);
        assertEquals("", textos(lista));
    }

    @Test
    public void unaFilaDeMensajeDeFlotaReusadaParaUnoPropioNoMuestraElIconoDeFlota() {
        // Exercises the adapter directly, without the central or the Mensajeria screen.
        Mensaje flota = new Mensaje();
        flota.setMensaje("Aviso a la flota");
        flota.setDesdeCentral(true);
        // A central message of type 1 is the case that shows the fleet icon.
        flota.setTipo(1);
        Mensaje propio = new Mensaje();
        propio.setMensaje("Voy en camino");
        propio.setDesdeCentral(false);
        propio.setLeido(true);
        RecyclerView rv = new RecyclerView(ppal);
        rv.setLayoutManager(new LinearLayoutManager(ppal));
        MensajesAdapter adapter = new MensajesAdapter(java.util.List.of(flota, propio), rv);
        // One ViewHolder is bound twice to simulate recycling. The second bind, for an own
        // message, must reset the icon to GONE.
        MensajesAdapter.ViewHolder fila = adapter.onCreateViewHolder(rv, 0);
        adapter.onBindViewHolder(fila, 0);
        assertEquals(View.VISIBLE, fila.getIcFlota().getVisibility());
        adapter.onBindViewHolder(fila, 1);
        assertEquals(View.GONE, fila.getIcFlota().getVisibility());
    }

    @Test
    public void reabiertaConOtroMovilEnviaConEse() {
        Mensajeria msj = abrirMensajeria(false);
        // onNewIntent with nroMovil 15 changes the vehicle number used by later sends.
        msj.onNewIntent(new Intent(ppal, Mensajeria.class).putExtra("nroMovil", "15"));
        ((EditText) msj.findViewById(R.id.msgEditText)).setText("Voy en camino");
        msj.findViewById(R.id.msgButtonEnviar).performClick();
        esperar(() -> msj.adapter.getItemCount() == 1);
        assertEquals("15", DispatchCentral.llamadas("Enviar_mensaje_a_central_id").get(0).get("_nroMovil"));
    }

    @Test
    public void sinTerminosAceptadosNoSeAbreLaMensajeria() {
        ppal.findViewById(R.id.im_butMsg).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog terminos = ppal.dialogPoliticas.getDialog();
        // Confirm without the box checked leaves the dialog open; the link opens the policy page.
        terminos.findViewById(R.id.av_btn_aceptar).performClick();
        assertTrue(terminos.isShowing());
        assertNull(shadowOf(ppal).getNextStartedActivity());
        // The terms link starts an ACTION_VIEW intent.
        terminos.findViewById(R.id.av_tx_terminos).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(ppal).getNextStartedActivity().getAction());
        // Reject closes the dialog and leaves aceptoTerminos false.
        terminos.findViewById(R.id.av_btn_rechazar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(terminos.isShowing());
        assertFalse(ppal.getSharedPreferences("Preferencias", 0).getBoolean("aceptoTerminos", false));

        // Reached some other way (a notification), Mensajeria closes itself.
        Intent intent = new Intent(ppal, Mensajeria.class).putExtra("nroMovil", "12");
        // Started directly without accepted terms, Mensajeria finishes during setup.
        Mensajeria msj = Robolectric.buildActivity(Mensajeria.class, intent).setup().get();
        assertTrue(msj.isFinishing());
    }

    @Test
    public void unMensajeCortoOUnoQueLaCentralRechazaNoSeGuarda() {
        Mensajeria msj = abrirMensajeria(false);
        EditText texto = msj.findViewById(R.id.msgEditText);
        // A one-character text is refused locally with a toast, and no Enviar_mensaje_a_central_id
        // call is recorded.
        texto.setText("a");
        msj.findViewById(R.id.msgButtonEnviar).performClick();
        assertEquals(msj.getString(R.string._msg_no_hay_texto), ShadowToast.getTextOfLatestToast());
        assertTrue(DispatchCentral.llamadas("Enviar_mensaje_a_central_id").isEmpty());

        // Blank text reaches the central, which answers 0: the text is put back.
        texto.setText("   ");
        msj.findViewById(R.id.msgButtonEnviar).performClick();
        esperar(() -> msj.getString(R.string._msg_no_pudo_enviar_mensaje).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("   ", texto.getText().toString());
        assertEquals(0, msj.adapter.getItemCount());

        // The clear button empties the box.
        msj.findViewById(R.id.btn_borrar).performClick();
        assertEquals("", texto.getText().toString());
    }

    @Test
    public void losMensajesPredefinidosSeTraenUnaVezYUnToqueLosEscribe() {
        Mensajeria msj = abrirMensajeria(true);
        ListView sugerencias = msj.findViewById(R.id.lv_sugerencias);
        msj.findViewById(R.id.btn_sugerencias).performClick();
        // The suggestions load asynchronously. Each entry reads "number - text".
        esperar(() -> sugerencias.getAdapter() != null);
        assertEquals("1 - Estoy en camino", sugerencias.getAdapter().getItem(0));
        // The second click hides the list and the third shows it again. A single recorded
        // Obtener_Mensajes_Predefinidos call shows the list is fetched only once.
        msj.findViewById(R.id.btn_sugerencias).performClick();
        assertEquals(View.GONE, sugerencias.getVisibility());
        msj.findViewById(R.id.btn_sugerencias).performClick();
        assertEquals(View.VISIBLE, sugerencias.getVisibility());
        assertEquals(1, DispatchCentral.llamadas("Obtener_Mensajes_Predefinidos").size());

        // Tapping position 1 writes the second suggestion into the box and hides the list.
        sugerencias.performItemClick(null, 1, 1);
        assertEquals("2 - Llegué al domicilio", ((EditText) msj.findViewById(R.id.msgEditText)).getText().toString());
        assertEquals(View.GONE, sugerencias.getVisibility());

        // A kept answer that is no list gives no suggestions.
        msj.getSharedPreferences("Preferencias", 0).edit().putString("mensajesPredefinidos", "{\"_mensaje\":\"Estoy en camino\"}").commit();
        // The saved mensajesPredefinidos value now holds a JSON object instead of a list. The
        // button then gives an adapter with zero items.
        msj.findViewById(R.id.btn_sugerencias).performClick();
        assertEquals(0, sugerencias.getAdapter().getCount());
    }

    @Test
    public void elPanelDeAlertasMuestraLasAlertasYLasBorra() {
        View panel = ppal.findViewById(R.id.alert_Bar);
        // The item is read from ppal.menu, the inflated menu, so changes to its icon can be
        // observed.
        MenuItem alertas = ppal.menu.findItem(R.id.alertas);
        ppal.onOptionsItemSelected(alertas);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // With no alerts, the empty-list view shows.
        assertEquals(View.VISIBLE, ppal.noListaAlertas.getVisibility());
        ppal.findViewById(R.id.alertas_x).performClick();
        assertEquals(View.GONE, panel.getVisibility());

        push("601", "Corte de calle en Av. Mayo", null);
        push("602", "Lluvia intensa en zona norte", null);
        // The pending-alert icon is set after alerts arrive. Opening the panel switches it back to
        // the plain icon.
        assertEquals(R.drawable.ic_alert_pend, shadowOf(alertas.getIcon()).getCreatedFromResId());
        ppal.onOptionsItemSelected(alertas);
        assertEquals(R.drawable.ic_alert, shadowOf(alertas.getIcon()).getCreatedFromResId());
        RecyclerView lista = ppal.findViewById(R.id.alertas_lista);
        assertEquals(View.GONE, ppal.noListaAlertas.getVisibility());
        // The second alert is listed first, so alerts appear newest first.
        assertEquals("Lluvia intensa en zona norte|Corte de calle en Av. Mayo|", textos(lista));
        // A tap on the screen hides the panel.
        ppal.findViewById(R.id.layout_ppal).performClick();
        // A tap on layout_ppal hides the panel.
        assertEquals(View.GONE, panel.getVisibility());

        ppal.onOptionsItemSelected(alertas);
        ppal.findViewById(R.id.alertas_borrar).performClick();
        // Confirming the deletion hides the panel. Reopening it shows the empty-list view again.
        pulsar(android.R.id.button1);
        assertEquals(View.GONE, panel.getVisibility());
        ppal.onOptionsItemSelected(alertas);
        assertEquals(View.VISIBLE, ppal.noListaAlertas.getVisibility());
    }

    @Test
    public void unTokenDesdeElMenuLlegaALaCentral() {
        ppal.onOptionsItemSelected(new RoboMenuItem(R.id.token));
        shadowOf(Looper.getMainLooper()).idle();
        // dialogTokenTarifa serves both the token dialog and the fare dialog.
        Dialog dialogo = ppal.dialogTokenTarifa.getDialog();
        ((EditText) dialogo.findViewById(R.id.dt_et_token)).setText("4321");
        dialogo.findViewById(R.id.dt_btn_aceptar).performClick();
        esperar(() -> !dialogo.isShowing());
        assertEquals("Código envíado correctamente.", ShadowToast.getTextOfLatestToast());
        // The token goes to the central as a message: "*T" followed by the code.
        assertEquals("*T4321", DispatchCentral.mensajes.get(0).get("mensaje").getAsString());

        // The fare dialog opened next keeps its own full time (30 s).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The fare dialog opens 10 s after the token dialog and is still showing 25 s later. That
        // is 35 s after the first dialog, beyond the 30 s limit, so the fare dialog's time started
        // when it opened.
        ppal.onOptionsItemSelected(new RoboMenuItem(R.id.tarifa_manual));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog tarifa = ppal.dialogTokenTarifa.getDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertTrue(tarifa.isShowing());
    }

    @Test
    public void unCodigoDeTarifaRechazadoPideReintentarYElDialogoSeCierraSolo() {
        ppal.onOptionsItemSelected(new RoboMenuItem(R.id.tarifa_manual));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialogo = ppal.dialogTokenTarifa.getDialog();
        ((EditText) dialogo.findViewById(R.id.dt_et_token)).setText("7");
        // Code "7" is refused. A toast starting "Error al enviar" appears, the dialog stays open
        // for a retry and no message is stored.
        dialogo.findViewById(R.id.dt_btn_aceptar).performClick();
        esperar(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error al enviar"));
        assertTrue(dialogo.isShowing());
        assertTrue(DispatchCentral.mensajes.isEmpty());

        // After 31 s, past the 30 s limit, the dialog closes by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse(dialogo.isShowing());
    }
}
