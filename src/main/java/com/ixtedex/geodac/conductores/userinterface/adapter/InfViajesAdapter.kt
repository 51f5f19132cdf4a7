/*
 * Shows trips and expenses as cards in a RecyclerView that can be expanded or collapsed, and lets
 * the user delete expenses. The adapter gives every ViewHolder the shared list, the summary
 * TextViews and the RecyclerView itself. bind fills a card, picks its colours and type label from
 * _tipoViaje and _direccion, and wires the toggle and delete listeners. A delete goes from the
 * icon to mostrarDialogo, then EliminarGasto, then onFinish, which removes the entry from the
 * shared list and calls actualizarAdapter. actualizarAdapter subtracts the amount from the totals
 * held in InfViajesActivity, rewrites the summary views and installs a new adapter over the same
 * list.
 */
package com.ixtedex.geodac.conductores.userinterface.adapter

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.ixtedex.geodac.conductores.R
import com.ixtedex.geodac.conductores.objetos.InfViaje
import com.ixtedex.geodac.conductores.tasks.EliminarGasto
import com.ixtedex.geodac.conductores.userinterface.InfViajesActivity

/**
 * Keeps references to the activity's summary views and its RecyclerView so that any row can update
 * the totals and refresh the list after one of its entries is deleted.
 */
class InfViajesAdapter(val listaViajes: ArrayList<InfViaje>,
                       val tv_cantCombustible: TextView, val tv_cantOtrosGastos: TextView,
                       val tv_totalCombustible: TextView, val tv_totalOtrosGastos: TextView,
                       val tv_totalGastos: TextView, val tv_cantGastos: TextView,
                       val layout_porcentaje: LinearLayout, val tv_porcComb: TextView,
                       val rv_lista: RecyclerView)
    : RecyclerView.Adapter<InfViajesAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflated with attachToRoot false because the RecyclerView attaches the row itself;
        // attaching here as well would fail when the row is added.
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.infviaje_item, parent, false)

        // Each holder gets the same list instance as the adapter, so a removal made from a holder
        // is seen by getItemCount and by the adapter built afterwards.
        return ViewHolder(itemView, listaViajes, tv_cantCombustible, tv_cantOtrosGastos,
            tv_totalCombustible, tv_totalOtrosGastos, tv_totalGastos, tv_cantGastos, layout_porcentaje, tv_porcComb, rv_lista)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(listaViajes[position])
    }

    override fun getItemCount(): Int {
        return listaViajes.size
    }


    /**
     * tv_porcComb is a plain constructor parameter, not a property; it is kept as tv_PorcComb
     * below so actualizarAdapter can still reach it.
     */
    class ViewHolder(itemView: View, val viajes: ArrayList<InfViaje>,
                     val tv_cantCombustible: TextView, val tv_cantOtrosGastos: TextView,
                     val tv_totalCombustible: TextView, val tv_totalOtrosGastos: TextView,
                     val tv_totalGastos: TextView, val tv_cantGastos: TextView,
                     val layout_porcentaje: LinearLayout, tv_porcComb: TextView,
                     val rv_lista: RecyclerView)
        : RecyclerView.ViewHolder(itemView)  {
        /**
         * All views are looked up once per holder and reused across binds, so every bind must set
         * each visibility and text it relies on.
         */
        val nroViaje: TextView = itemView.findViewById(R.id.tv_nro_viaje)
        val horaInicio: TextView = itemView.findViewById(R.id.tv_hora_inicio)
        /**
         * horaInicio2 and importe2 repeat the hour and the amount for the expanded layout, while
         * horaInicio and importe show them on the collapsed card.
         */
        val horaInicio2: TextView = itemView.findViewById(R.id.tv_hora_inicio2)
        val horaFin: TextView = itemView.findViewById(R.id.tv_hora_fin)
        val direccion: TextView = itemView.findViewById(R.id.tv_direccion)
        val importe: TextView = itemView.findViewById(R.id.tv_importe)
        val importe2: TextView = itemView.findViewById(R.id.tv_importe2)
        val distancia: TextView = itemView.findViewById(R.id.tv_distancia)
        val espera: TextView = itemView.findViewById(R.id.tv_espera)
        val peaje: TextView = itemView.findViewById(R.id.tv_peaje)
        val estacionamiento: TextView = itemView.findViewById(R.id.tv_estacionamiento)
        val gastos: TextView = itemView.findViewById(R.id.tv_gastos)
        val fecha: TextView = itemView.findViewById(R.id.tv_fecha)

        val infv_eliminar: ImageView = itemView.findViewById(R.id.infv_eliminar)
        val layoutCostado: LinearLayout = itemView.findViewById(R.id.item_layout_costado)
        val layoutBorde: LinearLayout = itemView.findViewById(R.id.item_layout_borde)
        val layoutMasInfo: LinearLayout = itemView.findViewById(R.id.layout_mas_info)

        /**
         * Each title is shown or hidden together with its value, both in muestroTarjetaGasto and
         * in abroOCierroTarjeta.
         */
        val tituloNroViaje: TextView = itemView.findViewById(R.id.tit_nro_viaje)
        val tituloFecha: TextView = itemView.findViewById(R.id.tit_fecha)
        val tituloDistancia: TextView = itemView.findViewById(R.id.tit_distancia)
        val tituloHoraInicio: TextView = itemView.findViewById(R.id.tit_hora_inicio2)
        val tituloHoraFin: TextView = itemView.findViewById(R.id.tit_hora_fin)
        val tituloDireccion: TextView = itemView.findViewById(R.id.tit_direccion)
        val tituloEspera: TextView = itemView.findViewById(R.id.tit_espera)
        val tituloPeaje: TextView = itemView.findViewById(R.id.tit_peaje)
        val tituloEstacionamiento: TextView = itemView.findViewById(R.id.tit_estacionamiento)
        val tituloGastos: TextView = itemView.findViewById(R.id.tit_gastos)

        val layout_direccionGrande: LinearLayout = itemView.findViewById(R.id.layout_direccionGrande)
        val tv_direccionGrande: TextView = itemView.findViewById(R.id.tv_DireccionGrande)

        val tv_tipoViaje: TextView = itemView.findViewById(R.id.tv_tipoViaje)

        val masmenos: LinearLayout = itemView.findViewById(R.id.layout_masmenos)
        val masmenos_infv: TextView = itemView.findViewById(R.id.masmenos_infv)
        val tv_PorcComb: TextView = tv_porcComb


        fun bind(infViaje: InfViaje) {
            // A recycled holder may still show the card it held expanded, so it is collapsed.
            if (layoutMasInfo.visibility == View.VISIBLE) abroOCierroTarjeta(infViaje)
            nroViaje.text = infViaje._nroViaje
            fecha.text = infViaje._fecha
            horaInicio.text = infViaje._horaInicio
            horaInicio2.text = infViaje._horaInicio
            horaFin.text = infViaje._horaFin
            direccion.text = infViaje._direccion
            // Commas become dots so that an amount such as "12,50" is shown as "12.50".
            var importeAux = infViaje._importe.replace(",",".")
            importe.text = "$ $importeAux"
            importe2.text = "$ $importeAux"
            var distanciaAux = infViaje._distancia.replace(",",".")
            if (distanciaAux.isEmpty()) {
                distanciaAux = "0.00"
            }
            // Example: "3,456" becomes "3.456" and is formatted to "3.46 Km". The format follows
            // the default locale and is not passed through replace afterwards.
            distancia.text = String.format("%.2f",distanciaAux.toDouble()) + " Km"
            espera.text = infViaje._espera + " min."
            peaje.text = infViaje._peaje.replace(",",".")
            estacionamiento.text = infViaje._estacionamiento.replace(",",".")
            gastos.text = infViaje._gastos.replace(",",".")

            // The listeners are set again on every bind, so a recycled holder toggles using the
            // item it now shows.
            masmenos.setOnClickListener {
                abroOCierroTarjeta(infViaje)
            }
            layoutBorde.setOnClickListener {
                abroOCierroTarjeta(infViaje)
            }
            layoutCostado.setOnClickListener {
                abroOCierroTarjeta(infViaje)
            }

            // An empty _tipoViaje marks an expense rather than a trip. Expenses hide the trip-only
            // fields first and are then coloured by their description.
            if (infViaje._tipoViaje == "") {
                muestroTarjetaGasto()
                // permiteBorrarGastos is a static flag on InfViajesActivity. When deleting is not
                // allowed, the delete icon is hidden and a letter shows the kind instead: "C" for
                // fuel and "G" for any other expense. When deleting is allowed, tv_tipoViaje stays
                // hidden by muestroTarjetaGasto.
                if (!InfViajesActivity.permiteBorrarGastos) {
                    infv_eliminar.isEnabled = false
                    infv_eliminar.visibility = View.GONE
                    tv_tipoViaje.visibility = View.VISIBLE
                    if (direccion.text == "COMBUSTIBLE") {
                        tv_tipoViaje.text = "C"
                    } else {
                        tv_tipoViaje.text = "G"
                    }
                } else {
                    infv_eliminar.visibility = View.VISIBLE
                }

                // Fuel expenses are drawn in red and all other expenses in the bordo colour.
                if (infViaje._direccion == "COMBUSTIBLE") {
                    // Context.getColor(int) exists only from API 23, so older devices skip the
                    // tint and rely on the drawable set next.
                    if (Build.VERSION.SDK_INT >= 23) {
                        layoutCostado.backgroundTintList = (ColorStateList.valueOf(
                            layoutCostado.context.getColor(R.color.maker_rojo)
                        ))
                    }
                    layoutCostado.background = layoutCostado.context.getDrawable(R.drawable.border_boton_rojo)
                    layoutBorde.background = layoutBorde.context.getDrawable(R.drawable.border_lista_inf_rojo)
                } else {
                    if (Build.VERSION.SDK_INT >= 23) {
                        layoutCostado.backgroundTintList = (ColorStateList.valueOf(
                            layoutCostado.context.getColor(R.color.maker_bordo)
                        ))
                    }
                    layoutCostado.background = layoutCostado.context.getDrawable(R.drawable.border_boton_bordo)
                    layoutBorde.background = layoutBorde.context.getDrawable(R.drawable.border_lista_inf_bordo)
                }

                // The confirmation dialog opens first. Only its positive button runs EliminarGasto,
                // and only the central's success removes the row locally.
                infv_eliminar.setOnClickListener {v: View ->
                    mostrarDialogo(v.context, infViaje)
                }
            } else {
                // A holder that showed an expense gets the trip labels back.
                tituloDireccion.text = "Dirección:"
                tituloHoraInicio.text = "Hora inicio:"
                tituloFecha.text = "Fecha:"
                // Trip types map to a colour and a label: ELECTRONICO is blue with "PE", CTA_CTE
                // is orange with "CC", and any other non-empty type is green with "E". Trips never
                // show the delete icon.
                if (infViaje._tipoViaje == "ELECTRONICO") {
                    if (Build.VERSION.SDK_INT >= 23) {
                        layoutCostado.backgroundTintList = (ColorStateList.valueOf(
                            layoutCostado.context.getColor(R.color.maker_azulboton)
                        ))
                    }
                    layoutCostado.background = layoutCostado.context.getDrawable(R.drawable.border_boton_azul)
                    layoutBorde.background = layoutBorde.context.getDrawable(R.drawable.border_lista_inf_azul)
                    tv_tipoViaje.visibility = View.VISIBLE
                    tv_tipoViaje.text = "PE"
                    infv_eliminar.visibility = View.GONE
                    // This runs after peaje, estacionamiento and gastos were filled above, because
                    // it decides their visibility from that text.
                    mostrarPeajeEstacionmientoGastos(peaje, tituloPeaje, estacionamiento, tituloEstacionamiento, gastos, tituloGastos)
                } else  if (infViaje._tipoViaje == "CTA_CTE") {
                    if (Build.VERSION.SDK_INT >= 23) {
                        layoutCostado.backgroundTintList = (ColorStateList.valueOf(
                            layoutCostado.context.getColor(R.color.maker_naranja)
                        ))
                    }
                    layoutCostado.background = layoutCostado.context.getDrawable(R.drawable.border_boton_naranja)
                    layoutBorde.background = layoutBorde.context.getDrawable(R.drawable.border_lista_inf_naranja)
                    tv_tipoViaje.visibility = View.VISIBLE
                    tv_tipoViaje.text = "CC"
                    infv_eliminar.visibility = View.GONE
                    mostrarPeajeEstacionmientoGastos(peaje, tituloPeaje, estacionamiento, tituloEstacionamiento, gastos, tituloGastos)
                } else {
                    if (Build.VERSION.SDK_INT >= 23) {
                        layoutCostado.backgroundTintList = (ColorStateList.valueOf(
                            layoutCostado.context.getColor(R.color.maker_verde)
                        ))
                    }
                    layoutCostado.background = layoutCostado.context.getDrawable(R.drawable.border_boton_verde)
                    layoutBorde.background = layoutBorde.context.getDrawable(R.drawable.border_lista_inf_verde)
                    tv_tipoViaje.visibility = View.VISIBLE
                    tv_tipoViaje.text = "E"
                    infv_eliminar.visibility = View.GONE
                    mostrarPeajeEstacionmientoGastos(peaje, tituloPeaje, estacionamiento, tituloEstacionamiento, gastos, tituloGastos)
                }
            }
        }

        // Hides each amount and its title when its value is "0.0"
        fun mostrarPeajeEstacionmientoGastos(peaje: TextView, tituloPeaje: TextView,
                                             estacionamiento: TextView, tituloEstacionamiento: TextView,
                                             gastos: TextView, tituloGastos: TextView) {
            // Only the exact text "0.0" hides a value. After the comma replacement "0,0" is hidden
            // too, but "0" or "0.00" stays visible.
            if (peaje.text == "0.0") {
                peaje.visibility = View.GONE
                tituloPeaje.visibility = View.GONE
            } else {
                peaje.visibility = View.VISIBLE
                tituloPeaje.visibility = View.VISIBLE
            }
            if (estacionamiento.text == "0.0") {
                estacionamiento.visibility = View.GONE
                tituloEstacionamiento.visibility = View.GONE
            } else {
                estacionamiento.visibility = View.VISIBLE
                tituloEstacionamiento.visibility = View.VISIBLE
            }
            if (gastos.text == "0.0") {
                gastos.visibility = View.GONE
                tituloGastos.visibility = View.GONE
            } else {
                gastos.visibility = View.VISIBLE
                tituloGastos.visibility = View.VISIBLE
            }
        }

        /**
         * Toggles the card on the current visibility of layoutMasInfo. Expanding moves the
         * description into the large address view and shows importe2 instead of importe.
         * Collapsing restores the short row and hides the duplicates.
         */
        fun abroOCierroTarjeta(infViaje: InfViaje) {
            if (layoutMasInfo.visibility == View.GONE) {
                // Expenses have no separate hour row when expanded: the date title changes and the
                // date is joined with a space to the hour that bind put into horaInicio2.
                if (infViaje._tipoViaje == "") {
                    horaInicio2.visibility = View.GONE
                    tituloHoraInicio.visibility = View.GONE
                    tituloFecha.text = "Fecha y Hora"
                    fecha.text = infViaje._fecha + " " + horaInicio2.text
                } else {
                    // Trips show the fields here that muestroTarjetaGasto may have hidden on this
                    // holder while it showed an expense.
                    horaInicio2.visibility = View.VISIBLE
                    tituloHoraInicio.visibility = View.VISIBLE
                    tituloNroViaje.visibility = View.VISIBLE
                    nroViaje.visibility = View.VISIBLE
                    tituloHoraFin.visibility = View.VISIBLE
                    horaFin.visibility = View.VISIBLE
                    tituloDistancia.visibility = View.VISIBLE
                    distancia.visibility = View.VISIBLE
                    tituloEspera.visibility = View.VISIBLE
                    espera.visibility = View.VISIBLE
                }

                layoutMasInfo.visibility = View.VISIBLE
                layout_direccionGrande.visibility = View.VISIBLE
                tv_direccionGrande.text = infViaje._direccion

                direccion.visibility = View.GONE
                horaInicio.visibility = View.GONE
                importe.visibility = View.GONE
                importe2.visibility = View.VISIBLE
                masmenos_infv.text = "\u25B2"
            } else {
                // Collapsing does not restore the combined date text of an expense. The next bind
                // sets fecha again.
                layoutMasInfo.visibility = View.GONE
                layout_direccionGrande.visibility = View.GONE

                direccion.visibility = View.VISIBLE
                horaInicio.visibility = View.VISIBLE
                importe.visibility = View.VISIBLE
                horaInicio2.visibility = View.GONE
                importe2.visibility = View.GONE
                masmenos_infv.text = "\u25BC"
            }
        }

        /**
         * Relabels the card for an expense and hides every trip-only value and title. bind calls
         * it before choosing colours, so the later branches only need to decide the delete icon
         * and the type label.
         */
        fun muestroTarjetaGasto() {
            tituloDireccion.text = "Descripción:"
            tituloHoraInicio.text = "Hora:"
            fecha.text = fecha.text.toString()
            nroViaje.visibility = View.GONE
            horaFin.visibility = View.GONE
            distancia.visibility = View.GONE

            tituloNroViaje.visibility = View.GONE
            tituloDistancia.visibility = View.GONE
            tituloHoraFin.visibility = View.GONE
            tv_tipoViaje.visibility = View.GONE

            tituloEspera.visibility = View.GONE
            tituloEstacionamiento.visibility = View.GONE
            tituloGastos.visibility = View.GONE
            tituloPeaje.visibility = View.GONE

            espera.visibility = View.GONE
            estacionamiento.visibility = View.GONE
            peaje.visibility = View.GONE
            gastos.visibility = View.GONE
        }

        /**
         * Runs only after the central confirmed a deletion and the entry was already removed from
         * viajes. It keeps the static totals, the summary counters and the list in step.
         */
        fun actualizarAdapter(infViaje: InfViaje) {
            if (infViaje._direccion == "COMBUSTIBLE") {
                // The totals live in static fields of InfViajesActivity, so every holder and
                // adapter subtracts from the same values. Example: a total of 1500.0 with a
                // deleted 300,0 gives 1200.0, shown as "$ 1200.0".
                InfViajesActivity.totalCombustible -= (infViaje._importe.replace(",",".")).toDouble()
                // The counter is kept only as the text of the TextView, so it must hold a plain
                // integer or toInt throws. Example: "5" becomes "4".
                tv_cantCombustible.text = (tv_cantCombustible.text.toString().toInt() - 1).toString()
                // String.format uses the default locale, so the decimal comma it may produce is
                // turned back into a dot.
                tv_totalCombustible.text = "$ "+String.format("%.1f", InfViajesActivity.totalCombustible).replace(",",".")
            } else {
                InfViajesActivity.totalOtrosGastos -= (infViaje._importe.replace(",",".")).toDouble()
                tv_cantOtrosGastos.text = (tv_cantOtrosGastos.text.toString().toInt() - 1).toString()
                tv_totalOtrosGastos.text = "$ "+String.format("%.1f", InfViajesActivity.totalOtrosGastos).replace(",",".")
            }
            InfViajesActivity.totalGastos -= (infViaje._importe.replace(",",".")).toDouble()
            // Only a value whose text is exactly "-0.0" is reset, so the grand total does not
            // print with a minus sign in that case.
            if (InfViajesActivity.totalGastos.toString() == "-0.0") {
                InfViajesActivity.totalGastos = 0.0
            }
            tv_cantGastos.text = (tv_cantGastos.text.toString().toInt() - 1).toString()
            tv_totalGastos.text = "$ "+String.format("%.1f", InfViajesActivity.totalGastos).replace(",",".")
            // The fuel share of the trip total is shown only when both values are positive.
            // Example: fuel 300.0 and trips 1200.0 give "25.00 %". Otherwise the text becomes "0.0
            // %" and layout_porcentaje keeps whatever visibility it had.
            if ((InfViajesActivity.totalCombustible > 0.0) && (InfViajesActivity.totalViajes > 0.0)) {
                layout_porcentaje.visibility = View.VISIBLE
                tv_PorcComb.text = String.format("%.2f",(InfViajesActivity.totalCombustible*100)/InfViajesActivity.totalViajes).replace(",",".") +" %"
            } else {
                tv_PorcComb.text = "0.0 %"
            }

            // A new adapter over the same list makes the RecyclerView rebuild every row, so
            // positions and counts match the list after the removal.
            rv_lista.adapter = InfViajesAdapter(viajes,
                tv_cantCombustible, tv_cantOtrosGastos,
                tv_totalCombustible, tv_totalOtrosGastos,
                tv_totalGastos, tv_cantGastos,
                layout_porcentaje, tv_PorcComb, rv_lista)
        }

        /**
         * The entry is deleted at the central and removed from the list only when the positive
         * button is pressed. Cancelling leaves the list and the totals unchanged.
         */
        fun mostrarDialogo(ctx: Context, infViaje: InfViaje) {
            // The dialog is cancelable, so back or a tap outside closes it the same way as the
            // negative button: no request is sent and nothing changes.
            val builder: AlertDialog.Builder = AlertDialog.Builder(ctx)
            builder.setTitle(ctx.resources.getString(R.string._atencion))
            builder.setMessage("¿Desea eliminar el gasto?")
            builder.setCancelable(true)
            builder.setPositiveButton(
                ctx.resources.getString(R.string._si)
            ) { dialog, which ->
                val pref = ctx.getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
                // The device identifier is read from the "Preferencias" store and sent with the
                // request.
                val pIdMovil = pref.getString("pIdMovil", "").toString()
                // _nroViaje is what identifies the expense to delete. The outcome arrives in
                // onFinish, and only a true result changes the list.
                EliminarGasto(pIdMovil, infViaje._nroViaje, ctx, object :
                EliminarGasto.eliminarGastoListener {
                    override fun onFinish(rta: Boolean) {
                        if (rta) {
                            // ArrayList.remove(Object) removes the first element equal to
                            // infViaje. actualizarAdapter then subtracts that same entry's amount.
                            viajes.remove(infViaje)
                            actualizarAdapter(infViaje)
                        } else {
                            // On failure the list, the totals and the counters are left untouched,
                            // so the user can try again from the same card.
                            Toast.makeText(ctx, "Error al eliminar el gasto, por favor reintente.", Toast.LENGTH_SHORT).show()
                        }
                    }
                }).execute()
                // The dialog is closed right after the request starts; the result is handled later
                // in onFinish.
                dialog.dismiss()
            }
            builder.setNegativeButton(
                ctx.resources.getString(R.string._no)
            ) { dialog, which ->
                dialog.dismiss()
            }
            builder.create().show()
        }

    }
}
