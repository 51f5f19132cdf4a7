/*
 * Shows the trips a driver can apply for near the current location, fetched with
 * ObtenerViajesPostulaciones and listed through ViajesPostulacionesAdapter. onCreate reads the
 * vehicle and driver ids from the "Preferencias" preferences, then runs setView, setEvents and
 * obtenerViajes in that order: setView builds the adapter from those ids, and the other two use
 * the views and adapter it sets. A stay timer drains a progress bar and then opens
 * PrincipalActivity. A refresh button re-runs the fetch. The screen also reads shared state from
 * PrincipalActivity: its configuration, the driver's current state and the location service.
 */
package com.ixtedex.geodac.conductores.userinterface

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.ixtedex.geodac.conductores.R
import com.ixtedex.geodac.conductores.dialog.DialogPostulacion
import com.ixtedex.geodac.conductores.objetos.RtaViajesPostulaciones
import com.ixtedex.geodac.conductores.objetos.ViajePostulacion
import com.ixtedex.geodac.conductores.tasks.ObtenerViajesPostulaciones
import com.ixtedex.geodac.conductores.userinterface.adapter.ViajesPostulacionesAdapter

class ViajesDemorados : AppCompatActivity() {
    var dialogoPostulacion: DialogPostulacion = DialogPostulacion()
    /**
     * Recreated on each refresh click; it only re-enables btnActualizar five seconds later.
     */
    lateinit var timerAct: CountDownTimer
    lateinit var timerPost: CountDownTimer
    private lateinit var progress: ProgressBar
    /**
     * Remaining stay time in milliseconds shown on the progress bar; it starts at the bar's max
     * and drops by 1000 on each tick of timerPost.
     */
    private var progreso: Int = 0
    private lateinit var nroMovil: String
    private lateinit var nroChofer: String
    private lateinit var viajes: java.util.ArrayList<ViajePostulacion>
    private lateinit var dialogo: AlertDialog
    /**
     * Stay time in milliseconds, used as the total length of timerPost.
     */
    private var tiempoPermanencia: Long = 0
    private lateinit var rvViajes: RecyclerView
    private lateinit var btnAtras: FloatingActionButton
    internal lateinit var btnActualizar: FloatingActionButton
    private lateinit var adapter: ViajesPostulacionesAdapter
    private lateinit var layout_advertencia_no_disponible: LinearLayout
    private lateinit var tv_nopuedepostularse: TextView
    private lateinit var textNoViajes: TextView
    lateinit var animLQ:LottieAnimationView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_viajes_demorados)

        // The same "Preferencias" file is read again by btnAtras for the "desdeVerViaje" flag.
        val sp: SharedPreferences = getSharedPreferences("Preferencias", Context.MODE_PRIVATE)

        //Obtengo los valores de las preferencias
        nroMovil = sp.getString("pIdMovil", "-1").toString()
        nroChofer = sp.getString("pIdChofer", "-1").toString()

        viajes = ArrayList()
        // The configured value is in seconds; for example, 30 gives 30000 ms.
        tiempoPermanencia =
            (PrincipalActivity.cfg.TIEMPO_PERMANENCIA_VIAJES_POSTULACIONES * 1000).toLong()

        // setView must run first, since setEvents and obtenerViajes use the views and the adapter
        // that it creates.
        setView()

        setEvents()

        obtenerViajes()
    }

    private fun setView() {
        btnActualizar = findViewById(R.id.ButtonActualizar)
        btnAtras = findViewById(R.id.ButtonAtras)
        rvViajes = findViewById(R.id.rv_viajes)
        animLQ = findViewById(R.id.animationLQ)
        layout_advertencia_no_disponible = findViewById(R.id.ly_no_disponible)
        progress = findViewById(R.id.vd_progressBar)
        tv_nopuedepostularse = findViewById(R.id.ap_no_disp_2_viaje)
        textNoViajes = findViewById(R.id.textSinViajes)

        // Same number as tiempoPermanencia but as an Int, so the bar is scaled in milliseconds;
        // with 30 the max is 30000.
        progreso = (PrincipalActivity.cfg.TIEMPO_PERMANENCIA_VIAJES_POSTULACIONES * 1000)
        progress.max = progreso

        // The OK button's lambda is empty, so pressing it only closes the dialog. The dialog is
        // handed to the adapter, which decides when to show it.
        dialogo = AlertDialog.Builder(this)
            .setTitle(R.string._atencion)
            .setMessage(R.string._nopostulacion)
            .setPositiveButton(R.string._ok) { dialog: DialogInterface?, which: Int -> }
            .create()

        // Built over the still-empty viajes list; obtenerViajes later swaps in the fetched list.
        adapter = ViajesPostulacionesAdapter(viajes, rvViajes, nroMovil, nroChofer, this, dialogo)
    }

    private fun setEvents() {
        // Counts down the stay time in one-second ticks. When it ends, PrincipalActivity is opened
        // without finishing this one. Leaving through btnAtras cancels it first, and so does the
        // screen's end (onDestroy), as after the system back button.
        timerPost = object : CountDownTimer(tiempoPermanencia, 1000) {
            // CountDownTimer calls onTick once right at start, so the bar first shows the full
            // value, then 29000, 28000 and so on for a 30000 max.
            override fun onTick(millisUntilFinished: Long) {
                progress.progress = progreso
                progreso = progreso - 1000
            }

            override fun onFinish() {
                progress.progress = 0
                val intent = Intent(this@ViajesDemorados, PrincipalActivity::class.java)
                startActivity(intent)
            }
        }.start()

        // Each refresh greys out and disables the button, hides the "no trips" text and fetches
        // again. timerAct then restores the button and its maker_celeste tint after 5000 ms.
        btnActualizar.setOnClickListener {
            btnActualizar.isEnabled = false
            textNoViajes.visibility = View.GONE
            btnActualizar.backgroundTintList = ColorStateList.valueOf(
                resources.getColor(R.color.maker_grisoscuro)
            )
            obtenerViajes()
            timerAct = object : CountDownTimer(5000, 1000) {
                override fun onTick(millisUntilFinished: Long) {}
                override fun onFinish() {
                    btnActualizar.isEnabled = true
                    btnActualizar.backgroundTintList = ColorStateList.valueOf(
                        resources.getColor(R.color.maker_celeste)
                    )
                }
            }.start()
        }

        btnAtras.setOnClickListener {  view->
            timerPost.cancel()
            val sp = view.context.getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
            // When "desdeVerViaje" is true, the screen just finishes and the screen below it in
            // the back stack shows. Otherwise PrincipalActivity is opened before finishing.
            if (!sp.getBoolean("desdeVerViaje", false)) {
                val intent = Intent(view.context, PrincipalActivity::class.java)
                startActivity(intent)
            }
            finish()
        }

        rvViajes.adapter = adapter

        // Muestra el aviso de por qué el chofer no puede postularse según su estado
        when (PrincipalActivity.idEstadoActual) {
            PrincipalActivity.EST_CON_VIAJE -> {
                tv_nopuedepostularse.text = getString(R.string._ap_no_puede_postularse_con_viaje)
                layout_advertencia_no_disponible.visibility = View.VISIBLE
            }
            PrincipalActivity.EST_OCUPADO -> {
                // In the occupied state, a second trip gets its own message. Without a second
                // trip, the general message shows only when flagNoDisp is false. When flagNoDisp
                // is true and there is no second trip, the warning is hidden.
                if (!PrincipalActivity.flagNoDisp && !PrincipalActivity.tieneSegundoViaje) {
                    tv_nopuedepostularse.text = getString(R.string._ap_no_puede_postularse)
                    layout_advertencia_no_disponible.visibility = View.VISIBLE
                } else if (PrincipalActivity.tieneSegundoViaje) {
                    tv_nopuedepostularse.text = getString(R.string._ap_no_puede_postularse_con_2do_viaje)
                    layout_advertencia_no_disponible.visibility = View.VISIBLE
                } else {
                    layout_advertencia_no_disponible.visibility = View.GONE
                }
            }
            PrincipalActivity.EST_NO_DISP -> {
                tv_nopuedepostularse.text = getString(R.string._ap_no_puede_postularse)
                layout_advertencia_no_disponible.visibility = View.VISIBLE
            }
            else -> {
                layout_advertencia_no_disponible.visibility = View.GONE
            }
        }
    }

    fun obtenerViajes() {
        animLQ.visibility = View.VISIBLE
        animLQ.playAnimation()
        // The location is read from the service at call time, so every refresh sends the latest
        // coordinates as strings.
        val latitud = PrincipalActivity.mService.mLocation.latitude.toString()
        val longitud = PrincipalActivity.mService.mLocation.longitude.toString()

        val listener: ObtenerViajesPostulaciones.listenerViajesPostulacion =
            object : ObtenerViajesPostulaciones.listenerViajesPostulacion {

                override fun onFinish(listaViajesPostulacion: RtaViajesPostulaciones?) {
                    // On a null response the block is skipped, so the loading animation stays
                    // visible and the list is left as it was.
                    listaViajesPostulacion?.let {
                        viajes = it.viajesPostulaciones
                        if(listaViajesPostulacion.viajesPostulaciones.isEmpty()){
                            textNoViajes.visibility = View.VISIBLE
                            Toast.makeText(
                                this@ViajesDemorados,
                                "No hay viajes disponibles",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        animLQ.visibility = View.GONE
                        // The adapter gets the new list, and reattaching it makes the RecyclerView
                        // rebuild its rows from that list.
                        adapter.listaViajes = listaViajesPostulacion.viajesPostulaciones
                        rvViajes.adapter = adapter
                    }
                }
            }

        val obtenerViajes =
            ObtenerViajesPostulaciones(nroMovil, latitud, longitud, this, listener)
        // Starts the request; the result comes back through the listener's onFinish.
        obtenerViajes.execute()
    }

    override fun onDestroy() {
        super.onDestroy()
        timerPost.cancel()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Replaces the vehicle id with the "nroMovil" extra of the new intent, so later calls to
        // obtenerViajes send that value.
        nroMovil = getIntent().getExtras()!!.getString("nroMovil")!!
    }
}
