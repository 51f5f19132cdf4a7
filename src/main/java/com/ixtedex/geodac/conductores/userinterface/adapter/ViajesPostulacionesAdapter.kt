/*
 * Lists delayed trips that a driver can apply for, one row each with address, comment, distance
 * and a payment-type badge. The adapter passes the same collaborators to every ViewHolder: the
 * vehicle and driver numbers, the owning ViajesDemorados screen and one shared AlertDialog. bind
 * fills a row and sets two click handlers. The apply button runs an InsertarPostulacion task, and
 * its result either opens PrincipalActivity to resolve the application or refreshes the list and
 * shows a refusal. The distance view opens MapaActivity. Whether a row can be used depends on
 * static driver state read from PrincipalActivity each time the row is bound.
 */
package com.ixtedex.geodac.conductores.userinterface.adapter

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixtedex.geodac.conductores.R
import com.ixtedex.geodac.conductores.objetos.ViajePostulacion
import com.ixtedex.geodac.conductores.tasks.InsertarPostulacion
import com.ixtedex.geodac.conductores.userinterface.MapaActivity
import com.ixtedex.geodac.conductores.userinterface.PrincipalActivity
import com.ixtedex.geodac.conductores.userinterface.ViajesDemorados

/**
 * getItemCount and onBindViewHolder both read listaViajes, so an adapter position is used directly
 * as an index into it.
 */
class ViajesPostulacionesAdapter(
    var listaViajes: List<ViajePostulacion>,
    var recyclerViajes: RecyclerView,
    var nroMovil: String,
    var nroChofer: String,
    var actViajesDemorados: ViajesDemorados,
    var dialogo: AlertDialog
) : RecyclerView.Adapter<ViajesPostulacionesAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The row is inflated with attachToRoot false because RecyclerView attaches item views
        // itself.
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_viajes_demorados, parent, false),
            listaViajes,
            recyclerViajes,
            nroMovil,
            nroChofer,
            actViajesDemorados,
            dialogo
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The nroMovil and nroChofer passed here are the values that the click handlers capture
        // for this row.
        holder.bind(listaViajes[position], nroMovil, nroChofer)
    }

    override fun getItemCount(): Int {
        return listaViajes.size
    }

    class ViewHolder(
        view: View,
        viajes: List<ViajePostulacion>,
        mlista: RecyclerView,
        nroMovil: String,
        nroChofer: String,
        actViajesDemorados: ViajesDemorados,
        dialogo: AlertDialog
    ) : RecyclerView.ViewHolder(view) {
        /**
         * Views are looked up once per holder. Listeners, texts and enabled states are set again
         * on every bind, so a recycled row never keeps the previous trip's handlers.
         */
        val direccion: TextView = view.findViewById(R.id.tvDireccionViaje)
        val comentario: TextView = view.findViewById(R.id.tvMensajeViaje)
        val distancia: TextView = view.findViewById(R.id.distancia_viaje)
        val btnLoquiero: Button = view.findViewById(R.id.btn_loquiero)
        val lyTipoViaje: LinearLayout = view.findViewById(R.id.ly_tipoViaje)
        val tvTipoViaje: TextView = view.findViewById(R.id.tv_tipoViaje)
        val tvDistancia: TextView = view.findViewById(R.id.distancia_viaje)
        val dialogo: AlertDialog = dialogo
        var intent: Intent = Intent(view.context, PrincipalActivity::class.java)
        val actViajesDemorados = actViajesDemorados
        val preferencias: SharedPreferences = view.context.getSharedPreferences(
            "Preferencias",
            Context.MODE_PRIVATE
        )


        fun bind(viajePostulacion: ViajePostulacion, nroMovil: String, nroChofer: String) {
            direccion.text = viajePostulacion.direccion
            comentario.text = viajePostulacion.comentarios
            distancia.text = viajePostulacion.distancia.toString() + " Km"

            // While PrincipalActivity.ofreciendoViaje is set, no application is sent and the
            // shared dialog shows a refusal instead.
            btnLoquiero.setOnClickListener { view: View ->
                if (PrincipalActivity.ofreciendoViaje) {
                    dialogo.setMessage(view.context.getString(R.string._nopostulacion_viaje))
                    dialogo.show()
                } else {
                    // The task runs asynchronously. onFinish receives its result code, which may
                    // be null.
                    InsertarPostulacion(viajePostulacion.nroViaje.toString(), nroMovil, nroChofer, view.context, object : InsertarPostulacion.listenerInsPost {
                        override fun onFinish(rta: Int?) {
                            // There are three outcomes. A result of 0 refreshes the list and shows
                            // a refusal. A result of 1 hands over to PrincipalActivity. Null or
                            // any other value, for example 2, passes the outer test but fails the
                            // inner one, so nothing happens.
                            if (rta == null || rta != 0) {
                                if (rta != null && rta == 1) {
                                    PrincipalActivity.postulacionResuelta = false
                                    // The screen's application timer is stopped before
                                    // PrincipalActivity opens with the resolviendoPostulacion
                                    // flag.
                                    actViajesDemorados.timerPost.cancel()
                                    intent = Intent(view.context, PrincipalActivity::class.java)
                                    intent.putExtra("resolviendoPostulacion", true)
                                    view.context.startActivity(intent)
                                }
                            }
                            else {
                                actViajesDemorados.obtenerViajes()
                                // The refusal text is set again, since the shared dialog may carry
                                // another one.
                                dialogo.setMessage(view.context.getString(R.string._nopostulacion))
                                dialogo.show()
                            }
                        }
                    }).execute()
                }
            }

            // The whole trip object travels as an extra. nroMovil.toInt() throws
            // NumberFormatException if the vehicle number is not numeric.
            distancia.setOnClickListener { view: View ->
                val intent = Intent(view.context, MapaActivity::class.java)
                intent.putExtra("viajePostulacion", viajePostulacion)
                intent.putExtra("idMovil", nroMovil.toInt())
                view.context.startActivity(intent)
            }

            // The badge branches are checked in order, so esCtaCte wins over pagoElectronico. A
            // trip with both flags true shows "CC" in orange. Each branch re-enables the button
            // because a recycled row may still be disabled from the state check below.
            if (viajePostulacion.esCtaCte) {
                tvTipoViaje.text = "CC"
                btnLoquiero.setEnabled(true)
                // Context.getColor needs API 23, so on older devices the badge and button keep the
                // tint from the layout.
                if (Build.VERSION.SDK_INT >= 23) {
                    lyTipoViaje.setBackgroundTintList(ColorStateList.valueOf(lyTipoViaje.context.getColor(R.color.maker_naranja)))
                    btnLoquiero.setBackgroundTintList(ColorStateList.valueOf(lyTipoViaje.context.getColor(R.color.maker_naranja)))}
            } else if (viajePostulacion.pagoElectronico) {
                tvTipoViaje.text = "PE"
                btnLoquiero.setEnabled(true)
                if (Build.VERSION.SDK_INT >= 23) {
                    lyTipoViaje.setBackgroundTintList(ColorStateList.valueOf(lyTipoViaje.context.getColor(R.color.maker_azulboton)))
                    btnLoquiero.setBackgroundTintList(ColorStateList.valueOf(lyTipoViaje.context.getColor(R.color.maker_azulboton)))}
            } else {
                tvTipoViaje.text = "E"
                btnLoquiero.setEnabled(true)
                if (Build.VERSION.SDK_INT >= 23) {
                    lyTipoViaje.setBackgroundTintList(ColorStateList.valueOf(lyTipoViaje.context.getColor(R.color.maker_verde)))
                    btnLoquiero.setBackgroundTintList(ColorStateList.valueOf(lyTipoViaje.context.getColor(R.color.maker_verde)))}
            }

            // A recycled row gets its distance view back as inflated, before the state check.
            tvDistancia.setEnabled(true)
            tvDistancia.setBackgroundTintList(null)
            // Disable and grey out the item for these driver states
            if (PrincipalActivity.idEstadoActual == PrincipalActivity.EST_NO_DISP || PrincipalActivity.idEstadoActual == PrincipalActivity.EST_CON_VIAJE ||
                (PrincipalActivity.idEstadoActual == PrincipalActivity.EST_OCUPADO && !PrincipalActivity.flagNoDisp) ||
                (PrincipalActivity.idEstadoActual == PrincipalActivity.EST_OCUPADO && PrincipalActivity.tieneSegundoViaje)) {
                // The condition leaves a busy driver enabled only when flagNoDisp is set and there
                // is no second trip. For example, EST_OCUPADO with flagNoDisp true and
                // tieneSegundoViaje false keeps the row usable. The state is read only here, so
                // rows already on screen change only when they are bound again.
                btnLoquiero.setEnabled(false)
                tvDistancia.setEnabled(false)
                // Below API 23 the row is disabled but not tinted grey.
                if (Build.VERSION.SDK_INT >= 23) {
                btnLoquiero.setBackgroundTintList(ColorStateList.valueOf(lyTipoViaje.context.getColor(R.color.maker_grisoscuro)))
                tvDistancia.setBackgroundTintList(ColorStateList.valueOf(lyTipoViaje.context.getColor(R.color.maker_grisoscuro)))
                }
            }
        }
    }
}
