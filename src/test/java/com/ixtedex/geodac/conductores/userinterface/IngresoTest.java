/*
 * Exercises the app's entry path under Robolectric: the launcher activity OnboardingGps and its
 * permission results, LoginActivity's outcome for several vehicle, driver and password triples,
 * the remember-data checkbox and what it leaves in the Preferencias file, the update notice, and
 * the About screen reached from PrincipalActivity's menu. Each test runs between abrirCentral and
 * cerrarCentral. The assertions read what DispatchCentral recorded through llamadas and
 * registrosPushy, together with the intents the activities started. Logins and dialogs are driven
 * through the statically imported Anfitrion helpers, and mensajeTrasLogin and textos are local
 * helpers.
 */
package com.ixtedex.geodac.conductores.userinterface;

import static com.ixtedex.geodac.conductores.Anfitrion.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ixtedex.geodac.conductores.BuildConfig;
import com.ixtedex.geodac.conductores.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.fakes.RoboMenuItem;
import stubs.dispatch.DispatchCentral;

/** Onboarding, login with its answers and About, as a new user meets them. */
@RunWith(RobolectricTestRunner.class)
public class IngresoTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test and pairs with cerrarCentral in tearDown, so each test opens and
        // closes the central exactly once.
        abrirCentral();
    }

    @After
    public void tearDown() {
        cerrarCentral();
    }

    /**
     * Logs in with the given triple and reads the text of the dialog that follows. It asserts that
     * no activity was started, which means the driver stayed on the login screen. It dismisses the
     * dialog before returning, so the dialog is not left open under the next login in the same
     * test.
     */
    private static String mensajeTrasLogin(String movil, String chofer, String clave) {
        LoginActivity login = login(movil, chofer, clave);
        String mensaje = mensajeDelDialogo();
        // This null check is what lets each error case in
        // lasRespuestasDeErrorMuestranSuDialogoYNoEntran also prove that the login did not get
        // through.
        assertNull(shadowOf(login).getNextStartedActivity());
        dialogo().dismiss();
        return mensaje;
    }

    @Test
    public void onboardingPidePermisosYAbreElLogin() {
        // Resolving the launch intent from the package manager proves that OnboardingGps is the
        // app's launcher entry.
        Intent lanzador = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(OnboardingGps.class.getName(), lanzador.getComponent().getClassName());
        OnboardingGps act = Robolectric.buildActivity(OnboardingGps.class, lanzador).setup().get();
        act.findViewById(R.id.onboarding_sig).performClick();
        // Holds the permissions requested by the Next click. The same array is reused below as the
        // permission list for every simulated result.
        String[] pedidos = shadowOf(act).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(pedidos).contains(Manifest.permission.ACCESS_FINE_LOCATION));

        // A refusal explains and asks again for background location.
        int[] uno = new int[pedidos.length];
        // A new int array is all zeros, and zero equals PERMISSION_GRANTED, so index 1 is the only
        // refusal. For example, with three requested permissions this array is {0, -1, 0}.
        uno[1] = PackageManager.PERMISSION_DENIED;
        // Request code 100 is used for every simulated result in this test.
        act.onRequestPermissionsResult(100, pedidos, uno);
        assertEquals(act.getString(R.string.permisosNoConcedidos), ShadowToast.getTextOfLatestToast());
        // After the refusal, the newest request holds background location as its first entry.
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(act.isFinishing());
        // Nor does a refused fine location (the first entry) or a refused lone background request open the login.
        int[] fina = new int[pedidos.length];
        // Only index 0 is refused here, and per the comment above that entry is fine location.
        fina[0] = PackageManager.PERMISSION_DENIED;
        act.onRequestPermissionsResult(100, pedidos, fina);
        act.onRequestPermissionsResult(100, new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(act.isFinishing());

        // An all-zero array grants everything. Of the cases in this test, it is the only one that
        // starts LoginActivity and finishes the onboarding.
        act.onRequestPermissionsResult(100, pedidos, new int[pedidos.length]);
        Intent siguiente = shadowOf(act).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), siguiente.getComponent().getClassName());
        assertTrue(act.isFinishing());
    }

    @Test
    public void unChoferConocidoEntraYQuedaRegistradoParaPushes() {
        // The triple 12, 25, 1234 gets through. The extras then carry the ids the login resolved:
        // driver 2025 and vehicle 1012, while nMovil keeps the typed "12".
        LoginActivity login = login("12", "25", "1234");
        Intent intent = siguiente(login);
        assertEquals(PrincipalActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2025, intent.getIntExtra("pIdChofer", 0));
        assertEquals(1012, intent.getIntExtra("pIdMovil", 0));
        assertEquals("12", intent.getStringExtra("nMovil"));
        assertNotNull(intent.getSerializableExtra("configuraciones"));
        // After a successful login, the logueo key in the Preferencias file holds "S".
        assertEquals("S", login.getSharedPreferences("Preferencias", 0).getString("logueo", ""));
        // The push registration can arrive after the login returns, so the test waits for
        // Registrar_id_pushy_movil before counting. It then expects exactly one registration and
        // one version check.
        esperar(() -> !DispatchCentral.llamadas("Registrar_id_pushy_movil").isEmpty());
        assertEquals(1, DispatchCentral.registrosPushy.size());
        assertEquals(1, DispatchCentral.llamadas("Validar_Chofer_Version").size());
    }

    @Test
    public void lasRespuestasDeErrorMuestranSuDialogoYNoEntran() {
        // Each triple draws a different answer. A wrong password gives the validation error, and
        // driver 27 gives the other-vehicle message. Vehicle 31 gives the no-internet message.
        // Vehicle 30's debt text is compared as a literal, not as a string resource.
        assertEquals(app().getString(R.string._dlg_ErrorAlValidar), mensajeTrasLogin("12", "25", "mala"));
        assertEquals(app().getString(R.string._dlg_ChoferOtroMovil), mensajeTrasLogin("12", "27", "2727"));
        assertEquals(app().getString(R.string._dlg_sinInternet), mensajeTrasLogin("31", "25", "1234"));
        assertEquals("El móvil se encuentra con deuda.", mensajeTrasLogin("30", "25", "1234"));
    }

    @Test
    public void menosSieteEntraSinRegistrarPushes() {
        // Vehicle 32 still reaches PrincipalActivity but leaves registrosPushy empty, unlike
        // vehicle 12 in unChoferConocidoEntraYQuedaRegistradoParaPushes.
        Intent intent = siguiente(login("32", "25", "1234"));
        assertEquals(PrincipalActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(DispatchCentral.registrosPushy.isEmpty());
    }

    @Test
    public void elAvisoDeActualizacionAbreElEnlaceOContinua() {
        // With versionActual set to "99.0" in the central data, the login shows a dialog about the
        // application before entering.
        DispatchCentral.datos.addProperty("versionActual", "99.0");
        LoginActivity login = login("12", "25", "1234");
        assertTrue(mensajeDelDialogo().toLowerCase().contains("aplicación"));
        android.app.Dialog aviso = dialogo();
        // button1, the positive button, starts an ACTION_VIEW intent. The main looper is idled so
        // the click's posted work has run before the started activity is read.
        aviso.findViewById(android.R.id.button1).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(login).getNextStartedActivity().getAction());
        // button2 on the same dialog instance continues to PrincipalActivity, so both choices are
        // checked on one notice.
        aviso.findViewById(android.R.id.button2).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(PrincipalActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recordarDatosLosGuardaYLosCompletaLaProximaVez() {
        // Fills the form by hand instead of using the login helper, so the remember-data checkbox
        // can be ticked before OK is pressed.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editText_lg_movil)).setText("12");
        ((EditText) login.findViewById(R.id.editText_lg_chofer)).setText("25");
        ((EditText) login.findViewById(R.id.editText_lg_clave)).setText("1234");
        ((android.widget.CheckBox) login.findViewById(R.id.checkBox_datos)).setChecked(true);
        login.findViewById(R.id.button_lg_ok).performClick();
        // With the box ticked, OK first asks whether to save the password.
        assertEquals(login.getString(R.string._lg_guardar_contrasena), mensajeDelDialogo());
        pulsar(android.R.id.button1);
        assertNotNull(shadowOf(login).getNextStartedActivity());

        // A second LoginActivity, built from scratch, must show the saved vehicle and driver
        // numbers in its fields.
        LoginActivity otra = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("12", ((EditText) otra.findViewById(R.id.editText_lg_movil)).getText().toString());
        assertEquals("25", ((EditText) otra.findViewById(R.id.editText_lg_chofer)).getText().toString());

        // Unchecked, the stored data is cleared on the next login.
        ((android.widget.CheckBox) otra.findViewById(R.id.checkBox_datos)).setChecked(false);
        ((EditText) otra.findViewById(R.id.editText_lg_clave)).setText("1234");
        // The password is typed again. Only the vehicle and driver fields are asserted as
        // prefilled.
        otra.findViewById(R.id.button_lg_ok).performClick();
        siguiente(otra);
        // The default "x" tells a cleared value "" apart from a missing key. An empty result
        // therefore proves the login with the box unticked wrote the field empty.
        assertEquals("", otra.getSharedPreferences("Preferencias", 0).getString("movil", "x"));
    }

    @Test
    public void noGuardarLaClaveTambienEntra() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((android.widget.CheckBox) login.findViewById(R.id.checkBox_datos)).setChecked(true);
        ((EditText) login.findViewById(R.id.editText_lg_movil)).setText("12");
        ((EditText) login.findViewById(R.id.editText_lg_chofer)).setText("25");
        ((EditText) login.findViewById(R.id.editText_lg_clave)).setText("1234");
        login.findViewById(R.id.button_lg_ok).performClick();
        assertEquals(login.getString(R.string._lg_guardar_contrasena), mensajeDelDialogo());
        // button2 declines saving the password. The login still proceeds, and the stored vehicle
        // reads "" rather than the default "x".
        pulsar(android.R.id.button2);
        assertNotNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", login.getSharedPreferences("Preferencias", 0).getString("movil", "x"));
    }

    @Test
    public void acercaDeDesdeElMenuMuestraNombreYVersion() {
        PrincipalActivity ppal = entrar("12", "25", "1234").get();
        // A RoboMenuItem carrying the acercade id calls the handler directly, without inflating or
        // tapping a menu.
        ppal.onOptionsItemSelected(new RoboMenuItem(R.id.acercade));
        Intent intent = shadowOf(ppal).getNextStartedActivity();
        assertEquals(AcercaDe.class.getName(), intent.getComponent().getClassName());
        AcercaDe acerca = Robolectric.buildActivity(AcercaDe.class, intent).setup().get();
        // Gathers every text in AcercaDe's view tree, so the checks hold whichever view shows the
        // app name or the version.
        String texto = textos(acerca.getWindow().getDecorView());
        assertTrue(texto.contains(acerca.getString(R.string.app_name)));
        assertTrue(texto.contains(BuildConfig.VERSION_NAME));
    }

    /**
     * Walks the view tree depth first. A TextView, including subclasses such as Button, gives its
     * text plus a newline, and its children are not visited. A ViewGroup concatenates its children
     * in order, and any other view gives "". For example, a layout holding TextViews "A" and "B"
     * gives "A\nB\n".
     */
    private static String textos(android.view.View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                sb.append(textos(((android.view.ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
