/*
 * Robolectric tests of the control module on the audio jack, from identification at login through
 * a shift in service. Each test opens the dispatch central and a ModuloControl with a fixed
 * serial, plugs it into the app and sends frames. The app's reactions are read from screen fields,
 * PrincipalActivity statics and what DispatchCentral recorded: events, state changes and calls.
 * The app answers through background tasks and alarms, so the helpers run the main looper until a
 * condition holds or fire due alarms by hand. Every test ends by closing the central and the
 * screens it opened.
 */
package com.ixtedex.geodac.conductores.audiodata;

import static com.ixtedex.geodac.conductores.Anfitrion.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixtedex.geodac.conductores.R;
import com.ixtedex.geodac.conductores.tasks.EnvioEventoPersistente;
import com.ixtedex.geodac.conductores.userinterface.LoginActivity;
import com.ixtedex.geodac.conductores.userinterface.PrincipalActivity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import stubs.dispatch.DispatchCentral;
import stubs.modulo.ModuloControl;

/** The control module on the audio jack; every frame travels as line audio through AudioInput and AudioDecoder. */
@RunWith(RobolectricTestRunner.class)
public class ModuloControlTest {

    /**
     * A new module for each test, so a serial, state or counter changed by one test does not reach
     * the next.
     */
    private ModuloControl modulo;

    @Before
    public void setUp() throws Exception {
        // Must come first: it grants the permissions and binds the location service that the
        // screens need.
        abrirCentral();
        modulo = new ModuloControl("1A2B3C4D5E6F");
    }

    @After
    public void tearDown() {
        // Also stops the audio decode loop and destroys the main screens, which would otherwise
        // answer the next test's broadcasts.
        cerrarCentral();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String estado(LoginActivity login) {
        return ((TextView) login.findViewById(R.id.estadoModCtrl)).getText().toString();
    }

    private static LoginActivity aceptar(LoginActivity login, String movil) {
        ((EditText) login.findViewById(R.id.editText_lg_movil)).setText(movil);
        ((EditText) login.findViewById(R.id.editText_lg_chofer)).setText("25");
        ((EditText) login.findViewById(R.id.editText_lg_clave)).setText("1234");
        login.findViewById(R.id.button_lg_ok).performClick();
        return login;
    }

    /** The login screen, then the module plugged in. */
    private ActivityController<LoginActivity> abrirLogin() {
        // setup takes the login through create, start and resume, so it is on screen before the
        // module is plugged in.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        modulo.enchufar(app(), true);
        idle();
        return login;
    }

    /** Vehicle 15 in service with the module plugged in and its input recording. */
    private PrincipalActivity enServicio() {
        ActivityController<LoginActivity> login = abrirLogin();
        // A frame before accepting, so the login already holds the detected serial that it passes
        // to the main screen.
        modulo.enviar();
        idle();
        Intent intent = siguiente(aceptar(login.get(), "15"));
        // The login pauses before the main screen is built and stops after it resumes, the order
        // Android uses when one activity starts another.
        login.pause();
        PrincipalActivity p = Robolectric.buildActivity(PrincipalActivity.class, intent).setup().get();
        login.stop().destroy();
        // Robolectric hands the sticky plug state over inside registerReceiver, during onCreate;
        // Android queues it behind the start of the screen. It is delivered again as Android would.
        modulo.enchufar(app(), true);
        // mService is set only once the location service is bound, so the tests that follow can
        // rely on both the plug and the service.
        esperar(() -> AudioPlugDetection.audioPlugConnected && PrincipalActivity.mService != null);
        return p;
    }

    private static JsonObject evento(int tipo) {
        JsonObject[] e = new JsonObject[1];
        // reduce((a, b) -> b) keeps the last matching event, so a repeated type yields the latest
        // one; the wait ends on the first match and fails after the 60 s limit of esperar.
        esperar(() -> (e[0] = DispatchCentral.eventos.stream().filter(x -> x.get("tipo").getAsInt() == tipo)
                .reduce((a, b) -> b).orElse(null)) != null);
        return e[0];
    }

    private static long cuantos(int tipo) {
        // Counts without waiting, so it sees only what has arrived so far.
        return DispatchCentral.eventos.stream().filter(x -> x.get("tipo").getAsInt() == tipo).count();
    }

    private static JsonObject ultimoCambio(int estado) {
        esperar(() -> DispatchCentral.cambiosEstado.stream().anyMatch(c -> c.get("estado").getAsInt() == estado));
        // The wait above guarantees a match, so get() cannot fail here.
        return DispatchCentral.cambiosEstado.stream().filter(c -> c.get("estado").getAsInt() == estado).reduce((a, b) -> b).get();
    }

    /** Lets the given wall-clock time pass (the app measures these gaps with the system clock). */
    private static void pasar(long ms) {
        long desde = System.currentTimeMillis();
        // Waits through esperar, not a sleep, so the main looper keeps running and queued work is
        // done during the gap.
        esperar(() -> System.currentTimeMillis() - desde >= ms);
    }

    /** Fires the app's pending alarm for the given receiver, as the system does when it is due. */
    private static void disparar(Class<?> receptor) {
        ShadowAlarmManager alarmas = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm a : alarmas.getScheduledAlarms())
            if (a.operation != null && receptor.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) {
                alarmas.fireAlarm(a);
                idle();
                return;
            }
        // Reached only when the app has no alarm armed for that receiver.
        throw new AssertionError("no alarm for " + receptor.getSimpleName());
    }

    @Test
    public void elLoginIdentificaElModuloYElChoferEntraConSuSerie() {
        LoginActivity login = abrirLogin().get();
        ProgressBar barra = login.findViewById(R.id.progressModCtrl);
        assertEquals("Detectado Plug de Audio Conectado", estado(login));
        assertTrue(barra.isIndeterminate());

        // Set before trama() so the captured frame carries the same time as the one sent.
        modulo.horaNueva = new int[] {10, 5, 9};
        byte[] trama = modulo.trama();
        modulo.enviar();
        idle();
        assertEquals("Identificado Módulo de Control", estado(login));
        assertFalse(barra.isIndeterminate());
        // Identification turns the bar from indeterminate to full, 100.
        assertEquals(100, barra.getProgress());

        Intent intent = siguiente(aceptar(login, "15"));
        // The eight bytes after the six-byte serial reach the main screen unchanged, together with
        // the serial itself.
        assertArrayEquals(Arrays.copyOfRange(trama, 6, 14), intent.getByteArrayExtra("transModCtrl"));
        assertArrayEquals(modulo.serie, intent.getByteArrayExtra("numSerieHab"));
    }

    @Test
    public void elLoginQueVuelveDelFondoEscuchaElPlugUnaSolaVezYSigueIdentificando() {
        ActivityController<LoginActivity> login = abrirLogin();
        AudioInput antes = LoginActivity.audioInput;
        // Stopping the screen releases its audio input.
        login.pause().stop();
        assertNull(LoginActivity.audioInput);
        login.restart().resume();
        idle();
        assertNotSame(antes, LoginActivity.audioInput);
        // Exactly one headset-plug receiver after the restart: registering again on resume must
        // not leave a second one behind.
        assertEquals(1, shadowOf(app()).getReceiversForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)).size());
        modulo.enviar();
        idle();
        assertEquals("Identificado Módulo de Control", estado(login.get()));
        // Unplugging forgets the detected serial.
        modulo.enchufar(app(), false);
        idle();
        assertNull(LoginActivity.numSerieDet);
    }

    @Test
    public void enElLoginUnaTramaConCrcMaloSeDescartaYOtroModuloNoEntra() {
        LoginActivity login = abrirLogin().get();
        byte[] mala = ModuloControl.conCrc(modulo.trama());
        // Flipping the lowest bit of the last byte breaks the CRC that conCrc appended, so the
        // frame is dropped and the status text stays at plug detected.
        mala[mala.length - 1] ^= 1;
        modulo.enviar(mala);
        idle();
        assertEquals("Detectado Plug de Audio Conectado", estado(login));
        assertNull(LoginActivity.numSerieDet);

        // The module now sends another serial; it is still identified, but accepting shows a
        // dialog naming both serials, sends event 48 and starts no screen.
        System.arraycopy(new byte[] {1, 2, 3, 4, 5, 6}, 0, modulo.serie, 0, 6);
        modulo.enviar();
        idle();
        assertEquals("Identificado Módulo de Control", estado(login));
        aceptar(login, "15");
        String mensaje = mensajeDelDialogo();
        assertTrue(mensaje.contains("P: 010203040506"));
        assertTrue(mensaje.contains("C: 1A2B3C4D5E6F"));
        evento(48);
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void enServicioElPlugSeRegistraYDesenchufarloDetieneLaEntrada() {
        PrincipalActivity ppal = enServicio();
        // Persistent events go out only when their alarm fires, so the test fires it before
        // looking for the event.
        disparar(EnvioEventoPersistente.Companion.EventAlarmReceiver.class);
        evento(46);
        // With the plug in and the input recording, the plug icon value is 3; unplugged, it drops
        // to 1.
        assertEquals(3, (int) PrincipalActivity.audioplug.getValue());
        assertNotNull(LoginActivity.audioInput);

        modulo.enchufar(app(), false);
        idle();
        assertNull(LoginActivity.audioInput);
        assertFalse(AudioPlugDetection.audioPlugConnected);
        assertEquals(1, (int) PrincipalActivity.audioplug.getValue());
        // Unplugging in service also sets preOcupado and queues another persistent event, sent on
        // the next alarm.
        assertTrue(ppal.preOcupado);
        disparar(EnvioEventoPersistente.Companion.EventAlarmReceiver.class);
        evento(45);
    }

    /** The module's flag changes to a new state at the given time. */
    private void cambiar(int estado, int hora, int minuto) {
        // The current state and time move to the previous fields first, so the frame carries the
        // old and the new state with their times, which reach the central as tsAnt and tsNuevo.
        modulo.estadoAnterior = modulo.estado;
        modulo.horaAnterior = modulo.horaNueva;
        modulo.estado = estado;
        modulo.horaNueva = new int[] {hora, minuto, 0};
        modulo.enviar();
        idle();
    }

    @Test
    public void conBanderaLaTramaOcupaCobraConOdometroYLibera() {
        // The vehicle's protocol version is set to 3 in the central's data, which the odometer
        // speed and fare checks below depend on.
        DispatchCentral.movil("15").addProperty("verProtMC", 3);
        PrincipalActivity ppal = enServicio();
        // BUSY while moving: 25 counts are 3600 * 25 / 3000 = 30 km/h.
        modulo.pulsos = 1000;
        modulo.cuentaVelocidad = 25;
        // Module flag 2 leads to a change to state 3 reported to the central.
        cambiar(2, 10, 1);
        JsonObject ocupado = ultimoCambio(3);
        assertTrue(ocupado.get("tsNuevo").getAsString().endsWith(" 10:01:00"));
        assertTrue(ocupado.get("tsAnt").getAsString().endsWith(" 10:00:00"));
        // odometro_ocupado holds the pulse count at the moment of occupation, 1000, so the later
        // 7000 gives 6000 pulses travelled.
        esperar(() -> PrincipalActivity.odometro_ocupado == 1000);
        assertEquals(30, PrincipalActivity.audioDataHandler.getVelocidad());

        // 6000 pulses more are 2 km: 1200 + 20 * 120 (the fare is worked out at most every 2 s).
        pasar(2000);
        modulo.pulsos = 7000;
        modulo.enviar();
        idle();
        // Both are measured since occupation: totaldist in metres and totalcost from the fare
        // worked out above.
        assertEquals(2000, PrincipalActivity.tarifa.totaldist, 0.01);
        assertEquals(3600, PrincipalActivity.tarifa.totalcost, 0.01);

        cambiar(3, 10, 20);
        // Flag 3 while occupied opens the end-of-trip dialog; flag 1 after it closes the trip
        // through Cambiar_estado_movil_fin_viaje and returns to state 1.
        assertTrue(ppal.dialogofv.isAdded());
        cambiar(1, 10, 21);
        esperar(() -> !DispatchCentral.llamadas("Cambiar_estado_movil_fin_viaje").isEmpty());
        esperar(() -> PrincipalActivity.idEstadoActual == 1);

        // Occupied again and freed with no end-of-trip dialog: the trip ends at once.
        cambiar(2, 10, 30);
        esperar(() -> PrincipalActivity.idEstadoActual == 3);
        cambiar(1, 10, 40);
        esperar(() -> !DispatchCentral.llamadas("Cambiar_estado_movil_fin_viaje_inmediato").isEmpty());
        esperar(() -> PrincipalActivity.idEstadoActual == 1);

        // Offline, the state repeated with a new time is queued once, not once a frame.
        com.ixtedex.geodac.conductores.userinterface.PantallaPrincipalTest.sinConexion();
        modulo.horaNueva = new int[] {10, 45, 0};
        modulo.enviar();
        modulo.enviar();
        idle();
        // The offline queue is the JSON array kept under CambiosEstado in the Preferencias file,
        // so its size counts the queued changes.
        assertEquals(1, com.google.gson.JsonParser.parseString(ppal.getSharedPreferences("Preferencias", 0)
                .getString("CambiosEstado", "")).getAsJsonArray().size());
    }

    @Test
    public void conSensoresDeAsientoElIconoSigueALosSensores() {
        // With ocupacion 0 in the vehicle's data the flag feeds the seat sensors: sensoresAsiento
        // follows it while the state stays at 1.
        DispatchCentral.movil("15").addProperty("ocupacion", 0);
        enServicio();
        modulo.estado = 2;
        modulo.enviar();
        idle();
        assertEquals(2, (int) PrincipalActivity.sensoresAsiento.getValue());
        assertEquals(1, (int) PrincipalActivity.idEstadoActual);
        modulo.estado = 1;
        modulo.enviar();
        idle();
        assertEquals(1, (int) PrincipalActivity.sensoresAsiento.getValue());
        // A 13-byte frame carries no sensor byte.
        modulo.enviar(ModuloControl.conCrc(Arrays.copyOf(modulo.trama(), 13)));
        idle();
        // A missing sensor byte reads as SENS_DESCTIVADO, not as the last value received.
        assertEquals(AudioDataHandler.SENS_DESCTIVADO, (int) PrincipalActivity.sensoresAsiento.getValue());
    }

    @Test
    public void laEmergenciaSeRegistraYOtraSerieSeRechazaHastaSalirDeServicio() {
        enServicio();
        // The emergency flag raises event 10 once and sets enEmergencia, which also shortens the
        // position alarm to 5 s.
        modulo.emergencia = true;
        modulo.enviar();
        evento(10);
        esperar(() -> PrincipalActivity.enEmergencia);

        // Changing the serial's last byte makes the frames mismatch; the first one is reported as
        // event 1001 with the detected serial.
        modulo.serie[5] = 0;
        modulo.enviar();
        idle();
        assertTrue(evento(1001).get("mensaje").getAsString().contains("NSerie Det: 1A2B3C4D5E00"));
        assertEquals(1, cuantos(10));
        // The repeated mismatches make the app leave service and call System.exit(0); the security
        // manager turns that into a SecurityException, and esperar(() -> false) only keeps the
        // looper running until it is thrown.
        impedirSalidaDelProceso();
        try {
            for (int i = 0; i < 100; i++) modulo.enviar();
            esperar(() -> false);
        } catch (SecurityException e) {
            assertEquals("System.exit(0)", e.getMessage());
        } finally {
            // Removed in finally so later tests run without the exit guard.
            System.setSecurityManager(null);
        }
        evento(47);
        // Event 1001 stays at one despite the 100 frames, and leaving service is called once.
        assertEquals(1, cuantos(1001));
        assertEquals(1, DispatchCentral.llamadas("Salir_de_servicio").size());
    }

    @Test
    public void sinTramasElVigilantePoneAmarilloReiniciaLaEntradaYAvisa() {
        PrincipalActivity ppal = enServicio();
        modulo.enviar();
        // A fresh frame just before the watchdog fires keeps the plug icon at 3.
        disparar(ControlValidezAudioData.Companion.CADVReceiver.class);
        assertEquals(3, (int) PrincipalActivity.audioplug.getValue());

        // After 11 s without frames the watchdog lowers the icon to 2; its next firing replaces
        // the audio input and sends event 109, and the one after that shows the warning dialog.
        pasar(11000);
        disparar(ControlValidezAudioData.Companion.CADVReceiver.class);
        assertEquals(2, (int) PrincipalActivity.audioplug.getValue());
        AudioInput antes = LoginActivity.audioInput;
        disparar(ControlValidezAudioData.Companion.CADVReceiver.class);
        evento(109);
        assertNotSame(antes, LoginActivity.audioInput);
        // Android hands a receiver the screen that registered it; Robolectric hands its ContextImpl.
        ControlValidezAudioData.Companion.set(ppal);
        disparar(ControlValidezAudioData.Companion.CADVReceiver.class);
        assertTrue(mensajeDelDialogo().startsWith("Detectada mala comunicación con Módulo de Control."));

        // A new frame brings the icon back to 3 at the next check.
        modulo.enviar();
        disparar(ControlValidezAudioData.Companion.CADVReceiver.class);
        assertEquals(3, (int) PrincipalActivity.audioplug.getValue());
    }

    @Test
    public void enModoTecnicoLaTramaSeMuestraEnHexadecimal() {
        // tecnico set to 1 in the vehicle's data turns on the technical mode.
        DispatchCentral.movil("15").addProperty("tecnico", "1");
        PrincipalActivity ppal = enServicio();
        modulo.enviar();
        idle();
        // The label shows the frame in hex, two digits per byte padded with spaces, starting with
        // the six serial bytes.
        assertTrue(ppal.lblComent.getText().toString().startsWith(" 1A  2B  3C  4D  5E  6F  0A "));
    }
}
