/*
 * Shows a driver's trips and expenses in one of three modes chosen by the "opcion" extra.
 * "Liquidacion" lists the trips to settle, "Informe" searches a date range, and any other value
 * picks a past settlement from a spinner. Each load ends in completarTotalizador, which copies the
 * counts and amounts into the companion's shared fields and the summary views and rebuilds the
 * list adapter. The print ticket, createPDF and its table builders then read those shared fields
 * and views, so a load must finish before printing or exporting. Settling asks for confirmation,
 * runs LiquidarViajes and, on an answer, stores the new settlement id and date for later tickets
 * and PDFs.
 */
package com.ixtedex.geodac.conductores.userinterface

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Environment
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.view.MenuCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.itextpdf.text.Document
import com.itextpdf.text.Element
import com.itextpdf.text.Font
import com.itextpdf.text.PageSize
import com.itextpdf.text.Paragraph
import com.itextpdf.text.Phrase
import com.itextpdf.text.Rectangle
import com.itextpdf.text.pdf.PdfDocument
import com.itextpdf.text.pdf.PdfPCell
import com.itextpdf.text.pdf.PdfPTable
import com.itextpdf.text.pdf.PdfWriter
import com.itextpdf.text.pdf.draw.DottedLineSeparator
import com.ixtedex.geodac.conductores.R
import com.ixtedex.geodac.conductores.dialog.DatePickerFragment
import com.ixtedex.geodac.conductores.dialog.DialogImprimir
import com.ixtedex.geodac.conductores.dialog.DialogoAgregarGasto
import com.ixtedex.geodac.conductores.dialog.TimePickerFragment
import com.ixtedex.geodac.conductores.objetos.InfViaje
import com.ixtedex.geodac.conductores.objetos.Liquidacion
import com.ixtedex.geodac.conductores.objetos.RtaInfViaje
import com.ixtedex.geodac.conductores.tasks.LiquidarViajes
import com.ixtedex.geodac.conductores.tasks.ObtenerInformeViajes
import com.ixtedex.geodac.conductores.tasks.ObtenerLiquidaciones
import com.ixtedex.geodac.conductores.userinterface.adapter.InfViajesAdapter
import com.mazenrashed.printooth.Printooth
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class InfViajesActivity : AppCompatActivity() {

    val LINE_SPACING: Byte = 0
    /**
     * These live in the companion, so every instance of this screen shares one list, one set of
     * totals and one print dialog. completarTotalizador overwrites them on each load that has a
     * response, and the print ticket reads them.
     */
    companion object {
        /**
         * Trips and expenses from the last load, in the order the task returned them.
         * completarTotalizador swaps in the response's own list object, so a later clear() empties
         * that list and the adapter built on it.
         */
        var listaViajes = arrayListOf<InfViaje>()
        /**
         * Amounts are parsed to Double from the response strings, and each cant field is the
         * matching count. The ticket prints these fields, while the PDF totals take their values
         * from the views' text, apart from cantViajes.
         */
        var totalViajes = 0.0
        var totalGastos = 0.0
        var totalOtrosGastos = 0.0
        var totalCombustible = 0.0
        var totalEfectivo = 0.0
        var totalCtaCte = 0.0
        var totalPgEl = 0.0
        var cantViajes = 0
        var cantGastos = 0
        var cantOtrosGastos = 0
        var cantCombustible = 0
        var cantEfectivo = 0
        var cantCtaCte = 0
        var cantPgEl = 0
        /**
         * One dialog shared by every instance. Its ctx is pointed at the current screen before
         * each use, and its impInit flag decides whether it is shown or prints at once.
         */
        var dialogoImprimir = DialogImprimir()
        @JvmField
        var permiteBorrarGastos = false
        /**
         * Screens of this kind alive now. A mode chosen from the menu starts its screen before this
         * one is destroyed, so only the last one to go clears permiteBorrarGastos.
         */
        var pantallasAbiertas = 0
    }

    /**
     * Settlement id carried into the ticket and the PDF header, where 0 means none and createPDF
     * then skips its settlement line. A date search resets it to 0, a spinner choice copies it
     * from the Liquidacion, and a successful settlement parses it from the answer.
     */
    var idLiquidacion : Int = 0
    /**
     * createPDF sets this from the last entry of the list. An empty _horaFin makes it true, and
     * then the date heading before the loop is not written.
     */
    var elPrimeroEsGasto : Boolean = false
    /**
     * Empty after a date search. A spinner choice copies the settlement's date into it, and a
     * successful settlement stores the device time formatted as dd-MM-yy HH:mm.
     */
    var fechaLiquidacion : String = ""
    /**
     * initCalendar captures the current date and time here. mes is zero-based, as Calendar returns
     * it, so every text built from it adds 1.
     */
    var dia: Int = 0
    var mes: Int = 0
    var anio: Int = 0
    var hora: Int = 0
    var min: Int = 0
    /**
     * Search bounds. Dates are stored as yyyyMMdd with the full year and times as HH:mm, so fecha
     * plus hora matches the yyyyMMddHH:mm parser of the search button. Only initCalendar and the
     * pickers assign them, and both run only in report mode, the one mode that shows the search
     * button.
     */
    lateinit var fechaDesde: String
    lateinit var horaDesde: String
    lateinit var fechaHasta: String
    lateinit var horaHasta: String
    /**
     * Vehicle and driver ids read from preferences in onCreate. A missing key gives an empty
     * string. Every task and the add-expense dialog receives them.
     */
    lateinit var nro_movil:String
    lateinit var nro_chofer:String

    lateinit var layout_desde: LinearLayout
    lateinit var layout_hasta: LinearLayout
    /**
     * Whole summary block. Tapping it expands or collapses the six breakdown rows, and
     * masmenos_viajes shows an arrow for the current state.
     */
    lateinit var layout_totalizador: LinearLayout
    lateinit var layout_porcentaje: LinearLayout
    lateinit var layout_totalGastos: LinearLayout
    lateinit var layout_totalViajes: LinearLayout
    lateinit var layout_efectivo: LinearLayout
    lateinit var layout_ctacte: LinearLayout
    lateinit var layout_pagoEl: LinearLayout
    lateinit var layout_combustible: LinearLayout
    lateinit var layout_otrosGastos: LinearLayout

    /**
     * The adapter and the add-expense dialog also receive this view itself, not a copy.
     */
    lateinit var rv_lista: RecyclerView

    lateinit var et_fdesde:EditText
    lateinit var et_fhasta:EditText
    lateinit var et_hdesde:EditText
    lateinit var et_hhasta:EditText
    lateinit var tv_CantEfectivo:TextView
    lateinit var tv_ImporteEfectivo:TextView
    lateinit var tv_CantCtaCte:TextView
    lateinit var tv_ImporteCtaCte:TextView
    lateinit var tv_CantPagoElectronico:TextView
    lateinit var tv_ImportePagoElectronico:TextView
    lateinit var tv_CantidadTotalViajes: TextView
    lateinit var tv_ImporteTotalViajes: TextView
    lateinit var tv_CantCombustible : TextView
    lateinit var tv_CantOtrosGastos : TextView
    lateinit var tv_CantidadGastos : TextView
    lateinit var tv_ImporteCombustible : TextView
    lateinit var tv_ImporteOtrosGastos : TextView
    lateinit var tv_ImporteGastos : TextView
    /**
     * createPDF's loop sets these flags, and generarTablaTotales reads them to choose which blocks
     * of totals to write. The totals table is therefore built only after the loop.
     */
    var hayGastos : Boolean = false
    var hayViajes : Boolean = false
    /**
     * Holds Liquidacion items, since buscarViajesXLiquidacion casts the selected item to that
     * type.
     */
    lateinit var sp_idliquidacion:Spinner
    lateinit var tv_PorcComb : TextView
    lateinit var masmenos_viajes : TextView

    lateinit var btn_buscar: Button
    lateinit var btn_verPDF: FloatingActionButton
    lateinit var btn_compartir: FloatingActionButton
    lateinit var btn_liquidar: Button
    lateinit var btn_imprimir: FloatingActionButton
    lateinit var btn_agregar_gasto: FloatingActionButton
    lateinit var btn_volver: FloatingActionButton

    /**
     * Created once per screen and reused. The add-expense button refills its fields before each
     * show.
     */
    lateinit var dialogoAgregarGasto: DialogoAgregarGasto
    lateinit var preferencias : SharedPreferences

    /**
     * Both are assigned at the start of each createPDF call. mostrarPDF and the share button read
     * file afterwards, so they must run after createPDF.
     */
    lateinit var nombreArchivoGuardado: String
    lateinit var file: File
    /**
     * Assigned at the end of onCreate, after setEvents. createPDF runs only from button clicks,
     * which come later.
     */
    lateinit var pdfPath:String

    /**
     * The order matters. The screen is counted, the ids are read from preferences and the views
     * are bound before setEvents, because settlement and history modes start their tasks inside
     * setEvents using nro_movil and nro_chofer.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inf_viajes)
        PrincipalActivity.actVisible = true
        // The count goes up before any mode sets permiteBorrarGastos, so it already includes this
        // screen when the screen it replaces is destroyed.
        pantallasAbiertas++

        val opcion = intent.getStringExtra("opcion") ?: "Informe"
        // Private preferences file shared with the rest of the app. The ticket and the PDF header
        // read pIdMovil and pIdChofer from it again.
        preferencias = getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
        nro_chofer = "${preferencias.getString("pIdChofer", "")}"
        nro_movil = "${preferencias.getString("pIdMovil", "")}"

        initInfViajes()
        setEvents(opcion)

        pdfPath = Environment.getExternalStoragePublicDirectory (
            Environment.DIRECTORY_DOWNLOADS
        ).toString()
    }

    /**
     * The prefix decrement clears the flag only when the count reaches 0. For example, a report
     * screen (count 1) opens settlement mode: the new screen raises the count to 2 and sets the
     * flag to true, then the old screen's onDestroy brings it back to 1 and leaves the flag true.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (--pantallasAbiertas == 0) permiteBorrarGastos = false
    }

    /**
     * Binds every view that setEvents and completarTotalizador use, so it must run first. It ends
     * by showing zeros through completarTotalizador(null), which also empties the shared
     * listaViajes.
     */
    @SuppressLint("SetTextI18n")
    private fun initInfViajes() {
        layout_desde = findViewById(R.id.ll_desde)
        layout_hasta = findViewById(R.id.ll_hasta)

        et_fdesde = findViewById(R.id.et_fdesde)
        et_fhasta = findViewById(R.id.et_fhasta)
        et_hdesde = findViewById(R.id.et_hdesde)
        et_hhasta = findViewById(R.id.et_hhasta)
        rv_lista = findViewById(R.id.rv_lista)

        layout_totalizador = findViewById(R.id.layout_totalizador)
        layout_porcentaje = findViewById(R.id.lay_por_comb)
        layout_totalGastos = findViewById(R.id.layout_totalGastos)
        layout_totalViajes = findViewById(R.id.layout_totalViajes)
        masmenos_viajes = findViewById(R.id.btn_tv_masmenos)
        layout_efectivo = findViewById(R.id.layout_efectivo)
        layout_ctacte = findViewById(R.id.layout_ctacte)
        layout_pagoEl = findViewById(R.id.layout_pago_elc)
        layout_combustible = findViewById(R.id.layout_combustible)
        layout_otrosGastos = findViewById(R.id.layout_otrosGastos)

        tv_CantEfectivo = findViewById(R.id.tv_CantidadEfectivo)
        tv_ImporteEfectivo = findViewById(R.id.tv_ImporteEfectivo)
        tv_CantCtaCte = findViewById(R.id.tv_CantidadCtaCte)
        tv_ImporteCtaCte = findViewById(R.id.tv_ImporteCtaCte)
        tv_CantPagoElectronico = findViewById(R.id.tv_CantidadPagoElectronico)
        tv_CantCombustible = findViewById(R.id.tv_CantCombustible)
        tv_CantOtrosGastos = findViewById(R.id.tv_CantidadOtrosGastos)
        tv_CantPagoElectronico = findViewById(R.id.tv_CantidadPagoElectronico)
        tv_ImportePagoElectronico = findViewById(R.id.tv_ImportePagoElectronico)
        tv_CantidadTotalViajes = findViewById(R.id.tv_CantidadTotalViajes)
        tv_ImporteTotalViajes = findViewById(R.id.tv_ImporteTotalViajes)
        tv_CantidadGastos = findViewById(R.id.tv_CantidadGastos)
        tv_ImporteCombustible = findViewById(R.id.tv_ImporteCombustible)
        tv_ImporteOtrosGastos = findViewById(R.id.tv_ImporteOtrosGastos)
        tv_ImporteGastos = findViewById(R.id.tv_ImporteGastos)
        tv_PorcComb = findViewById(R.id.tv_PorComb)

        btn_buscar = findViewById(R.id.infv_btn_buscar)
        btn_verPDF = findViewById(R.id.infv_btn_generarPDF)
        btn_compartir = findViewById(R.id.infv_btn_compartirPDF)
        btn_liquidar = findViewById(R.id.infv_btn_liquidar)
        btn_agregar_gasto = findViewById(R.id.infv_btn_agregar_gasto)
        btn_volver = findViewById(R.id.infv_btn_volver)
        btn_imprimir = findViewById(R.id.infv_btn_imprimir)

        sp_idliquidacion = findViewById(R.id.sp_idliquidacion)
        dialogoAgregarGasto = DialogoAgregarGasto()

        // Only the three expense totals are reset here. The trip totals and every count keep the
        // last load's values until a response replaces them.
        totalCombustible = 0.0
        totalGastos = 0.0
        totalOtrosGastos = 0.0

        completarTotalizador(null)
    }

    @SuppressLint("SimpleDateFormat")
    private fun setEvents(opcion:String) {

        // Empties the shared list, so print, PDF, share and settle all report that no trips are
        // loaded until a load fills it.
        listaViajes.clear()
        btn_imprimir.setOnClickListener { _ ->
            if(listaViajes.isEmpty()) {
                Toast.makeText(this,"No hay viajes cargados",Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The ticket is built from the shared counts and totals plus tv_PorcComb's text. A
            // literal $ is printed before each Double, so totalEfectivo 1500.0 appears as
            // "$1500.0".
            dialogoImprimir.ctx = this
            dialogoImprimir.imprimirTotalizador = true
            // The ticket needs a non-empty listaViajes, because it reads the first and last
            // entries for the period. A load that found nothing still shows the button, hence the
            // check above.
            dialogoImprimir.ticketTotal =
                    "Móvil: ${preferencias.getString("pIdMovil","")} " +
                    "Chofer: ${preferencias.getString("pIdChofer","")}" +
                    "\nNro Liquidación: $idLiquidacion" +
                    " \nFecha Liq.:  $fechaLiquidacion" +
                    "\nFecha Desde: ${listaViajes[0]._fecha} ${listaViajes[0]._horaInicio}" +
                    " \nFecha Hasta: ${listaViajes[listaViajes.size - 1]._fecha} ${listaViajes[listaViajes.size - 1]._horaInicio}" +
                    "\n\n               Cant.  Importe" +
                    "\nEn efectivo:   $cantEfectivo     $$totalEfectivo" +
                    "\nCta Cte :      $cantCtaCte     $$totalCtaCte" +
                    "\nPago Elec. :   $cantPgEl     $$totalPgEl" +
                    "\nTOTAL Viajes:  $cantViajes     $$totalViajes" +
                    "\n\nCombustible :  $cantCombustible     $$totalCombustible" +
                    "\nOtros Gastos : $cantOtrosGastos     $$totalOtrosGastos" +
                    "\nGastos : $cantGastos     $$totalGastos " +
                    "\n\nPorc. Comb. :   ${tv_PorcComb.text}" +
                    "\nFecha Imp.:  ${SimpleDateFormat("dd-MM-yy HH:mm",
                        Locale.getDefault()).format(Calendar.getInstance().time)}"

            // The dialog is shown when it has not been initialised or Printooth has no paired
            // printer. Otherwise the totals are printed straight away through the dialog's
            // imprimirTotalizador.
            if(!dialogoImprimir.impInit  || !Printooth.hasPairedPrinter())
            {
                dialogoImprimir.show(supportFragmentManager, "DialogImprimir")
            }
            else
                dialogoImprimir.imprimirTotalizador()
        }

        //region VER PDF
        btn_verPDF.setOnClickListener {_ ->
            if(listaViajes.isNotEmpty()) {
                try {
                    // With mostrar set to true, createPDF opens the file in a viewer once it has
                    // been written. Its own failures are caught inside it and shown as a dialog.
                    createPDF(listaViajes, true, opcion)
                } catch (e: Exception) {
                }
            }
            else
                Toast.makeText(this,"No hay viajes cargados",Toast.LENGTH_SHORT).show()
        }
        //endregion

        //region Select Periodo
        sp_idliquidacion.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            // Each selection reloads the trips for the settlement now chosen in the spinner.
            override fun onItemSelected(parentView: AdapterView<*>?, selectedItemView: View?,
                                        position: Int, id: Long) {
                buscarViajesXLiquidacion()
            }
            override fun onNothingSelected(parentView: AdapterView<*>?) {
            }
        }
        //endregion

        //region Búsqueda de viajes
        btn_buscar.setOnClickListener { view ->
            // fechaDesde / fechaHasta se arman como yyyyMMdd
            val formatter = SimpleDateFormat("yyyyMMddHH:mm")
            // The yyyyMMdd date and the HH:mm time are joined without a separator and parsed in
            // one pass. The two Date objects are built only for the comparison below.
            val fDesde = formatter.parse(fechaDesde+horaDesde)!!.time
            val fechaD = Date(fDesde)
            val fHasta = formatter.parse(fechaHasta+horaHasta)!!.time
            val fechaH = Date(fHasta)

            // The range must be strictly increasing, so equal instants also show _errorFechas. The
            // settlement id and date are cleared first, so a later ticket or PDF carries no
            // settlement line.
            if (fechaD.before(fechaH)){
                idLiquidacion = 0
                fechaLiquidacion = ""

                // The task receives the bounds as "yyyyMMdd HH:mm", with a space, and "0" as the
                // settlement id.
                ObtenerInformeViajes(
                    nro_movil,
                    nro_chofer,
                    "$fechaDesde $horaDesde",
                    "$fechaHasta $horaHasta",
                    "0",
                    view.context,
                    InfViajesObtenerViajesListener(this)
                )
                    .execute()
            }
            else
                mostrarDialogo(resources.getString(R.string._errorFechas), false)
        }
        //endregion

        //region Compartir PDF
        btn_compartir.setOnClickListener { view ->
            if(listaViajes.isNotEmpty()) {
                try {
                    // createPDF with mostrar set to false only writes the file, which the URI
                    // below then points to. The authority string is the same one mostrarPDF uses,
                    // and FileProvider requires it to match a provider declared for the app.
                    createPDF(listaViajes, false, opcion)
                    val uri = FileProvider.getUriForFile(
                        view.context,
                        "com.ixtedex.geodac.conductores.taxiavenida.provider", file
                    )
                    // Makes the file readable by every user, not just the owner, in addition to
                    // the URI grant.
                    file.setReadable(true, false)
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    // Assigning flags replaces any that were set, so the read grant is assigned
                    // first and the new-task flag is added to it.
                    shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                    shareIntent.type = "application/pdf"
                    view.context.startActivity(Intent.createChooser(shareIntent, "Compartir vía"))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            else
                Toast.makeText(this,"No hay viajes cargados",Toast.LENGTH_SHORT).show()
        }
        //endregion

        //region btn liquidar
        btn_liquidar.setOnClickListener { _ ->
            if(listaViajes.isNotEmpty())
                // The true argument gives the dialog Sí and No buttons, and only Sí starts the
                // settlement.
                mostrarDialogo("¿Desea liquidar estos viajes?", true)
            else
                Toast.makeText(this,"No hay viajes cargados",Toast.LENGTH_SHORT).show()
        }
        //endregion

        //region btn volver
        btn_volver.setOnClickListener { view ->
            preferencias.edit().putBoolean("desdeVerViaje", false).apply()
            // desdeVerViaje is set to false in preferences before returning to PrincipalActivity,
            // and then this screen finishes.
            startActivity(Intent(view.context, PrincipalActivity::class.java))
            finish()
        }
        //endregion

        //region btn agregar gasto
        btn_agregar_gasto.setOnClickListener {_ ->

            dialogoAgregarGasto.nroMovil  = nro_movil
            // The dialog receives this screen's ids, its list and the summary views as references,
            // so anything it changes on them shows here. ctx is this screen.
            dialogoAgregarGasto.nroChofer = nro_chofer
            dialogoAgregarGasto.rv_lista = rv_lista
            dialogoAgregarGasto.tv_cantComb = tv_CantCombustible
            dialogoAgregarGasto.tv_cantOtrosGastos = tv_CantOtrosGastos
            dialogoAgregarGasto.tv_totalComb = tv_ImporteCombustible
            dialogoAgregarGasto.tv_totalOtrosGastos = tv_ImporteOtrosGastos
            dialogoAgregarGasto.tv_totalGastos = tv_ImporteGastos
            dialogoAgregarGasto.tv_cantGastos = tv_CantidadGastos
            dialogoAgregarGasto.tv_PorcComb = tv_PorcComb
            dialogoAgregarGasto.layout_porcentaje = layout_porcentaje
            dialogoAgregarGasto.tv_totalViajes = tv_ImporteTotalViajes
            dialogoAgregarGasto.ctx = this
            dialogoAgregarGasto.show(supportFragmentManager, "DialogAgregarGasto")
        }
        //endregion

        layout_totalizador.setOnClickListener {_ ->

            if(layout_otrosGastos.visibility == View.GONE) {
                // Otros gastos' visibility stands for the whole group, and GONE means collapsed. A
                // tap shows all six rows and switches the arrow, and the next tap hides them
                // again.
                layout_otrosGastos.visibility = View.VISIBLE
                layout_combustible.visibility = View.VISIBLE
                layout_porcentaje.visibility = View.VISIBLE
                layout_efectivo.visibility = View.VISIBLE
                layout_pagoEl.visibility = View.VISIBLE
                layout_ctacte.visibility = View.VISIBLE
                masmenos_viajes.text = "\u25B2"
            }
            else {
                layout_otrosGastos.visibility = View.GONE
                layout_combustible.visibility = View.GONE
                layout_porcentaje.visibility =  View.GONE
                layout_efectivo.visibility = View.GONE
                layout_pagoEl.visibility = View.GONE
                layout_ctacte.visibility = View.GONE
                masmenos_viajes.text = "\u25BC"
            }
        }

        //region btn filtro periodo vs liquidacion
        if (opcion == "Liquidacion") {
            // Settlement mode hides the date range, the search button and the spinner, and shows
            // the settle and add-expense buttons. deshabilitarBotonesFlotantes then hides print,
            // PDF and share, including the print button made visible just before it.
            layout_desde.visibility = View.GONE
            layout_hasta.visibility = View.GONE
            btn_liquidar.visibility = View.VISIBLE
            btn_liquidar.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.maker_azulboton))
            btn_buscar.visibility = View.GONE

            sp_idliquidacion.visibility = View.GONE
            btn_agregar_gasto.visibility = View.VISIBLE
            btn_agregar_gasto.isEnabled = true
            btn_imprimir.visibility = View.VISIBLE
            deshabilitarBotonesFlotantes()
            // This is the only mode that sets the flag to true. liquidarViajes sets it back to
            // false after a successful settlement.
            permiteBorrarGastos = true

            // Empty dates with id "0" request the trips still to settle. An empty answer only
            // shows a dialog and leaves the zeroed summary from initInfViajes in place.
            ObtenerInformeViajes(
                nro_movil,
                nro_chofer,
                "",
                "",
                "0",
                this,
                object : ObtenerInformeViajes.listenerInfVia {
                    override fun onFinish(rta: RtaInfViaje?) {
                        if(rta!!.viajes.size == 0)
                            mostrarDialogo("No se encontraron viajes para liquidar.", false)
                        else
                            completarTotalizador(rta)
                    }
                })
                .execute()
        }
        else if(opcion == "Informe") {
            // Report mode shows the date range and the search button and hides settle, add-expense
            // and the spinner. The floating buttons stay hidden here, since
            // habilitarBotonesFlotantes is called only by a history load and a confirmed
            // settlement.
            btn_buscar.visibility = View.VISIBLE
            btn_liquidar.visibility = View.GONE
            layout_desde.visibility = View.VISIBLE
            layout_hasta.visibility = View.VISIBLE
            sp_idliquidacion.visibility = View.GONE
            btn_agregar_gasto.visibility = View.GONE
            btn_imprimir.visibility = View.GONE
            deshabilitarBotonesFlotantes()
            // Must run before any search, because it is what first assigns fechaDesde, horaDesde,
            // fechaHasta and horaHasta. The pickers below only overwrite them.
            initCalendar()

            et_fdesde.setOnClickListener { _ -> showDatePickerDialog(et_fdesde) }
            et_hdesde.setOnClickListener { _ -> showTimePickerDialog(et_hdesde) }
            et_fhasta.setOnClickListener { _ -> showDatePickerDialog(et_fhasta) }
            et_hhasta.setOnClickListener { _ -> showTimePickerDialog(et_hhasta) }
            permiteBorrarGastos = false
        }
        else {
            // History mode shows only the spinner. The floating buttons stay hidden until
            // buscarViajesXLiquidacion loads a settlement whose id is above 0.
            btn_buscar.visibility = View.GONE
            layout_desde.visibility = View.GONE
            layout_hasta.visibility = View.GONE
            btn_liquidar.visibility = View.GONE
            sp_idliquidacion.visibility = View.VISIBLE
            btn_agregar_gasto.visibility = View.GONE
            btn_imprimir.visibility = View.VISIBLE
            deshabilitarBotonesFlotantes()

            // Requests this driver's settlements. The answer arrives through
            // InfViajesObtenerLiquidacionesListener, which receives this screen.
            ObtenerLiquidaciones(nro_movil, nro_chofer,this,
                InfViajesObtenerLiquidacionesListener(this)).execute()
            permiteBorrarGastos = false
        }
        //endregion
    }

    /**
     * Disables and hides print, PDF and share together, and habilitarBotonesFlotantes reverses
     * exactly these six changes.
     */
    @SuppressLint("PrivateResource")
    private fun deshabilitarBotonesFlotantes() {
        btn_compartir.isEnabled = false
        btn_verPDF.isEnabled = false
        btn_imprimir.isEnabled = false
        btn_verPDF.visibility = View.GONE
        btn_compartir.visibility = View.GONE
        btn_imprimir.visibility = View.GONE
    }

    /**
     * Copies the chosen settlement's id and date. An id of 0 or less clears the summary and hides
     * the buttons without a request. A positive id loads that settlement's trips, then fills the
     * summary and shows the buttons once the answer arrives.
     */
    private fun buscarViajesXLiquidacion() {

        val liq = sp_idliquidacion.selectedItem as Liquidacion
        idLiquidacion = liq.idLiquidacion
        fechaLiquidacion = liq.fecha

        if(idLiquidacion > 0) {
            ObtenerInformeViajes(
                nro_movil,
                nro_chofer,
                "",
                "",
                liq.idLiquidacion.toString(),
                this,
                object : ObtenerInformeViajes.listenerInfVia {
                    override fun onFinish(rta: RtaInfViaje?) {
                        completarTotalizador(rta)
                        habilitarBotonesFlotantes()
                    }
                })
                .execute()
        }
        else {
            completarTotalizador(null)
            deshabilitarBotonesFlotantes()
        }
    }

    internal fun habilitarBotonesFlotantes() {
        btn_compartir.isEnabled = true
        btn_verPDF.isEnabled = true
        btn_imprimir.isEnabled = true
        btn_verPDF.visibility = View.VISIBLE
        btn_compartir.visibility = View.VISIBLE
        btn_imprimir.visibility = View.VISIBLE
    }

    /**
     * A response replaces the shared list reference and copies every count and amount twice: into
     * the companion fields as numbers and into the views as the server's strings. Null writes
     * zeros to the views and clears the list in place, but leaves the companion counts and totals
     * as they were. In both cases the adapter is rebuilt on listaViajes.
     */
    fun completarTotalizador(rta: RtaInfViaje?) {

        if(rta != null) {

            // The reference is replaced, not the contents, so from here on the adapter and the
            // ticket see the response's own list.
            listaViajes = rta.viajes

            cantViajes = rta.cantViajes
            cantCtaCte = rta.cantCtaCte
            cantEfectivo = rta.cantEfectivo
            cantPgEl = rta.cantPgEl

            totalCtaCte = rta.importeCtaTe.toDouble()
            totalEfectivo = rta.importeEfectivo.toDouble()
            totalPgEl = rta.importePgEl.toDouble()
            totalViajes = rta.importeViajes.toDouble()

            cantOtrosGastos = rta.cantOtrosGastos
            cantCombustible = rta.cantCombustible
            totalCombustible = rta.importeCombustible.toDouble()
            totalOtrosGastos = rta.importeOtrosGastos.toDouble()
            totalGastos = rta.importeGastos.toDouble()
            cantGastos = rta.cantGastos

            tv_CantEfectivo.text = rta.cantEfectivo.toString()
            tv_CantPagoElectronico.text = rta.cantPgEl.toString()
            tv_CantCtaCte.text = rta.cantCtaCte.toString()
            tv_CantidadTotalViajes.text = rta.cantViajes.toString()
            tv_CantCombustible.text = rta.cantCombustible.toString()
            tv_CantOtrosGastos.text = rta.cantOtrosGastos.toString()
            tv_CantidadGastos.text = rta.cantGastos.toString()
            // The views show each amount as the server sent it, with "$ " in front, so the
            // decimals follow the response's format.
            tv_ImporteEfectivo.text = "$ " + rta.importeEfectivo
            tv_ImportePagoElectronico.text = "$ " + rta.importePgEl
            tv_ImporteCtaCte.text = "$ " + rta.importeCtaTe
            tv_ImporteTotalViajes.text = "$ " + rta.importeViajes
            tv_ImporteCombustible.text = "$ " + rta.importeCombustible.replace(",",".")
            tv_ImporteOtrosGastos.text = "$ " + rta.importeOtrosGastos.replace(",",".")
            tv_ImporteGastos.text = "$ " + rta.importeGastos.replace(",",".")

            layout_totalizador.visibility = View.VISIBLE
            // The fuel share is fuel amount × 100 / trips amount, with two decimals in the default
            // locale. For example, 300 and 1200 give "25.00 %". A zero on either side shows "0.0
            // %" instead, which also avoids dividing by zero.
            if (rta.importeCombustible.toDouble() > 0.0
                && rta.importeViajes.toDouble() > 0.0) {
                tv_PorcComb.text = String.format("%.2f",
                    rta.importeCombustible.toDouble() * 100 / rta.importeViajes.toDouble()
                ) + " %"
            }
            else
                tv_PorcComb.text = "0.0 %"
        }
        else {
            // The null branch writes counts as "0" and amounts as "$ 0.0". generarTablaTotales
            // copies these texts into the PDF.
            tv_CantEfectivo.text = "0"
            tv_CantPagoElectronico.text = "0"
            tv_CantCtaCte.text = "0"
            tv_CantidadTotalViajes.text = "0"
            tv_CantCombustible.text = "0"
            tv_CantOtrosGastos.text = "0"
            tv_CantidadGastos.text = "0"

            tv_ImporteEfectivo.text = "$ 0.0"
            tv_ImportePagoElectronico.text = "$ 0.0"
            tv_ImporteCtaCte.text = "$ 0.0"
            tv_ImporteTotalViajes.text = "$ 0.0"
            tv_ImporteCombustible.text = "$ 0.0"
            tv_ImporteOtrosGastos.text = "$ 0.0"
            tv_ImporteGastos.text = "$ 0.0"

            tv_PorcComb.text = "0.0 %"
            // Clears the list in place, so the list object from an earlier response, and any
            // adapter built on it, is emptied too.
            listaViajes.clear()
        }

        // A new adapter is built on every call and receives the same summary views and list that
        // this screen holds.
        rv_lista.adapter = InfViajesAdapter(listaViajes,tv_CantCombustible, tv_CantOtrosGastos,tv_ImporteCombustible, tv_ImporteOtrosGastos, tv_ImporteGastos, tv_CantidadGastos,
            layout_porcentaje, tv_PorcComb, rv_lista)
    }

    /**
     * Builds Liquidacion items, in order, from a JSON array of objects that hold id_liquidacion
     * (an integer written as a string) and fecha_liquidacion. Empty input or malformed JSON
     * returns an empty list. A missing key, a non-numeric id or top-level JSON that is not an
     * array throws out of the method, because only JsonSyntaxException is caught.
     */
    fun convertirJsonEnArray(rta:String): ArrayList<Liquidacion> {
        var lst: ArrayList<Liquidacion> = ArrayList()

        if(rta.isNotEmpty()) {
            try {
                val json = JsonParser().parse(rta).asJsonArray

                for (j in json) {
                    val rtaObj = j.asJsonObject
                    val idLiquidacion = rtaObj["id_liquidacion"].asString.toInt()
                    val fecha = rtaObj["fecha_liquidacion"].asString
                    val infliq = Liquidacion(idLiquidacion, fecha)
                    lst.add(infliq)
                }
            }
            catch (j: JsonSyntaxException) {
                // No se pudo convertir la respuesta en Json
            }
        }
        return lst
    }

    /**
     * Defaults the range to today, from 00:00 to the current minute. The fields show dd/MM/yy,
     * with substring(2) keeping the last two digits of the year, while the stored values use
     * yyyyMMdd with the full year, as the search parser expects.
     */
    private fun initCalendar() {

        // Obtener Fecha
        val c = Calendar.getInstance()
        dia = c.get(Calendar.DAY_OF_MONTH)
        mes = c.get(Calendar.MONTH)
        anio = c.get(Calendar.YEAR)
        hora = c.get(Calendar.HOUR_OF_DAY)
        min = c.get(Calendar.MINUTE)

        et_fdesde.setText("${twoDigits(dia)}/${twoDigits(mes+1)}/${anio.toString().substring(2)}" )
        et_fhasta.setText("${twoDigits(dia)}/${twoDigits(mes+1)}/${anio.toString().substring(2)}")

        et_hdesde.setText("00:00")
        et_hhasta.setText("${twoDigits(hora)}:${twoDigits(min)}")

        fechaDesde = "${anio}${twoDigits(mes+1)}${twoDigits(dia)}"
        horaDesde = "00:00"
        fechaHasta = "${anio}${twoDigits(mes+1)}${twoDigits(dia)}"
        horaHasta = "${twoDigits(hora)}:${twoDigits(min)}"
    }

    /**
     * Any field other than et_hdesde updates horaHasta, so this must be called only with the two
     * time fields. The field and the stored value receive the same HH:mm text.
     */
    private fun showTimePickerDialog(et: EditText) {
        val newFragment = TimePickerFragment.newInstance {timePicker, hora, minuto ->
            et.setText("${twoDigits(hora)}:${twoDigits(minuto)}")
            if(et==et_hdesde) horaDesde = "${twoDigits(hora)}:${twoDigits(minuto)}"
            else horaHasta = "${twoDigits(hora)}:${twoDigits(minuto)}"

        }

        newFragment.show(supportFragmentManager, "datePicker")

    }

    /**
     * The picker's month is zero-based, hence mes + 1 in both the shown dd/MM/yy and the stored
     * yyyyMMdd. Any field other than et_fdesde updates fechaHasta.
     */
    private fun showDatePickerDialog(et: EditText) {
        val newFragment = DatePickerFragment.newInstance { datePicker, anio, mes, dia ->
            et.setText("${twoDigits(dia)}/${twoDigits(mes +1)}/${anio.toString().substring(2)}")
            if(et==et_fdesde) fechaDesde = "${anio}${twoDigits(mes +1)}${twoDigits(dia)}"
            else fechaHasta = "${anio}${twoDigits(mes + 1)}${twoDigits(dia)}"

        }
        newFragment.show(supportFragmentManager, "datePicker")
    }

    /**
     * Pads single digits with a leading zero, so 7 gives "07" and 12 gives "12". Every date and
     * time part in this screen goes through it.
     */
    fun twoDigits(n: Int): String {
        return if (n <= 9) ("0$n") else n.toString()
    }

    /**
     * Writes an A4 PDF to the Downloads folder. It contains a title, the period from the first
     * entry to the last, a settlement line when idLiquidacion is not 0, trips grouped under date
     * headings, the expense table and the totals. Entries with an empty _tipoViaje go to the
     * expense table and all others to the trip table. The list must not be empty, which every
     * caller checks first.
     */
    fun createPDF(viajes:ArrayList<InfViaje>, mostrar:Boolean, opcion:String) {
        var output: OutputStream? = null
        try {
            // The name is the mode, " de Viajes ", the current time as ddMMyyHHmmss and ".pdf", so
            // each export within the same second gets the same name.
            nombreArchivoGuardado = opcion+" de Viajes "+SimpleDateFormat("ddMMyyHHmmss", Locale.getDefault()).format(Calendar.getInstance().time) + ".pdf";
            file = File(pdfPath, nombreArchivoGuardado)
            output = FileOutputStream(file)
            val pdfDocument = PdfDocument()
            var document = Document(PageSize.A4, 10f, 10f, 10f, 10f)
            // getInstance binds the writer to the stream. Content added after open() is written to
            // the file, and close() finishes the document and closes the stream.
            val pw = PdfWriter.getInstance(document, output)

                val movil = preferencias.getString("pIdMovil", "0")
                val chofer = preferencias.getString("pIdChofer", "0")

            document.open()

            var separator = DottedLineSeparator()
            // One Font object is reused and changed along the way: 25 pt for the title, then 18
            // pt, and bold from the "Viajes" heading on, for every element built with f.
            val f = Font()
            f.size = 25f
            val p = Paragraph("Movimientos Móvil: "+movil+" Chofer: "+chofer, f)
            document.add(separator)
            document.add(p)

            f.size = 18f

            elPrimeroEsGasto = false
            var hFin = ""
            // The period ends at the last entry's _horaFin. When that is empty, the entry's
            // _horaInicio is used instead and elPrimeroEsGasto becomes true.
            if(viajes[viajes.size-1]._horaFin == "") {
                hFin = viajes[viajes.size - 1]._horaInicio
                elPrimeroEsGasto = true
            }
            else
                hFin = viajes[viajes.size-1]._horaFin

            val periodo = Paragraph("Desde: "+viajes[0]._fecha+" "+
                    viajes[0]._horaInicio + "   Hasta: "+viajes[viajes.size-1]._fecha+" "+hFin,f)
            document.add(periodo)

            if(idLiquidacion != 0)
            {
                val liq = Paragraph("Id Liquidacion: $idLiquidacion Fecha: $fechaLiquidacion",f)
                document.add(liq)
            }

            document.add(Paragraph("\n"))

            f.setStyle(Font.BOLD)
            document.add((Paragraph("Viajes",f)))
            document.add(Paragraph("\n"))

            separator = DottedLineSeparator()
            document.add(separator)

            // The trip table is first added with only its label row, so the labels appear once
            // under "Viajes". No header rows are declared, so deleteBodyRows removes that row as
            // well, and later adds of this table carry trip rows only.
            var tValores = this.generarTablaViajes()
            document.add(tValores)

            tValores.deleteBodyRows()

            separator = DottedLineSeparator()
            document.add(separator)

            // Date of the group being filled. It starts at the first entry's date, whose heading
            // is written here unless elPrimeroEsGasto is true.
            var fechaAux = viajes[0]._fecha

            if(!elPrimeroEsGasto) {
                f.setStyle(Font.BOLD)
                document.add(Paragraph(Phrase(fechaAux, f)))
                elPrimeroEsGasto = false
            }
            val tGastos = this.generarTablaGastos()

            hayGastos = false
            hayViajes = false
            // A single pass splits the entries. Expenses collect in tGastos whatever their date.
            // Trips fill tValores, and a change of _fecha flushes the rows so far, writes the new
            // date heading and empties the table. For example, trips on days A, A and B add A's
            // two rows when the B trip arrives, then write B's heading.
            for (v in viajes) {
                if(v._tipoViaje == "") { //Es 1 gasto
                    var cell = PdfPCell(Phrase(v._fecha))
                    cell.setBorder(Rectangle.NO_BORDER)
                    cell.setLeading(2f, 2f)
                    tGastos.addCell(cell)

                    cell = PdfPCell(Phrase(v._horaInicio))
                    cell.setBorder(Rectangle.NO_BORDER)
                    cell.setLeading(2f, 2f)
                    tGastos.addCell(cell)

                    cell = PdfPCell(Phrase(v._direccion))
                    cell.setBorder(Rectangle.NO_BORDER)
                    cell.setLeading(2f, 2f)
                    tGastos.addCell(cell)

                    // Expense amounts go in as received, while trip amounts below get "$ " in
                    // front.
                    cell = PdfPCell(Phrase(v._importe))
                    cell.setBorder(Rectangle.NO_BORDER)
                    cell.setLeading(2f, 2f)
                    tGastos.addCell(cell)
                    hayGastos = true
                }
                else{
                    if(v._fecha != fechaAux) {
                        document.add(tValores)
                        document.add(Phrase("\n"))
                        fechaAux = v._fecha
                        f.setStyle(Font.BOLD)
                        document.add(Paragraph(Phrase(fechaAux, f)))
                        tValores.deleteBodyRows()
                    }

                    // Each trip adds exactly seven cells, matching the seven columns of
                    // generarTablaViajes, so every trip fills one row.
                    var cell = PdfPCell(Phrase(v._nroViaje))
                    cell.setBorder(Rectangle.NO_BORDER)
                    cell.setLeading(2f, 2f)
                    tValores.addCell(cell)

                    cell = PdfPCell(Phrase(v._horaInicio))
                    cell.setBorder(Rectangle.NO_BORDER)
                    cell.setLeading(2f, 2f)
                    tValores.addCell(cell)

                    cell = PdfPCell(Phrase(v._horaFin))
                    cell.setBorder(Rectangle.NO_BORDER)
                    cell.setLeading(2f, 2f)
                    tValores.addCell(cell)

                    cell = PdfPCell(Phrase(v._direccion))
                    cell.setBorder(Rectangle.NO_BORDER)
                    cell.setLeading(2f, 2f)
                    tValores.addCell(cell)

                    cell = PdfPCell(Phrase("${v._distancia} Km"))
                    cell.setBorder(Rectangle.NO_BORDER)
                    cell.setLeading(2f, 2f)
                    tValores.addCell(cell)

                    cell = PdfPCell(Phrase("${v._espera} Min"))
                    cell.setBorder(Rectangle.NO_BORDER)
                    cell.setLeading(2f, 2f)
                    tValores.addCell(cell)

                    cell = PdfPCell(Phrase("$ " + v._importe))
                    cell.setBorder(Rectangle.NO_BORDER)
                    cell.setLeading(2f, 2f)
                    tValores.addCell(cell)
                    hayViajes = true
                }
            }
            // Adds the last date group, which the loop leaves in tValores because only a change of
            // date adds a group.
            if(hayViajes) {
                document.add(tValores)
                document.add(Phrase("\n"))
                separator = DottedLineSeparator()
                document.add(separator)
            }

            // The expense table and its heading appear only when at least one entry had an empty
            // _tipoViaje.
            if(hayGastos) {
                f.setStyle(Font.BOLD)
                document.add(Paragraph("Gastos\n",f))
                document.add(Phrase("\n"))
                document.add(tGastos)
            }

            document.add(Phrase("\n"))
            separator = DottedLineSeparator()
            document.add(separator)
            document.add(Phrase("\n"))

            f.setStyle(Font.BOLD)
            document.add((Paragraph("Totales\n",f)))

            // generarTablaTotales reads the hayViajes and hayGastos flags set by the loop above,
            // and takes its values from the summary views' text.
            tValores = this.generarTablaTotales()
            document.add(tValores)

            document.close()

            // The viewer is opened only after close(), so it receives a finished file.
            if (mostrar) {
                mostrarPDF(this)
            }
        } catch (e: Exception) {
            // Every failure ends here and is shown as a dialog, not rethrown. The try blocks
            // around the callers never see it. The file is closed, as document.close() would.
            output?.close()
            mostrarDialogo("No es posible generar el PDF en este momento.", false)
        }
    }

    /**
     * Seven columns with relative widths 15/10/10/35/10/10/10 across the full page width, so the
     * address column gets 35 percent. The cells carry no border.
     */
    fun generarTablaViajes():PdfPTable {
        val table = PdfPTable(floatArrayOf(15f, 10f, 10f,35f,10f,10f,10f))
        table.widthPercentage = 100f
        var cell = PdfPCell(Phrase("Nro Viaje"))
        cell.border = Rectangle.NO_BORDER
        table.addCell(cell)

        cell = PdfPCell(Phrase("H. ini"))
        cell.border = Rectangle.NO_BORDER
        table.addCell(cell)

        cell = PdfPCell(Phrase("H. fin"))
        cell.border = Rectangle.NO_BORDER
        table.addCell(cell)

        cell = PdfPCell(Phrase("Dirección"))
        cell.border = Rectangle.NO_BORDER
        table.addCell(cell)

        cell = PdfPCell(Phrase("Dist."))
        cell.border = Rectangle.NO_BORDER
        table.addCell(cell)

        cell = PdfPCell(Phrase("Esp."))
        cell.border = Rectangle.NO_BORDER
        table.addCell(cell)

        cell = PdfPCell(Phrase("Importe"))
        cell.border = Rectangle.NO_BORDER
        table.addCell(cell)
        return table
    }

    /**
     * Four columns with relative widths 20/20/50/20. Each expense adds four cells: date, start
     * time, _direccion as the description, and amount.
     */
    fun generarTablaGastos(): PdfPTable {
        var cell = PdfPCell()
        val table = PdfPTable(floatArrayOf(20f,20f,50f,20f))
        table.widthPercentage = 100f

        cell = PdfPCell(Phrase("Fecha"))
        cell.border = Rectangle.NO_BORDER
        table.addCell(cell)

        cell = PdfPCell(Phrase("Hora"))
        cell.border = Rectangle.NO_BORDER
        table.addCell(cell)

        cell = PdfPCell(Phrase("Descripción"))
        cell.border = Rectangle.NO_BORDER
        table.addCell(cell)

        cell = PdfPCell(Phrase("Importe"))
        cell.border = Rectangle.NO_BORDER
        table.addCell(cell)

        return table
    }

    /**
     * Three columns: label, count and amount. Values come from the summary views' text, except the
     * trip count, which uses cantViajes. If neither flag is set, the table has no rows.
     */
    fun generarTablaTotales(): PdfPTable {
        var f = Font()
        f.size = 15f
        val table = PdfPTable(floatArrayOf(50f, 20f, 30f))
        table.widthPercentage = 100f
        var cell = PdfPCell()

        // The trip block is five rows of three cells: the column labels, then efectivo, cta cte,
        // pago electrónico and the trips total.
        if(hayViajes) {
            cell = PdfPCell(Phrase("Viajes", f))
            cell.border = Rectangle.NO_BORDER
            cell.setLeading(1.25f, 1.25f)
            table.addCell(cell)

            cell = PdfPCell(Phrase("Cantidad", f))
            cell.border = Rectangle.NO_BORDER
            cell.setLeading(1.25f, 1.25f)
            cell.horizontalAlignment = Element.ALIGN_LEFT
            table.addCell(cell)

            cell = PdfPCell(Phrase("Importe", f))
            cell.border = Rectangle.NO_BORDER
            cell.setLeading(1.25f, 1.25f)
            cell.horizontalAlignment = Element.ALIGN_LEFT
            table.addCell(cell)

            cell = PdfPCell(Phrase("Efectivo: ", f))
            cell.border = Rectangle.NO_BORDER
            cell.setLeading(1.25f, 1.25f)
            table.addCell(cell)

            cell = PdfPCell(Phrase(tv_CantEfectivo.text.toString(), f))
            cell.border = Rectangle.NO_BORDER
            cell.horizontalAlignment = Element.ALIGN_LEFT
            cell.setLeading(1.25f, 1.25f)
            table.addCell(cell)

            cell = PdfPCell(Phrase(tv_ImporteEfectivo.text.toString(), f))
            cell.border = Rectangle.NO_BORDER
            cell.horizontalAlignment = Element.ALIGN_LEFT
            cell.setLeading(1.25f, 1.25f)
            table.addCell(cell)

            cell = PdfPCell(Phrase("Cta Cte: ", f))
            cell.border = Rectangle.NO_BORDER
            cell.setLeading(1.25f, 1.25f)
            table.addCell(cell)

            cell = PdfPCell(Phrase(tv_CantCtaCte.text.toString(), f))
            cell.border = Rectangle.NO_BORDER
            cell.horizontalAlignment = Element.ALIGN_LEFT
            cell.setLeading(1.25f, 1.25f)
            table.addCell(cell)

            cell = PdfPCell(Phrase(tv_ImporteCtaCte.text.toString(), f))
            cell.border = Rectangle.NO_BORDER
            cell.horizontalAlignment = Element.ALIGN_LEFT
            cell.setLeading(1.25f, 1.25f)
            table.addCell(cell)

            cell = PdfPCell(Phrase("Pago Elec.: ", f))
            cell.border = Rectangle.NO_BORDER
            cell.setLeading(1.25f, 1.25f)
            table.addCell(cell)

            cell = PdfPCell(Phrase(tv_CantPagoElectronico.text.toString(), f))
            cell.border = Rectangle.NO_BORDER
            cell.horizontalAlignment = Element.ALIGN_LEFT
            cell.setLeading(1.25f, 1.25f)
            table.addCell(cell)

            cell = PdfPCell(Phrase(tv_ImportePagoElectronico.text.toString(), f))
            cell.border = Rectangle.NO_BORDER
            cell.horizontalAlignment = Element.ALIGN_LEFT
            cell.setLeading(1.25f, 1.25f)
            table.addCell(cell)

            cell = PdfPCell(Phrase("Total Viajes: ", f))
            cell.border = Rectangle.NO_BORDER
            cell.setLeading(1.25f, 1.25f)
            table.addCell(cell)

            cell = PdfPCell(Phrase(cantViajes.toString(), f))
            cell.border = Rectangle.NO_BORDER
            cell.horizontalAlignment = Element.ALIGN_LEFT
            cell.setLeading(1.25f, 1.25f)
            table.addCell(cell)

            cell = PdfPCell(Phrase(tv_ImporteTotalViajes.text.toString(), f))
            cell.border = Rectangle.NO_BORDER
            cell.horizontalAlignment = Element.ALIGN_LEFT
            cell.setLeading(1.25f, 1.25f)
            table.addCell(cell)
        }

        // The expense block has three full rows plus the fuel-share row, which has only a label
        // and a value.
        if(hayGastos) {
            cell = PdfPCell(Phrase("Otros Gastos: ", f))
            cell.border = Rectangle.NO_BORDER
            cell.setLeading(1.25f, 1.25f)
            table.addCell(cell)

            cell = PdfPCell(Phrase(tv_CantOtrosGastos.text.toString(), f))
            cell.border = Rectangle.NO_BORDER
            cell.horizontalAlignment = Element.ALIGN_LEFT
            cell.setLeading(1.25f, 1.25f)
            table.addCell(cell)

            cell = PdfPCell(Phrase(tv_ImporteOtrosGastos.text.toString(), f))
            cell.border = Rectangle.NO_BORDER
            cell.horizontalAlignment = Element.ALIGN_LEFT
            cell.setLeading(1.25f, 1.25f)
            table.addCell(cell)

            cell = PdfPCell(Phrase("Combustible: ", f))
            cell.border = Rectangle.NO_BORDER
            cell.setLeading(1.25f, 1.25f)
            table.addCell(cell)

            cell = PdfPCell(Phrase(tv_CantCombustible.text.toString(), f))
            cell.border = Rectangle.NO_BORDER
            cell.horizontalAlignment = Element.ALIGN_LEFT
            cell.setLeading(1.25f, 1.25f)
            table.addCell(cell)

            cell = PdfPCell(Phrase(tv_ImporteCombustible.text.toString(), f))
            cell.border = Rectangle.NO_BORDER
            cell.horizontalAlignment = Element.ALIGN_LEFT
            cell.setLeading(1.25f, 1.25f)
            table.addCell(cell)

            cell = PdfPCell(Phrase("Total Gastos: ", f))
            cell.border = Rectangle.NO_BORDER
            cell.setLeading(1.25f, 1.25f)
            table.addCell(cell)

            cell = PdfPCell(Phrase(tv_CantidadGastos.text.toString(), f))
            cell.border = Rectangle.NO_BORDER
            cell.horizontalAlignment = Element.ALIGN_LEFT
            cell.setLeading(1.25f, 1.25f)
            table.addCell(cell)

            cell = PdfPCell(Phrase(tv_ImporteGastos.text.toString(), f))
            cell.border = Rectangle.NO_BORDER
            cell.horizontalAlignment = Element.ALIGN_LEFT
            cell.setLeading(1.25f, 1.25f)
            table.addCell(cell)

            cell = PdfPCell(Phrase("Porcentaje Comb.: ", f))
            cell.border = Rectangle.NO_BORDER
            cell.setLeading(1.25f, 1.25f)
            table.addCell(cell)

            cell = PdfPCell(Phrase(tv_PorcComb.text.toString(), f))
            cell.border = Rectangle.NO_BORDER
            cell.setLeading(1.25f, 1.25f)
            table.addCell(cell)

            // This empty cell completes the fuel-share row, because PdfPTable draws only complete
            // rows.
            cell = PdfPCell(Phrase("", f))
            cell.border = Rectangle.NO_BORDER
            cell.setLeading(1.25f, 1.25f)
            table.addCell(cell)
        }

        return table

    }

    /**
     * Opens file through the app's FileProvider with read and write grants, using the path from
     * the last createPDF call. It runs inside createPDF's try, so any exception here, such as
     * having no app that can open PDFs, ends in that method's error dialog.
     */
    fun mostrarPDF(context: Context) {
        val uri = FileProvider.getUriForFile(
            context,
            "com.ixtedex.geodac.conductores.taxiavenida.provider",
            file
        )
        val intent = Intent(Intent.ACTION_VIEW)
        // Assigning flags replaces any that were set, so CLEAR_TOP is assigned first and the
        // grants are added to it.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        intent.setDataAndType(uri, "application/pdf")
        startActivity(intent)
    }

    /**
     * With confirma set to true, Sí starts liquidarViajes and straight away hides settle and
     * add-expense and shows the floating buttons, before the task answers, while No only closes
     * the dialog. With false, the dialog is a plain OK message. It can be dismissed by tapping
     * outside it.
     */
    fun mostrarDialogo(mensaje: String?, confirma: Boolean) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(resources.getString(R.string._atencion))
            builder.setMessage(mensaje)
            builder.setCancelable(true)

            if(confirma){
                builder.setPositiveButton(resources.getString(R.string._si))
                    { dialog, _ ->
                        liquidarViajes()
                        btn_liquidar.visibility = View.GONE
                        btn_agregar_gasto.visibility= View.GONE
                        habilitarBotonesFlotantes()
                        dialog.dismiss()
                    }
                builder.setNegativeButton(resources.getString(R.string._no))
                { dialog, _ ->
                    dialog.dismiss()
                }
            }
            else
                builder.setPositiveButton(resources.getString(R.string._ok))
                { dialog, _ ->
                    dialog.dismiss()
                }
            builder.create().show()
    }

    /**
     * A non-null answer greys the settle button, turns off permiteBorrarGastos and rebuilds the
     * adapter on the same list. A null answer only shows a toast.
     */
    private fun liquidarViajes() {
        LiquidarViajes(nro_movil, nro_chofer,this, object : LiquidarViajes.listenerLiqVia{
            override fun onFinish(rta: String?) {
                if(rta != null) {
                    btn_liquidar.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.gris))
                    permiteBorrarGastos = false
                    rv_lista.adapter = InfViajesAdapter(
                        listaViajes,
                        tv_CantCombustible,
                        tv_CantOtrosGastos,
                        tv_ImporteCombustible,
                        tv_ImporteOtrosGastos,
                        tv_ImporteGastos,
                        tv_CantidadGastos,
                        layout_porcentaje,
                        tv_PorcComb,
                        rv_lista
                    )

                    // The answer is split on commas. The text after the first ':' of the first
                    // part becomes the new settlement id, and the first four parts are shown. For
                    // example, "Id: 12, A, B, C" gives id 12 and four lines. Fewer than four
                    // parts, no ':' in the first part or a non-integer id throws.
                    val viajesLiquidados = rta.split(",")
                    var idliq= viajesLiquidados[0].split(":")
                    idLiquidacion  = idliq[1].trim().toInt()
                    // The stored date is the device's clock at the time of the answer, not a value
                    // taken from the answer.
                    fechaLiquidacion = SimpleDateFormat("dd-MM-yy HH:mm", Locale.getDefault()).format(Calendar.getInstance().time)

                    mostrarDialogo("Viajes liquidados con éxito! \n\n"
                            +viajesLiquidados[0].trimStart()+"\n"
                            +viajesLiquidados[1].trimStart()+"\n"
                            +viajesLiquidados[2].trimStart()+"\n"
                            +viajesLiquidados[3].trimStart(), false)

                }
                else
                    Toast.makeText(this@InfViajesActivity, "No se ha liquidado ningun viaje.", Toast.LENGTH_SHORT).show()
            }
        }).execute()
    }

    /**
     * Reuses the main menu, disabling the token, print and manual-fare items and hiding exit and
     * alerts.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_ppal, menu)

        MenuCompat.setGroupDividerEnabled(menu, true)
        menu.findItem(R.id.token).isEnabled = false
        menu.findItem(R.id.imprimir).isEnabled = false
        menu.findItem(R.id.tarifa_manual).isEnabled = false
        menu.findItem(R.id.salir).isVisible = false
        menu.findItem(R.id.alertas).isVisible = false
        return true
    }

    /**
     * Every handled entry starts a new screen and finishes this one. The three report entries
     * restart this same activity, each with its own opcion, and "Historial" falls into setEvents'
     * last branch.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {

            R.id.acercade -> {
                startActivity(Intent(this, AcercaDe::class.java))
                finish()
                true
            }

            R.id.InfViajes -> {
                val intent = Intent(this, InfViajesActivity::class.java).apply {
                    putExtra("opcion","Informe")
                }
                startActivity(intent)
                finish()
                true
            }
            R.id.LiqViajes -> {
                val intent = Intent(this, InfViajesActivity::class.java).apply {
                    putExtra("opcion","Liquidacion")
                }
                startActivity(intent)
                finish()
                true
            }
            R.id.HisLiq -> {
                val intent = Intent(this, InfViajesActivity::class.java).apply {
                    putExtra("opcion","Historial")
                }
                startActivity(intent)
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

}
