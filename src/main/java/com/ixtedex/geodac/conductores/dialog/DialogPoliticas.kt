/*
 * Shows a terms dialog built from the dialog_terminos layout and stores the answer in
 * SharedPreferences under aceptoTerminos. onCreateDialog inflates the view, levantarXML binds its
 * widgets, then asignarEventos styles them and wires the listeners, an order that matters because
 * asignarEventos reads the lateinit views. The checkbox drives botonOK and the accept button's
 * tint; rejecting stores false and closes, confirming with the box ticked stores true and opens
 * Mensajeria, and the link text opens the policy page.
 */
package com.ixtedex.geodac.conductores.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.ixtedex.geodac.conductores.R
import com.ixtedex.geodac.conductores.userinterface.Mensajeria

/**
 * The caller sets ctx and nroMovilInterno before showing the dialog. The builder takes the host
 * activity, which a dialog the system recreates also has, and the number is forwarded to
 * Mensajeria.
 */
class DialogPoliticas() : DialogFragment(){

    // Atributos
    lateinit var v: View
    @JvmField var ctx: Context? = null
    lateinit var icono: ImageView
    lateinit var btnAceptar: Button
    lateinit var btnRechazar: Button
    lateinit var progressBar: ProgressBar
    lateinit var titulo: TextView
    lateinit var comentarios: TextView
    lateinit var chkPoliticas: CheckBox
    lateinit var pagina: TextView
    @JvmField var nroMovilInterno: String? = null
    /**
     * Mirrors the checkbox; confirming works only while it is true, and it starts false to match
     * the grey accept button.
     */
    var botonOK = false


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        //Build the dialog
        val builder = AlertDialog.Builder(requireActivity(), R.style.AppTheme_Flotante)
        val inflater = requireActivity().layoutInflater
        v = inflater.inflate(R.layout.dialog_terminos, null)

        //Programo los campos
        levantarXML(v)
        asignarEventos()
        builder.setCancelable(false)
        builder.setView(v)
        builder.setCancelable(false)
        return builder.create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
    }

    private fun asignarEventos(){
        icono.imageTintList = ColorStateList.valueOf(resources.getColor(R.color.maker_verde))
        btnRechazar.text = "Volver"
        btnAceptar.text = "Confirmar"

        // Initial state: checkbox and policy link shown, progress bar hidden, accept button grey
        // because nothing is ticked yet.
        chkPoliticas.visibility = View.VISIBLE
        pagina.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
        btnAceptar.backgroundTintList =
                ColorStateList.valueOf(resources.getColor(R.color.maker_grisoscuro))

        // The listener reads isChecked after the click has toggled it, so botonOK and the green or
        // grey tint follow the box.
        chkPoliticas.setOnClickListener{
            if(chkPoliticas.isChecked) {
                botonOK = true
                btnAceptar.backgroundTintList =
                        ColorStateList.valueOf(resources.getColor(R.color.maker_verde))
            }
            else{
                botonOK = false
                btnAceptar.backgroundTintList =
                        ColorStateList.valueOf(resources.getColor(R.color.maker_grisoscuro))
            }
        }

        // One editor is shared by both buttons. Each button's handler calls apply().
        val prefs = requireActivity().getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        val editor = prefs.edit();

        btnRechazar.setOnClickListener{
            Toast.makeText(activity, "Terminos rechazados", Toast.LENGTH_SHORT).show()
            // Rejection is written as an explicit false rather than removing the key.
            editor.putBoolean("aceptoTerminos", false);
            editor.apply();
            dismiss()
        }
        btnAceptar.setOnClickListener{
            // Confirming without the box ticked only shows a toast and keeps the dialog open.
            if(botonOK) {
                editor.putBoolean("aceptoTerminos", true);
                Toast.makeText(activity, "Terminos aceptados", Toast.LENGTH_SHORT).show()
                val intent = Intent(activity, Mensajeria::class.java)
                // nroMovilInterno is forwarded as the nroMovil extra; if the caller never set it,
                // the extra is null.
                intent.putExtra("nroMovil", nroMovilInterno);
                startActivity(intent)
                dismiss()
            }
            else {
                Toast.makeText(activity, "Debe aceptar los terminos para confirmar",
                        Toast.LENGTH_SHORT).show()
            }
            // Runs after either branch; when the box was not ticked nothing was put for this
            // click.
            editor.apply();
        }

        pagina.setOnClickListener{
            // ACTION_VIEW leaves it to the system to choose the app that opens the policy page.
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse("http://conductores.example/app/politicasConductores.html")
            startActivity(i)
        }
    }

    /**
     * Binds the inflated widgets into the lateinit fields; touching any of them before this runs
     * throws.
     */
    private fun levantarXML(rootView: View){
        icono = rootView.findViewById(R.id.error_dialog_icon)
        btnAceptar = rootView.findViewById(R.id.av_btn_aceptar)
        btnRechazar = rootView.findViewById(R.id.av_btn_rechazar)
        titulo = rootView.findViewById(R.id.av_tx_acepta)
        comentarios = rootView.findViewById(R.id.av_tx_comentario)
        chkPoliticas = rootView.findViewById(R.id.check_politicas)
        pagina = rootView.findViewById(R.id.av_tx_terminos)
        progressBar = rootView.findViewById(R.id.progressAuto)

    }
}
