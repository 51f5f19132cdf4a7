/*
 * Onboarding screen that, on a button press, asks for battery-optimization exemption, exact-alarm
 * scheduling and the runtime permissions the app needs, picking the permission set by Android
 * version. Answers from the permission dialog arrive in onRequestPermissionsResult under request
 * code 100. Only when every answer is a grant does the flow go on to LoginActivity and finish this
 * screen. On any denial it shows a toast and, for multi-permission answers, asks for background
 * location by itself, while faltanPermisos records whether something is still missing.
 */
package com.ixtedex.geodac.conductores.userinterface

import android.Manifest
import android.app.AlarmManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.ixtedex.geodac.conductores.R
import com.ixtedex.geodac.conductores.tasks.GrabarEventoMensaje
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class OnboardingGps: AppCompatActivity() {

    private lateinit var btnSig: Button
    /**
     * Set true on each creation and cleared only when a permission answer contains nothing but
     * grants.
     */
    private var faltanPermisos = false
    private lateinit var permisos: Array<String>
    private lateinit var permisos2: Array<String>
    private lateinit var permisos3: Array<String>
    private lateinit var permisos4: Array<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        faltanPermisos = true

        setContentView(R.layout.onboarding_gps)
        btnSig = findViewById(R.id.onboarding_sig)

        //PARA 29 o menos
        permisos = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
        )

        // Same as permisos without ACCESS_BACKGROUND_LOCATION; background location is asked for
        // alone from onRequestPermissionsResult.
        permisos2 = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
        )

        // POST_NOTIFICATIONS only exists from API 33; API 30 to 32 ask permisos2 instead.
        permisos3 = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.POST_NOTIFICATIONS,
        )

        // Adds the exact-alarm permissions to permisos3; used from API 34 up.
        permisos4 = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.SCHEDULE_EXACT_ALARM,
            Manifest.permission.USE_EXACT_ALARM,
        )

        btnSig.setOnClickListener{
            //REVISO QUE PERMISOOPTBAT
            try {
                // The caller decides through the permisoOptBat extra; when it is absent it
                // defaults to true, so the battery settings screen opens only when the extra is
                // explicitly false.
                val permisoOptBat = intent.getBooleanExtra("permisoOptBat", true)
                if(!permisoOptBat) {//PIDO EL PERMISO DE OPTIMIZAR
                    val intent = Intent()
                    intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                    intent.data = Uri.parse("package:$packageName")
                    startActivity(intent)
                }
            }catch (e: Exception){
                val fecha = SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.getDefault()).format(Calendar.getInstance().time)
                 // A failure opening that screen is reported as an event with the current
                 // timestamp instead of stopping the flow, so the alarm and permission steps still
                 // run.
                 GrabarEventoMensaje("-1", "-1", 1000, fecha, "ERROR AL PEDIR PERMISOS DE OPTIMIZACION DE BATERIA", this, null).execute()
            }

            // On API 33 and up, the exact-alarm settings screen opens only when the alarm service
            // exists and exact alarms are not yet allowed; otherwise this is just logged.
            val alarmManager = ContextCompat.getSystemService(this, AlarmManager::class.java)
            // android 13 o mas
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && alarmManager != null && !alarmManager.canScheduleExactAlarms()) {
                val intent = Intent()
                intent.action = Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM
                startActivity(intent)
            } else {
                Log.d("MainActivity", "onCreate: can schedule it")
            }


            // Up to API 29 background location goes in the same request as the rest; from API 30 a
            // set without it is used, so API 34 asks for permisos4.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {//android 10 o menos //QUE PIDA PERMISOS
                ActivityCompat.requestPermissions(this,permisos,100)//100 es el código de respuesta
            } else {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) { //android 13 o menos //QUE PIDA PERMISOS
                    ActivityCompat.requestPermissions(this,if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) permisos3 else permisos2,100)//100 es el código de respuesta
                } else { //Android 14 (API 34) para arriba
                    ActivityCompat.requestPermissions(this,permisos4,100)//100 es el código de respuesta
                }
                ActivityCompat.requestPermissions(this,permisos2,100)//100 es el código de respuesta
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Log.d("permisos", false.toString())
        // Only answers to code 100 with at least one result are handled; an empty result array, as
        // when the dialog is interrupted, changes nothing.
        if(requestCode==100 && grantResults.isNotEmpty()) {
            // PERMISO CONCEDIDO
            faltanPermisos = false
            // Every result decides faltanPermisos, the first entry and a lone background one too.
            for (i in grantResults.indices) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    faltanPermisos = true
                    break
                }
            }
            // Example: five permissions answered with one denial leave faltanPermisos true, so the
            // toast shows and background location is then requested alone; its one-entry answer
            // cannot trigger another request because permissions.size is 1.
            if(faltanPermisos==false){//están todos los permisos, lanzo el main
                // finish() removes the onboarding from the back stack, and the return skips the
                // rest of the handler.
                val inte = Intent(this, LoginActivity::class.java)
                startActivity(inte)
                finish()
                return
            }else{
                // Background location is requested alone with code 100; if that lone request is
                // refused too, the screen stays and its button asks again.
                Toast.makeText(this, R.string.permisosNoConcedidos, Toast.LENGTH_SHORT).show()
                //PERMISO ACCESO EN 2do PLANO
                if (permissions.size > 1) ActivityCompat.requestPermissions(this,
                    arrayOf(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                    100
                )//100 es el código de respuesta
            }
        }
    }

}
