/*
 * Displays a chat as RecyclerView rows from mensajes_item, one per Mensaje in listaMensajes.
 * onCreateViewHolder builds a holder that finds its views once, and onBindViewHolder passes the
 * item at the position to bind. bind fills the text, time and operator name, then styles the row
 * by direction. Messages with desdeCentral set sit at the start, with a background chosen by tipo
 * and no status icon. Other messages sit at the end, with a status icon chosen from leido and
 * estadoMsj.
 */
package com.ixtedex.geodac.conductores.userinterface.adapter

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixtedex.geodac.conductores.R
import com.ixtedex.geodac.conductores.objetos.Mensaje

class MensajesAdapter(
    var listaMensajes: List<Mensaje>,
    val mjs_lista: RecyclerView
) : RecyclerView.Adapter<MensajesAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return  ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.mensajes_item, parent, false),
            listaMensajes,
            mjs_lista)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val infMensaje = listaMensajes[position]
        holder.bind(infMensaje)
    }

    override fun getItemCount(): Int {
        return listaMensajes.size
    }

    class ViewHolder(view: View, mensajes: List<Mensaje>, mlista: RecyclerView): RecyclerView.ViewHolder(view){
        val Mensaje: TextView = view.findViewById(R.id.msgTextViewMensaje)
        val Recibido: TextView = view.findViewById(R.id.msgRecibido)
        val Hora: TextView = view.findViewById(R.id.msgTextViewHora)
        val globoMsj: LinearLayout = view.findViewById(R.id.item_layout_globo)
        val fondo: LinearLayout = view.findViewById(R.id.fondochat)
        val operador: TextView = view.findViewById(R.id.msgNombreOperador)
        val leido: ImageView = view.findViewById(R.id.msgLeido)
        /**
         * Each branch of bind sets the visibility of both leido and icFlota, so a recycled holder
         * never keeps icons from the message it showed before.
         */
        val icFlota: ImageView = view.findViewById(R.id.ic_flota)

        fun bind(infMensaje: Mensaje) {
            Mensaje.text = infMensaje.mensaje
            Recibido.text = infMensaje.desdeCentral.toString()
            Hora.text = infMensaje.fechaHora
            if (infMensaje.nombreOperador != null) {
                operador.text = infMensaje.nombreOperador
                operador.visibility = View.VISIBLE
            }else{
                operador.visibility = View.GONE
            }

            if (infMensaje.desdeCentral){
                globoMsj.setHorizontalGravity(Gravity.START)
                // A fresh LayoutParams is built on each bind. The bubble spans the full width, and
                // the margins, in pixels, offset it from one side: incoming rows get 0 on the left
                // and 50 on the right, and outgoing rows get the reverse.
                val layoutParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                layoutParams.setMargins(0, 10, 50, 10) //(int left, int top, int right, int bottom);
                globoMsj.layoutParams = layoutParams
                // tipo: 1 = fleet message, 2 = emergency
                when (infMensaje.tipo) {
                    1 -> {
                        fondo.setBackgroundResource(R.drawable.chat_rec_flota)
                        icFlota.visibility = View.VISIBLE
                    }
                    2 -> {
                        fondo.setBackgroundResource(R.drawable.chat_rec_emg)
                        icFlota.visibility = View.GONE
                    }
                    else -> {
                        // Any other tipo, such as 0 or a negative value, falls to the plain
                        // chat_rec background without the fleet icon.
                        fondo.setBackgroundResource(R.drawable.chat_rec)
                        icFlota.visibility = View.GONE
                    }
                }
                // Incoming messages never show a delivery state.
                leido.visibility = View.GONE
            }else{
                globoMsj.setHorizontalGravity(Gravity.END)
                val layoutParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                layoutParams.setMargins(50, 10, 0, 10) //(int left, int top, int right, int bottom);
                globoMsj.layoutParams = layoutParams
                fondo.setBackgroundResource(R.drawable.chat_env)
                // This overrides the visibility set from nombreOperador above, so the operator
                // name is never shown on outgoing messages, nor the fleet icon.
                operador.visibility = View.GONE
                icFlota.visibility = View.GONE
                leido.visibility = View.VISIBLE
                // The read flag wins over estadoMsj, so a read message with estadoMsj 3 still
                // shows msj_est_leido rather than msj_est_x. An unread message with an estadoMsj
                // outside 1 to 3 gets the same icon as 1.
                if (infMensaje.leido) leido.setImageResource(R.drawable.msj_est_leido)
                else {
                    // estadoMsj: 1 = received, 2 = sent, 3 = failed
                    when (infMensaje.estadoMsj) {
                        1 -> leido.setImageResource(R.drawable.msj_est_recibido)
                        2 -> leido.setImageResource(R.drawable.msj_est_enviado)
                        3 -> leido.setImageResource(R.drawable.msj_est_x)
                        else -> leido.setImageResource(R.drawable.msj_est_recibido)
                    }
                }
            }
        }
    }
}
