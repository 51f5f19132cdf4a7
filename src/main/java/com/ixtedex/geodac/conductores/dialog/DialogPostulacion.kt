/*
 * Shows a non-cancelable waiting dialog with an animation and a fixed message while a trip
 * application is processed, and closes it after a configured time. onCreateDialog inflates the
 * layout, sets the shared dialogoPostulacionActivo flag and starts a one-second countdown. Near
 * the end, the timer swaps in the error animation. When the timer finishes, it dismisses the
 * dialog, or, if PrincipalActivity is not visible, it only sets
 * PrincipalActivity.postulacionResuelta. onDismiss stops the timer and clears the flag.
 */
package com.ixtedex.geodac.conductores.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.airbnb.lottie.LottieAnimationView
import com.ixtedex.geodac.conductores.R
import com.ixtedex.geodac.conductores.userinterface.PrincipalActivity

class DialogPostulacion() : DialogFragment() {
    @JvmField var ctx: Context? = null
    lateinit var v: View
    @JvmField var rta = false
    lateinit var tvDialogoPostulacion: TextView
    private var tiempoVencimiento: Long = 0
    private var yaCambioAnimacion = false
    lateinit var timerPostulacion: CountDownTimer
    lateinit var animacion: LottieAnimationView

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity(), R.style.AppTheme_Flotante)
        val inflater = requireActivity().layoutInflater
        v = inflater.inflate(R.layout.dialog_rtapostulacion, null)
        levantarXML(v)
        dialogoPostulacionActivo = true
        yaCambioAnimacion = false
        builder.setCancelable(false)
        builder.setView(v)
        // The configured value is in seconds and is converted to milliseconds; for example, 10
        // gives 10000 ms, counted down in one-second ticks.
        tiempoVencimiento = (PrincipalActivity.cfg.TIEMPO_VENCIMIENTO_POSTULACION * 1000).toLong()
        timerPostulacion = object : CountDownTimer(tiempoVencimiento, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Fires on the first tick that reports under 2200 ms left, about two seconds
                // before the end. yaCambioAnimacion stops later ticks from reloading and
                // restarting the error animation.
                if (millisUntilFinished < 2200 && !yaCambioAnimacion) {
                    animacion.setAnimation(R.raw.animation_error)
                    animacion.playAnimation()
                    yaCambioAnimacion = true
                }
            }

            override fun onFinish() {
                if (PrincipalActivity.actVisible) {
                    yaCambioAnimacion = false
                    dialogoPostulacionActivo = false
                    dismiss()
                } else {
                    PrincipalActivity.postulacionResuelta = true
                }
            }
        }.start()
        return builder.create()
    }



    private fun levantarXML(v: View) {
        animacion = v.findViewById(R.id.animationView)
        tvDialogoPostulacion = v.findViewById<TextView>(R.id.post_tv_texto)
        tvDialogoPostulacion.setText("Aguarde mientras procesamos su viaje..")
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Cancelling before clearing the flag keeps onFinish from running after the dialog has
        // been dismissed.
        timerPostulacion.cancel()
        dialogoPostulacionActivo = false
        super.onDismiss(dialog)
    }

    companion object {
        var dialogoPostulacionActivo = false
    }
}
