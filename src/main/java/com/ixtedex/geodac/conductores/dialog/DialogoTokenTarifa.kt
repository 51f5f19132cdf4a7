/*
 * Asks for a numeric code, a token or a tariff chosen by tipo, sends it to the central, and runs a
 * countdown on a progress bar meanwhile. onCreateDialog binds the views, then asignarEventos sets
 * the icon, text, length limit and duration, wires both buttons and starts the timer that dismiss
 * and onDismiss cancel.
 */
package com.ixtedex.geodac.conductores.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.CountDownTimer
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.ixtedex.geodac.conductores.R
import com.ixtedex.geodac.conductores.tasks.EnviarMensajeACentralDialogo
import com.ixtedex.geodac.conductores.userinterface.PrincipalActivity

/**
 * Callers must set tipo, ctx, nroMovil and the matching tiempoToken or tiempoTarifa, in seconds,
 * before showing. The builder takes the host activity, which a dialog the system recreates also has.
 */
class DialogoTokenTarifa(): DialogFragment() {
    lateinit var v: View
    @JvmField var tipo : String? = null
    /**
     * Countdown length in milliseconds, taken from the chosen seconds value; it stays 0 when tipo
     * is neither *T nor *C, so the timer finishes at once.
     */
    var tiempo : Long = 0
    /**
     * Value drawn on the next tick, in milliseconds, starting from the same number as the bar's
     * maximum.
     */
    var progreso = 0
    lateinit var timer: CountDownTimer
    @JvmField var ctx: Context? = null
    var chofer : String? = null
    @JvmField var nroMovil : String? = null
    @JvmField var tiempoToken = 0
    @JvmField var tiempoTarifa = 0

    lateinit var tv_texto: TextView
    lateinit var et_tokentarifa: EditText
    lateinit var btn_aceptar: Button
    lateinit var btn_volver: Button
    lateinit var iv_icon: ImageView
    lateinit var progressAuto: ProgressBar

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity(), R.style.AppTheme_Flotante)
        val inflater = requireActivity().layoutInflater
        v = inflater.inflate(R.layout.dialog_token, null)

        levantarXML(v)
        asignarEventos()

        builder.setCancelable(true)
        builder.setView(v)
        return builder.create()
    }

    override fun dismiss() {
        super.dismiss()
        timer.cancel()
    }

    // Every way out stops the countdown, or it would close this dialog's next showing early.
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        timer.cancel()
    }

    private fun levantarXML(v: View) {
        tv_texto = v.findViewById(R.id.dt_tv_texto)
        et_tokentarifa = v.findViewById(R.id.dt_et_token)
        btn_aceptar = v.findViewById(R.id.dt_btn_aceptar)
        btn_volver = v.findViewById(R.id.dt_btn_rechazar)
        iv_icon = v.findViewById(R.id.dt_icon)
        progressAuto = v.findViewById(R.id.dt_progressAuto)
    }

    private fun asignarEventos() {
        et_tokentarifa.inputType = InputType.TYPE_CLASS_NUMBER
        et_tokentarifa.requestFocus()
        if (tipo == "*T"){
            iv_icon.setImageResource(R.drawable.ic_token)
            tv_texto.text = getText(R.string._textoToken)
            et_tokentarifa.filters = arrayOf(InputFilter.LengthFilter(4))
            // A tiempoToken of 30 gives 30000 ms, with progreso and the bar's maximum both 30000,
            // so the bar starts full.
            tiempo = tiempoToken.toLong()*1000
            progreso = (tiempoToken*1000)
            progressAuto.max = (tiempoToken*1000)
        }else if(tipo == "*C"){
            iv_icon.setImageResource(R.drawable.ic_tarifa)
            tv_texto.text = getText(R.string._textoTarifa)
            // A tariff code takes at most two digits, against four for a token.
            et_tokentarifa.filters = arrayOf(InputFilter.LengthFilter(2))
            tiempo = tiempoTarifa.toLong()*1000
            progreso = (tiempoTarifa*1000)
            progressAuto.max = (tiempoTarifa*1000)
        }

        btn_aceptar.setOnClickListener {
            // Prefix and typed digits are joined, so tipo *T with 1234 sends *T1234; an empty
            // field sends the prefix alone.
            val codigo = "$tipo${et_tokentarifa.text}"
            val listener = object : EnviarMensajeACentralDialogo.completeListener{
                override fun onFinish(rta: Int?) {
                    // A null reply does nothing; a positive one closes the dialog, and any other
                    // keeps it open for a retry.
                    rta?.let {
                        if (rta > 0){
                            // The reply can arrive after the host has saved its state, where a
                            // plain dismiss would throw.
                            dismissAllowingStateLoss()
                            Toast.makeText(ctx!!,"C\u00f3digo env\u00edado correctamente.",Toast.LENGTH_SHORT).show()
                        }else {
                            Toast.makeText(ctx!!,"Error al enviar el c\u00f3digo, por favor reintente.",Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
            EnviarMensajeACentralDialogo(nroMovil!!,codigo,"",ctx!!,listener).execute()
        }

        btn_volver.setOnClickListener {
            dismiss()
        }

        // Counts the remaining time down on the progress bar, one step per second
        timer = object : CountDownTimer(tiempo, 1000) {
            override  fun  onTick ( millisUntilFinished:Long ) {
                progressAuto.progress = progreso
                // Each tick draws the current value first and then lowers it by one second, so
                // from 30000 the bar shows 30000, 29000 and onward.
                progreso-=1000
            }
            override fun onFinish() {
                progressAuto.progress = 0
                // Closes on its own only while PrincipalActivity.actVisible is true; otherwise the
                // dialog stays open with an empty bar.
                if (PrincipalActivity.actVisible){
                    dismiss()
                }
            }
        }.start()
    }

}
