/*
 * Builds the about screen in code, with no layout resource: a vertical, centred column holding the
 * app's name in large text above the version name taken from the build configuration.
 */
package com.ixtedex.geodac.conductores.userinterface;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixtedex.geodac.conductores.BuildConfig;
import com.ixtedex.geodac.conductores.R;

/**
 * About screen opened from the menus: the app's name and version.
 */
public class AcercaDe extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);

        TextView nombre = new TextView(this);
        // setText with a resource id resolves the string from the app's resources, so the shown
        // name follows app_name for the device's language.
        nombre.setText(R.string.app_name);
        nombre.setTextSize(24);
        nombre.setGravity(Gravity.CENTER);

        TextView version = new TextView(this);
        version.setText("Versión " + BuildConfig.VERSION_NAME);
        version.setTextSize(16);
        version.setGravity(Gravity.CENTER);

        layout.addView(nombre);
        layout.addView(version);
        setContentView(layout);
    }
}
