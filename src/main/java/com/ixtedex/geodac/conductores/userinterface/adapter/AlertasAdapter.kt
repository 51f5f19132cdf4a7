/*
 * Shows a list of Mensaje objects as RecyclerView rows inflated from item_alert.
 * onCreateViewHolder inflates a row and builds a ViewHolder that finds its child views once.
 * onBindViewHolder takes the item at the given position and passes it to bind, which writes the
 * text, the desdeCentral flag, the time and, when present, the operator name into those views.
 */
package com.ixtedex.geodac.conductores.userinterface.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixtedex.geodac.conductores.R
import com.ixtedex.geodac.conductores.objetos.Mensaje

/**
 * listaAlertas is read on every count and every bind, so assigning a new list changes what later
 * binds show.
 */
class AlertasAdapter(
    var listaAlertas: List<Mensaje>,
    val alt_lista: RecyclerView
) : RecyclerView.Adapter<AlertasAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return  ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_alert, parent, false),
            listaAlertas,
            alt_lista)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val infMensaje = listaAlertas[position]
        holder.bind(infMensaje)
    }

    override fun getItemCount(): Int {
        return listaAlertas.size
    }

    class ViewHolder(view: View, mensajes: List<Mensaje>, mlista: RecyclerView): RecyclerView.ViewHolder(view){
        val Mensaje: TextView = view.findViewById(R.id.msgTextViewMensaje)
        val Recibido: TextView = view.findViewById(R.id.msgRecibido)
        val Hora: TextView = view.findViewById(R.id.msgTextViewHora)
        val globoMsj: LinearLayout = view.findViewById(R.id.item_layout_globo)
        val fondo: LinearLayout = view.findViewById(R.id.fondochat)
        val operador: TextView = view.findViewById(R.id.msgNombreOperador)

        fun bind(infMensaje: Mensaje) {
            println("listaIN"+infMensaje.id)
            Mensaje.text = infMensaje.mensaje
            // desdeCentral is written as its Boolean text, "true" or "false".
            Recibido.text = infMensaje.desdeCentral.toString()
            Hora.text = infMensaje.fechaHora
            if (infMensaje.nombreOperador != null) {
                operador.text = infMensaje.nombreOperador
                operador.visibility = View.VISIBLE
            }else{
                // Rows are recycled, so the name must be hidden here; otherwise a row without an
                // operator could keep the name shown for an earlier item.
                operador.visibility = View.GONE
            }
        }
    }
}
