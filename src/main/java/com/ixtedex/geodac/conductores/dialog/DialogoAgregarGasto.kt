/*
 * Shows a floating dialog where an expense is entered as either fuel or other, with an amount, and
 * closes itself after a countdown. Before showing it, the creator must set ctx, the summary
 * TextViews, the RecyclerView, nroMovil and nroChofer. onCreateDialog inflates the layout,
 * levantarXML binds the views, and asignarEventos wires the spinner, the buttons and the timer. On
 * accept, the inputs go to AgregarGasto with a listener. When that listener gets an InfViaje, it
 * updates the static totals and list in InfViajesActivity, the count and total labels and the fuel
 * percentage, and then rebuilds the list adapter.
 */
package com.ixtedex.geodac.conductores.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView

import com.ixtedex.geodac.conductores.R
import com.ixtedex.geodac.conductores.objetos.InfViaje
import com.ixtedex.geodac.conductores.tasks.AgregarGasto
import com.ixtedex.geodac.conductores.userinterface.InfViajesActivity
import com.ixtedex.geodac.conductores.userinterface.PrincipalActivity
import com.ixtedex.geodac.conductores.userinterface.adapter.InfViajesAdapter

class DialogoAgregarGasto : DialogFragment() {

    lateinit var tv_importe: TextView
    lateinit var tv_texto: TextView
    lateinit var btn_aceptar: Button
    lateinit var btn_volver: Button
    lateinit var iv_icon: ImageView
    lateinit var progressAuto: ProgressBar

    @JvmField var ctx: Context? = null
    /**
     * Countdown length in seconds; the default of 45 gives a 45000 ms timer and progress bar
     * maximum.
     */
    @JvmField var tiempoAgregarGasto: Int = 45
    /**
     * Timer duration in milliseconds, set in asignarEventos from tiempoAgregarGasto.
     */
    var tiempo: Long = 0
    /**
     * Remaining milliseconds shown on progressAuto; it drops by 1000 on each tick.
     */
    var progreso: Int = 0
    lateinit var timer: CountDownTimer
    lateinit var sp_opciones: Spinner
    lateinit var et_texto: EditText
    lateinit var v: View
    lateinit var et_importe: EditText

    /**
     * Summary views owned by the creator; they are dereferenced with !! in onCreateDialog and in
     * the AgregarGasto listener, so they must be assigned before the dialog is shown.
     */
    @JvmField var tv_cantComb: TextView? = null
    @JvmField var tv_cantOtrosGastos: TextView? = null
    @JvmField var tv_totalComb: TextView? = null
    @JvmField var tv_totalOtrosGastos: TextView? = null
    @JvmField var tv_cantGastos: TextView? = null
    @JvmField var tv_totalGastos: TextView? = null
    @JvmField var tv_totalViajes: TextView? = null
    @JvmField var tv_PorcComb: TextView? = null
    @JvmField var layout_porcentaje: LinearLayout? = null
    @JvmField var rv_lista: RecyclerView? = null

    /**
     * Passed unchanged as the first two arguments of AgregarGasto.
     */
    @JvmField var nroMovil: String = ""
    @JvmField var nroChofer: String = ""

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A dialog the system recreated (e.g. on rotation) has lost ctx and the views its creator
        // set, so it closes instead of showing.
        if (ctx == null) { showsDialog = false; dismissAllowingStateLoss(); return super.onCreateDialog(savedInstanceState) }
        val builder = AlertDialog.Builder(ctx, R.style.AppTheme_Flotante)
        val inflater: LayoutInflater = requireActivity().layoutInflater
        v = inflater.inflate(R.layout.dialog_agregar_gasto, null)
        levantarXML(v)
        asignarEventos()
        builder.setCancelable(true)
        builder.setView(v)

        // When the expense count label reads 0, the shared totals are reset so the sums below
        // start from zero rather than from an earlier screen's values.
        if (tv_cantGastos!!.text.toString().toInt() == 0) {
            InfViajesActivity.totalGastos = 0.0
            InfViajesActivity.totalCombustible = 0.0
            InfViajesActivity.totalOtrosGastos = 0.0
            InfViajesActivity.totalViajes = 0.0
        }

        return builder.create()
    }

    private fun levantarXML(v: View) {
        tv_texto = v.findViewById(R.id.dag_tv_texto)
        tv_importe = v.findViewById(R.id.dag_tv_importe)
        et_texto = v.findViewById(R.id.dag_et_texto)
        et_texto.visibility = View.GONE
        et_importe = v.findViewById(R.id.dag_et_importe)
        // Limits what can be typed into the amount field with DecimalDigitsInputFilter(7, 2).
        et_importe.setFilters(arrayOf<InputFilter>(DecimalDigitsInputFilter(7, 2)))
        btn_aceptar = v.findViewById(R.id.dag_btn_aceptar)
        btn_volver = v.findViewById(R.id.dag_btn_rechazar)
        iv_icon = v.findViewById(R.id.dag_icon)
        progressAuto = v.findViewById(R.id.dag_progressAuto)
        sp_opciones = v.findViewById(R.id.spinnerOpcionesGastos)
    }

    private fun asignarEventos(){
        btn_aceptar.isEnabled = true

        // Position 0 is fuel; every check below relies on this order.
        var arrayopciones = arrayListOf("COMBUSTIBLE","OTROS")

        val arrayAdapter = ArrayAdapter<String>(requireContext(), android.R.layout.simple_spinner_item, arrayopciones)
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        sp_opciones.adapter = arrayAdapter
        sp_opciones.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Fuel needs no typed description, so the text field only appears for OTROS.
                if(position == 0){
                    et_texto.visibility = View.GONE
                }else{
                    et_texto.visibility = View.VISIBLE
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) { }
        }

        et_texto.requestFocus()

        btn_aceptar.setOnClickListener { view ->
            if (sp_opciones.selectedItemId == 0L){
                et_texto.setText("COMBUSTIBLE")
            }

            // Both empty is checked first so a single message covers it; for fuel only the amount
            // can still be missing, because the description was just filled in.
            if (et_importe.text.toString().isEmpty() && et_texto.text.toString().isEmpty()) {
                Toast.makeText(view.context, "Por favor, complete la descripción y el importe.", Toast.LENGTH_LONG).show()
            } else if(et_importe.text.toString().isEmpty()) {
                Toast.makeText(view.context, "Por favor, complete el importe.", Toast.LENGTH_LONG).show()
            } else if(et_texto.text.toString().isEmpty()) {
                Toast.makeText(view.context, "Por favor, complete la descripción.", Toast.LENGTH_LONG).show()
            }else{
                // Disabled while the request is pending so a second tap cannot submit the same
                // expense twice.
                btn_aceptar.isEnabled = false
                AgregarGasto(
                    nroMovil,
                    nroChofer,
                    et_texto.text.toString(),
                    String.format("%.2f",et_importe.text.toString().replace(",",".").toDouble()).replace(",","."),
                    ctx!!,
                    object : AgregarGasto.agregarGastoListener {
                        override fun onFinish(rta: InfViaje?) {
                            if (rta != null) {
                                // Closing first still leaves the fields below readable, since this
                                // fragment keeps its own references to the views.
                                dismissAllowingStateLoss()
                                rta._direccion = et_texto.text.toString()
                                // The stored amount keeps one decimal, so 12.5 becomes "12.5" for
                                // the list item.
                                rta._importe = String.format("%.1f",et_importe.text.toString().replace(",",".").toDouble())
                                if(et_texto.text.toString() == "COMBUSTIBLE"){
                                    InfViajesActivity.totalCombustible += et_importe.text.toString().replace(",",".").toDouble()
                                    // An empty label counts as zero, so the first fuel expense
                                    // shows "1" rather than failing to parse.
                                    if(tv_cantComb!!.text.isNullOrEmpty()){
                                        tv_cantComb!!.text = "1"
                                    }else{
                                        tv_cantComb!!.text = (tv_cantComb!!.text.toString().toInt()+1).toString()
                                    }
                                    // The running fuel total is shown with one decimal and a dot,
                                    // e.g. "$ 312.5".
                                    tv_totalComb!!.text = "\$ "+String.format("%.1f",InfViajesActivity.totalCombustible).replace(",",".")
                                }else{
                                    InfViajesActivity.totalOtrosGastos += et_importe.text.toString().replace(",",".").toDouble()
                                    if(tv_cantOtrosGastos!!.text.isNullOrEmpty()){
                                        tv_cantOtrosGastos!!.text = "1"
                                    }else{
                                        tv_cantOtrosGastos!!.text = (tv_cantOtrosGastos!!.text.toString().toInt()+1).toString()
                                    }
                                    tv_totalOtrosGastos!!.text = "\$ "+String.format("%.1f",InfViajesActivity.totalOtrosGastos).replace(",",".")
                                }
                                // The new item joins the shared list before the adapter is rebuilt
                                // below, so it appears in the refreshed list.
                                InfViajesActivity.listaViajes.add(rta)
                                InfViajesActivity.totalGastos += et_importe.text.toString().replace(",",".").toDouble()

                                // Same empty-means-zero rule as the per-type counters, applied to
                                // the overall expense count.
                                if(tv_cantGastos!!.text.isNullOrEmpty()){
                                    tv_cantGastos!!.text = "1"
                                }else{
                                    tv_cantGastos!!.text = (tv_cantGastos!!.text.toString().toInt()+1).toString()
                                }
                                tv_totalGastos!!.text = "\$ "+String.format("%.1f",InfViajesActivity.totalGastos).replace(",",".")

                                // The trips total is read back from its label by stripping "$",
                                // e.g. "$1500.0" becomes 1500.0.
                                InfViajesActivity.totalViajes = tv_totalViajes!!.text.toString().replace("$","").toDouble()
                                // Both values must be positive to avoid dividing by zero; fuel 300
                                // with trips 1500 gives 300*100/1500 = "20.0 %".
                                val porc: String = if(InfViajesActivity.totalCombustible > 0.0 && InfViajesActivity.totalViajes > 0.0){
                                    val porcentaje = InfViajesActivity.totalCombustible * 100 / InfViajesActivity.totalViajes
                                    ( String.format("%.1f",porcentaje)+ " %").replace(",",".")
                                }else{
                                    "0.0 %"
                                }
                                tv_PorcComb!!.text = porc
                                // A new adapter is built over the shared list and the summary
                                // views, so the RecyclerView shows the added item.
                                rv_lista!!.adapter = InfViajesAdapter(
                                    InfViajesActivity.listaViajes,
                                    tv_cantComb!!,
                                    tv_cantOtrosGastos!!,
                                    tv_totalComb!!,
                                    tv_totalOtrosGastos!!,
                                    tv_totalGastos!!,
                                    tv_cantGastos!!,
                                    layout_porcentaje!!,
                                    tv_PorcComb!!,
                                    rv_lista!!
                                )
                                Toast.makeText(
                                    ctx!!,
                                    "Gasto agregado correctamente.",
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else {
                                // On a null result the accept button stays disabled and the dialog
                                // stays open.
                                Toast.makeText(
                                    ctx!!,
                                    "Error al agregar el gasto, por favor reintente.",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }

                    }
                ).execute()
            }
        }

        // Goes through the overridden dismiss, so the countdown is cancelled too.
        btn_volver.setOnClickListener { dismiss() }

        // Cuenta regresiva que cierra el diálogo al agotarse el tiempo
        tiempo = tiempoAgregarGasto.toLong() * 1000
        progreso = tiempoAgregarGasto * 1000
        progressAuto.max = tiempoAgregarGasto * 1000
        // Ticks every second; onTick sets the bar before subtracting, so the first tick shows the
        // full 45000 and each later tick shows 1000 less.
        timer = object : CountDownTimer(tiempo, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                progressAuto.progress = progreso
                progreso -= 1000
            }

            override fun onFinish() {
                progressAuto.progress = 0
                // The timeout only closes the dialog while PrincipalActivity.actVisible is true;
                // otherwise the dialog stays open with an empty bar.
                if (PrincipalActivity.actVisible) {
                    dismiss()
                }
            }
        }
        timer.start()
    }

    /**
     * Cancelling after super.dismiss stops further ticks from touching the views of a closed
     * dialog.
     */
    override fun dismiss() {
        super.dismiss()
        timer.cancel()
    }
}
