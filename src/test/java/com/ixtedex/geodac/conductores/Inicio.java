package com.ixtedex.geodac.conductores;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start of the program here (README: mvn -B test -Dtest=Inicio), kept out of the normal test
 * run. It does the host's part: the dispatch stand-in up, then the launcher activity the manifest
 * names, as a user's tap on the icon would open it; it prints the screen that shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Inicio {

    @Test
    public void iniciar() throws Exception {
        Anfitrion.abrirCentral();
        try {
            Intent lanzador = Anfitrion.app().getPackageManager()
                    .getLaunchIntentForPackage(Anfitrion.app().getPackageName());
            Activity pantalla = Robolectric.buildActivity(
                    Class.forName(lanzador.getComponent().getClassName()).asSubclass(Activity.class), lanzador)
                    .setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== " + pantalla.getClass().getSimpleName());
            imprimir(pantalla.getWindow().getDecorView());
        } finally {
            Anfitrion.cerrarCentral();
        }
    }

    private static void imprimir(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) imprimir(((ViewGroup) v).getChildAt(i));
    }
}
