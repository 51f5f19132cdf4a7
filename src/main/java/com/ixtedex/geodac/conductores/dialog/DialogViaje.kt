/*
 * Presents an incoming trip offer with its address, optional comments, accept and reject buttons,
 * and a progress bar that drains over a configured time while tone and vibration alert the driver.
 * ctx and every lateinit String field must be assigned before the dialog is created, because
 * onCreateDialog reads them through asignarEventos and the vibrator lookup. Either button, or the
 * timer running out, sends a RespuestaOfrecimiento with the trip data, carrying "true" for
 * acceptance or "false" for rejection. Dismissing cancels the timer, so an answered offer is not
 * also rejected on expiry.
 */
package com.ixtedex.geodac.conductores.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Vibrator
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.ixtedex.geodac.conductores.R
import com.ixtedex.geodac.conductores.funciones.Funciones
import com.ixtedex.geodac.conductores.funciones.PushReceiver
import com.ixtedex.geodac.conductores.tasks.RespuestaOfrecimiento
import com.ixtedex.geodac.conductores.userinterface.PrincipalActivity

class DialogViaje : DialogFragment() {
    @JvmField var ctx: Context? = null
    lateinit var v: View
    lateinit var btnAceptar: Button
    lateinit var btnRechazar: Button
    lateinit var timerViaje: CountDownTimer
    lateinit var progressAuto: ProgressBar
    lateinit var direccion: TextView
    lateinit var comentarios: TextView
    lateinit var direccionViaje: String
    lateinit var comentariosViaje: String
    lateinit var direccionCercana: String
    lateinit var idViaje: String
    lateinit var idMovil: String
    lateinit var domicilioAMostrar: String
    lateinit var latitudViaje: String
    lateinit var longitudViaje: String
    @JvmField var esComentarioVisible: Boolean = false
    @JvmField var timerVencido = false

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(ctx, R.style.AppTheme_Flotante)
        val inflater = requireActivity().layoutInflater
        v = inflater.inflate(R.layout.dialog_viaje, null)
        levantarXML(v)
        dialogoViajeActivo = true
        asignarEventos()
        builder.setCancelable(false)
        builder.setView(v)
        // Stops the push receiver's persistence timer; the !! requires that timer to be non-null
        // when this dialog opens.
        PushReceiver.tmrPersistencia!!.cancel()
        // This later call overrides the earlier setCancelable(false) on the builder.
        builder.setCancelable(true)
        val notification = Uri.parse("android.resource://" + requireContext().applicationContext
            .packageName + "/" + R.raw.a_to_the_point)
        val tono = RingtoneManager.getRingtone(ctx, notification)
        val vibrador = ctx?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // Read as a vibration pattern: no delay, vibrate 100 ms, pause 200 ms, vibrate 300 ms,
        // pause 400 ms. The -1 passed below plays it once without repeating.
        val patronVibrador = longArrayOf(0, 100, 200, 300, 400)
        timerViaje = object : CountDownTimer((PrincipalActivity.cfg.TIEMPO_DIALOGO.toLong() * 1000), 1000) {
            // Steps down by 1000 per tick, on the same scale as the progress bar's max.
            var progreso = PrincipalActivity.cfg.TIEMPO_DIALOGO * 1000
            override fun onTick(millisUntilFinished: Long) {
                progressAuto.progress = progreso
                // Alerts on the first tick, where progreso still holds its start value, and
                // whenever the whole seconds left form a multiple of 5. For example, with
                // TIEMPO_DIALOGO 15, the first tick reports about 14 s and rings through the
                // progreso check; ticks around 10 s and 5 s left ring again.
                if (millisUntilFinished / 1000 % 5 == 0.toLong() || progreso == PrincipalActivity.cfg.TIEMPO_DIALOGO * 1000) {
                    // Restarts the tone if the previous alert is still sounding.
                    if (tono.isPlaying) tono.stop()
                    vibrador.vibrate(patronVibrador, -1)
                    tono.play()
                }

                progreso -= 1000
            }

            override fun onFinish() {
                progressAuto.progress = 0
                // Running out of time counts as a rejection and sends the "false" response.
                rechazarViaje()
                if (PrincipalActivity.actVisible) {
                    dismiss()
                } else {
                    // While PrincipalActivity is not visible, the dialog is left open and the
                    // expiry is only recorded in timerVencido.
                    timerVencido = true
                }
            }
        }.start()
        return builder.create()
    }


    private fun asignarEventos() {
        verDireccionYComentarios()
        timerVencido = false

        btnAceptar.setOnClickListener {
            aceptarViaje()
            dismiss()
        }
        btnRechazar.setOnClickListener {
            rechazarViaje()
            dismiss()
        }
    }

    private fun verDireccionYComentarios() {
        comentarios.setText(comentariosViaje)
        if (esComentarioVisible) {
            comentarios.visibility = View.VISIBLE
        } else {
            comentarios.visibility = View.GONE
        }
        // For the address, domicilioAMostrar is shown when it is non-empty. Otherwise
        // direccionCercana is shown, but only while the current state is EST_OCUPADO. In any other
        // case, including a null state, the field is hidden and cleared.
        if (domicilioAMostrar.length == 0) {
            if (PrincipalActivity.idEstadoActual == null || PrincipalActivity.idEstadoActual != PrincipalActivity.EST_OCUPADO) {
                direccion.visibility = View.GONE
                direccion.text = ""
            } else {
                direccion.visibility = View.VISIBLE
                direccion.text = direccionCercana
            }
        } else {
            direccion.visibility = View.VISIBLE
            direccion.text = domicilioAMostrar
        }
    }

    private fun levantarXML(v: View) {
        btnAceptar = v.findViewById<Button>(R.id.av_btn_aceptar)
        btnRechazar = v.findViewById<Button>(R.id.av_btn_rechazar)
        direccion = v.findViewById<TextView>(R.id.av_tx_direccion)
        comentarios = v.findViewById<TextView>(R.id.av_tx_comentario)
        progressAuto = v.findViewById<ProgressBar>(R.id.progressAuto)
        // With this max, the bar starts full at the timer's first tick and empties as progreso
        // drops.
        progressAuto.max = PrincipalActivity.cfg.TIEMPO_DIALOGO * 1000
    }


    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        timerViaje.cancel()
        dialogoViajeActivo = false
    }

    fun rechazarViaje() {
        // Without a connection, no response is sent and the toast is the only result.
        if (Funciones.hayInternet(context)) {
            val respuestaOfrecimiento = RespuestaOfrecimiento(
                "false",
                idViaje,
                idMovil,
                direccionViaje,
                comentariosViaje,
                latitudViaje,
                longitudViaje,
                context
            )
            respuestaOfrecimiento.execute()
        } else {
            Toast.makeText(
                context, R.string._dlg_sinInternet,
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun aceptarViaje() {
        var preferencias = ctx?.getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
        // Guarda el ID del viaje aceptado bajo una clave distinta según el estado actual
        if (PrincipalActivity.idEstadoActual == null || PrincipalActivity.idEstadoActual != PrincipalActivity.EST_LIBRE) {
            // Any state other than EST_LIBRE, null included, stores the ID under idviaje2. If ctx
            // is null, the safe calls skip the save entirely. The ID is saved even when there is
            // no internet to send the acceptance.
            preferencias?.edit()?.putString("idviaje2", idViaje)?.apply()
        } else {
            preferencias?.edit()?.putString("idviaje", idViaje)?.apply()
        }
        if (Funciones.hayInternet(context)) {
            val respuestaOfrecimiento: RespuestaOfrecimiento = RespuestaOfrecimiento(
                "true",
                idViaje,
                idMovil,
                direccionViaje,
                comentariosViaje,
                latitudViaje,
                longitudViaje,
                context
            )
            respuestaOfrecimiento.execute()
        } else {
            Toast.makeText(
                context, R.string._dlg_sinInternet,
                Toast.LENGTH_LONG
            ).show()
        }
    }

    companion object {
        /**
         * Set to true in onCreateDialog and to false in onDismiss.
         */
        var dialogoViajeActivo = false
    }
}
