package com.ixtedex.geodac.conductores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;


import com.ixtedex.geodac.conductores.userinterface.LoginActivity;
import com.ixtedex.geodac.conductores.userinterface.OnboardingGps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's launcher, as the manifest declares it, and the login form it leads to. */
@RunWith(RobolectricTestRunner.class)
public class ArranqueTest {

    @Test
    public void elLanzadorAbreLaPantallaDeInicioYElLoginMuestraSuFormulario() {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        Intent lanzador = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        assertNotNull(lanzador);
        assertEquals(BuildConfig.APPLICATION_ID, ctx.getPackageName());
        assertEquals(OnboardingGps.class.getName(), lanzador.getComponent().getClassName());
        Activity onboarding = Robolectric.buildActivity(OnboardingGps.class, lanzador).setup().get();
        assertNotNull(onboarding.findViewById(R.id.onboarding_sig));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(login.findViewById(R.id.editText_lg_movil) instanceof EditText);
        assertTrue(login.findViewById(R.id.editText_lg_chofer) instanceof EditText);
        assertTrue(login.findViewById(R.id.editText_lg_clave) instanceof EditText);
        assertTrue(login.findViewById(R.id.button_lg_ok) instanceof Button);
    }
}
