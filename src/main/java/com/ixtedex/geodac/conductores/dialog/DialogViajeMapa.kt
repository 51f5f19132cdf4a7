/*
 * Shows a floating dialog with a title, an address and comments, filled from caller-set strings or
 * from stored preferences depending on tipo. onCreateDialog inflates the layout, levantarXML binds
 * its views, then asignarEventos fills them and makes the reject button close the dialog.
 */
package com.ixtedex.geodac.conductores.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.ixtedex.geodac.conductores.R

class DialogViajeMapa : DialogFragment() {
    /**
     * Used both as the dialog builder's context and to open the preferences in the Pasajero case,
     * so the caller sets it before showing.
     */
    var ctxMapa: Context? = null
    var direccionString: String? = null
    var comentariosString: String? = null
    lateinit var v: View
    lateinit var titulo: TextView
    lateinit var map_btn_aceptar: Button
    lateinit var map_btn_rechazar: Button
    lateinit var direccion: TextView
    lateinit var comentarios: TextView
    /**
     * Must be assigned before the dialog is created, since asignarEventos reads it at once; Viaje
     * and Pasajero pick where the texts come from, and any other value leaves the layout's own
     * texts.
     */
    lateinit var tipo: String
    lateinit var layoutIconoViaje: FrameLayout
    lateinit var progressIcono: ProgressBar
    lateinit var icono: ImageView


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(ctxMapa,R.style.AppTheme_Flotante)
        val inflater = requireActivity().layoutInflater
        v = inflater.inflate(R.layout.info_mapa,null)
        // Views have to be bound here before asignarEventos, which writes to them.
        levantarXML(v)
        asignarEventos()
        builder.setCancelable(true)
        builder.setView(v)
        return builder.create()
    }

    private fun asignarEventos() {
        map_btn_rechazar.setOnClickListener {
            dismiss()
        }
        titulo.text = tipo
        if (this.tipo == "Viaje"){
            direccion.text = direccionString
            comentarios.text = comentariosString
            map_btn_aceptar.visibility = View.GONE

            map_btn_aceptar.setOnClickListener {
                Toast.makeText(ctxMapa,"ACEPTE UN VIAJE!", Toast.LENGTH_SHORT).show()
                dismiss()
            }
        }else if (this.tipo == "Pasajero"){
            // Reads the Preferencias file; a missing key gives an empty text, and a null ctxMapa
            // leaves both fields null.
            val pref = ctxMapa?.getSharedPreferences("Preferencias",Context.MODE_PRIVATE)
            direccion.text = pref?.getString("direccion","")
            comentarios.text = pref?.getString("comentarios","")
            map_btn_aceptar.visibility = View.GONE
        }
    }

    private fun levantarXML(v: View?) {
        titulo = v!!.findViewById(R.id.av_tx_acepta)
        map_btn_aceptar = v.findViewById(R.id.map_btn_aceptar)
        map_btn_rechazar = v.findViewById(R.id.map_btn_rechazar)
        direccion = v.findViewById(R.id.map_tx_direccion)
        comentarios = v.findViewById(R.id.map_tx_comentario)
        layoutIconoViaje = v.findViewById(R.id.map_icono_viaje)
        progressIcono = v.findViewById(R.id.progressAuto)
        icono = v.findViewById(R.id.map_dialog_icon)
    }

}
