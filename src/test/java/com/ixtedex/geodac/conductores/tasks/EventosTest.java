/*
 * Checks that events recorded at DispatchCentral carry the signed-in driver and mobile. It also
 * checks that EnvioEventoPersistente keeps retrying an event through an alarm until the central
 * accepts it. setUp opens the central and signs in as mobile 12 with driver 25. evento returns the
 * first recorded event of a type, and alarma returns the alarm whose PendingIntent targets
 * EventAlarmReceiver, or null when none is scheduled.
 */
package com.ixtedex.geodac.conductores.tasks;

import static com.ixtedex.geodac.conductores.Anfitrion.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.SystemClock;

import com.google.gson.JsonObject;
import com.ixtedex.geodac.conductores.userinterface.PrincipalActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import stubs.dispatch.DispatchCentral;

/** Events recorded at the central, and the persistent one retried until the central takes it. */
@RunWith(RobolectricTestRunner.class)
public class EventosTest {

    private PrincipalActivity act;

    @Before
    public void setUp() throws Exception {
        abrirCentral();
        act = entrar("12", "25", "1234").get();
    }

    @After
    public void tearDown() {
        cerrarCentral();
    }

    private static JsonObject evento(int tipo) {
        // Returns the first event of the type, or null, which the tests use as the not-yet-arrived
        // signal to wait on.
        for (JsonObject e : DispatchCentral.eventos) if (e.get("tipo").getAsInt() == tipo) return e;
        return null;
    }

    private static ShadowAlarmManager alarmas() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    private static ShadowAlarmManager.ScheduledAlarm alarma() {
        for (ShadowAlarmManager.ScheduledAlarm a : alarmas().getScheduledAlarms())
            if (a.operation != null && EnvioEventoPersistente.Companion.EventAlarmReceiver.class.getName()
                    .equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
                return a;
        return null;
    }

    @Test
    public void losEventosLleganALaCentralYSinIdsSeUsanLosGuardados() {
        // Entering service for the first time records event 119 (GrabarEvento).
        esperar(() -> evento(119) != null);
        // The sign-in's event carries driver 2025 and mobile 1012.
        assertEquals("2025", evento(119).get("chofer").getAsString());
        assertEquals(1012, evento(119).get("movil").getAsInt());

        // A one-element array lets the callback lambda store the result, since a lambda cannot
        // assign a local variable.
        Boolean[] rta = new Boolean[1];
        // Empty strings are passed for the driver and mobile, yet the recorded event carries 2025
        // and 1012, the ids already stored by the app.
        new GrabarEventoMensaje("", "", 1004, "2025-01-01 10:00:00.000", "trama corta", act, r -> rta[0] = r).execute();
        esperar(() -> rta[0] != null);
        assertTrue(rta[0]);
        assertEquals("2025", evento(1004).get("chofer").getAsString());
        assertEquals(1012, evento(1004).get("movil").getAsInt());
        assertEquals("trama corta", evento(1004).get("mensaje").getAsString());
    }

    @Test
    public void unEventoRechazadoSeReintentaCada5sHastaQueLaCentralLoAcepta() throws Exception {
        // With the central stopped, the first attempt fails and leaves a retry alarm scheduled.
        DispatchCentral.stop();
        EnvioEventoPersistente.Companion.set("2025", "1012", 45, "2025-01-01 10:00:00.000", "4321", act);
        EnvioEventoPersistente.Companion.run(0);
        // A new process: only the alarm's intent still holds the event.
        EnvioEventoPersistente.Companion.setMensaje(null);
        EnvioEventoPersistente.Companion.setTimestamp(null);
        alarmas().fireAlarm(alarma());
        // The failed retry schedules the next try 5 s after now.
        esperar(() -> alarma() != null);
        assertEquals(SystemClock.elapsedRealtime() + 5000, alarma().triggerAtTime);

        DispatchCentral.start();
        // Once the central is back, the firing delivers the event with its original message and
        // timestamp and leaves no alarm behind.
        alarmas().fireAlarm(alarma());
        esperar(() -> evento(45) != null);
        assertEquals("4321", evento(45).get("mensaje").getAsString());
        assertEquals("2025-01-01 10:00:00.000", evento(45).get("fechaHora").getAsString());
        assertNull(alarma());
    }
}
