/*
 * Shows a Bluetooth printer dialog, built on the Printooth library, that either prints a totalizer
 * text or fills a trip ticket template with values from SharedPreferences. Building the dialog
 * binds the views, initializes Printooth, picks up any paired printer and starts a countdown that
 * closes the dialog when it runs out. The print and connect buttons first check the Bluetooth
 * permission, then print or open the printer scanning screen; once a printer is paired, a pending
 * print request runs. The PrintingCallback methods show toasts and close the dialog after
 * connecting, sending or failing. Callers set ctx, imprimirTotalizador and the matching ticket
 * text before the dialog is built.
 */
package com.ixtedex.geodac.conductores.dialog

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.ixtedex.geodac.conductores.R
import com.ixtedex.geodac.conductores.userinterface.PrincipalActivity
import com.mazenrashed.printooth.Printooth
import com.mazenrashed.printooth.data.printable.Printable
import com.mazenrashed.printooth.data.printable.RawPrintable
import com.mazenrashed.printooth.data.printable.TextPrintable
import com.mazenrashed.printooth.data.printer.DefaultPrinter
import com.mazenrashed.printooth.ui.ScanningActivity
import com.mazenrashed.printooth.utilities.Printing
import com.mazenrashed.printooth.utilities.PrintingCallback

class DialogImprimir : DialogFragment() , PrintingCallback  {
    lateinit var v:View
    /**
     * Used as the dialog theme context, for Printooth.init and, cast to Activity, for permission
     * requests, so it must be set before the dialog is built or the non-null assertions throw.
     */
    @JvmField var ctx :Context? = null
    lateinit var preferences : SharedPreferences
    /**
     * Text for the totalizer print, cut into segments at each "BOLD". When it is empty,
     * levantarXML shows the automatic-ticket row. dismiss clears it.
     */
    @JvmField var ticketTotal = ""
    /**
     * Ticket template with "CAMBIAFORMATO" separators and placeholder words that imprimirTexto
     * replaces in place.
     */
    @JvmField var ticketFV: String? = null
    internal var printing: Printing? = null
    /**
     * Set when Print is pressed with no paired printer, so cambiarConectadoDesconectado prints as
     * soon as a printer is paired after scanning.
     */
    var vieneDeImprimir = false
    var vieneDeBuscar = false
    @JvmField var impInit = false
    @JvmField var imprimirTotalizador = false
    val LINE_SPACING= 0.toByte()
    @JvmField var impAuto = false
    /**
     * Read once, in asignarEventos, to show the help view; cambiarConectadoDesconectado overwrites
     * it just before that check, so help shows when no printer is paired at build time.
     */
    @JvmField var mostrarAyuda = false
    //INSTANCIA DE VISTAS
    lateinit var layoutTicketAuto : LinearLayout
    lateinit var chkTicketAuto : CheckBox
    lateinit var tvTicketAuto : TextView
    lateinit var btnConectar : Button
    lateinit var btnImprimir : Button
    lateinit var btnVolver : Button
    lateinit var progressAuto : ProgressBar
    lateinit var tvAyuda : LinearLayout
    //CRONOMETRO
    lateinit var timer: CountDownTimer
    /**
     * Seconds taken from the configuration; used for the countdown length and, times 1000, as the
     * progress bar maximum.
     */
    @JvmField var tiempo = 0
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder: AlertDialog.Builder = AlertDialog.Builder(ctx,R.style.AppTheme_Flotante)
        // Get the layout inflater
        val inflater: LayoutInflater = requireActivity().getLayoutInflater()
        v = inflater.inflate(R.layout.dialog_impresora, null)
        levantarXML(v)
        asignarEventos()


        builder.setCancelable(true)
        builder.setView(v)
        return builder.create()
    }
    /**
     * Saves the checkbox state to PrincipalActivity.ticketFVAutomatico, resets the flags and stops
     * the countdown; if the timer cannot be cancelled, the catch still closes the dialog.
     */
    override fun dismiss() {
        PrincipalActivity.ticketFVAutomatico = chkTicketAuto.isChecked
        impAuto = false
        vieneDeImprimir = false
        vieneDeBuscar = false
        if (true){
            try {
                timer.cancel()
                super.dismiss()
            }catch (e:Exception){
                super.dismiss()
            }
        }
        // Cleared so a reused instance shows the automatic-ticket row next time.
        ticketTotal =""
    }
    // Cancelling with back or an outside tap skips dismiss(), so the countdown stops here too.
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        timer.cancel()
    }
    /**
     * Must run before asignarEventos, which uses these views and tiempo.
     */
    private fun levantarXML(v: View) {
        tiempo = PrincipalActivity.cfg.TIEMPO_DIALOGO_IMPRESION
        layoutTicketAuto =v.findViewById(R.id.llTicketAutomatico)
        chkTicketAuto =v.findViewById(R.id.chkTicket)
        tvTicketAuto =v.findViewById(R.id.tvTicketAutomatico)
        btnConectar =v.findViewById(R.id.btnPair)
        btnImprimir =v.findViewById(R.id.btnImprimirTexto)
        btnVolver =v.findViewById(R.id.btnVolver)
        tvAyuda =v.findViewById(R.id.tvAyuda)
        progressAuto =v.findViewById(R.id.progressAuto)
        // For example, tiempo 10 gives a maximum of 10000, matching the millisecond steps of the
        // countdown.
        progressAuto.max = tiempo * 1000
        if (ticketTotal.length==0){
            layoutTicketAuto.visibility = View.VISIBLE
        }else{
            layoutTicketAuto.visibility = View.GONE
        }
    }
    /**
     * Printooth.init runs before any hasPairedPrinter call. The button label is set before the
     * listeners are attached, and the printer handle is fetched before any print button can be
     * pressed.
     */
    private fun asignarEventos() {
        Printooth.init(ctx!!)
        impInit = true
        preferences = ctx!!.getSharedPreferences("Preferencias", Context.MODE_PRIVATE);


        cambiarConectadoDesconectado()

        inicializarImpresion()

        btnImprimir.setOnClickListener {
            // From Android 12 (API level S), Bluetooth connect is a runtime permission; when it is
            // denied, both Bluetooth permissions are requested and the click ends, so the user has
            // to press again after granting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if ((ContextCompat.checkSelfPermission(
                        ctx!!,
                        Manifest.permission.BLUETOOTH_CONNECT
                    )
                            == PackageManager.PERMISSION_DENIED)) {
                    ActivityCompat.requestPermissions(
                        ctx!! as Activity,
                        arrayOf(
                            Manifest.permission.BLUETOOTH_CONNECT,
                            Manifest.permission.BLUETOOTH_SCAN
                        ),
                        2
                    )
                    return@setOnClickListener
                }
            }
            // With no paired printer, the print request is remembered and the scanner opens;
            // otherwise the flag picks the print routine.
            if (!Printooth.hasPairedPrinter()) {
                vieneDeImprimir = true
                conectarImpresora()
            } else {
                if (imprimirTotalizador) {
                    imprimirTotalizador()
                } else {
                    imprimirTexto()
                }
            }
        }
        btnConectar.setOnClickListener{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if ((ContextCompat.checkSelfPermission(
                        ctx!!,
                        Manifest.permission.BLUETOOTH_CONNECT
                    )
                            == PackageManager.PERMISSION_DENIED)
                ) {
                    ActivityCompat.requestPermissions(
                        ctx!! as Activity,
                        arrayOf(
                            Manifest.permission.BLUETOOTH_CONNECT,
                            Manifest.permission.BLUETOOTH_SCAN
                        ),
                        2
                    )
                    return@setOnClickListener
                }
            }
            // The same button unpairs when a printer is paired and opens the scanner when none is.
            if (Printooth.hasPairedPrinter()) {
                Printooth.removeCurrentPrinter();
                cambiarConectadoDesconectado()
            } else {
                conectarImpresora();
            }
        }
        btnVolver.setOnClickListener{
            vieneDeBuscar = false
            dismiss()
        }

        // The checkbox starts from the shared static value, and tapping anywhere on its row
        // toggles it.
        chkTicketAuto.isChecked = PrincipalActivity.ticketFVAutomatico
        layoutTicketAuto.setOnClickListener{
            chkTicketAuto.isChecked = !chkTicketAuto.isChecked
        }
        if (mostrarAyuda){
            tvAyuda.visibility = View.VISIBLE
        }
        // CountDownTimer calls onTick right at the start and then once a second, so for tiempo 3
        // the bar shows 3000, 2000 and 1000, and onFinish sets 0.
        timer = object : CountDownTimer(tiempo.toLong() * 1000, 1000) {
            var progreso:Int = tiempo * 1000
            override fun onTick(millisUntilFinished: Long) {
                progressAuto.progress = progreso
                progreso -= 1000
            }

            override fun onFinish() {
                progressAuto.progress = 0
                vieneDeBuscar = false
                // The dialog closes on timeout only while PrincipalActivity reports itself
                // visible; otherwise it stays open.
                if (PrincipalActivity.actVisible){
                    dismiss()
                }
            }
        }.start()
    }
    /**
     * Sends an empty raw block, then each "BOLD" segment as left-aligned PC1252 text with the
     * markers dropped, then four blank lines. For example, "A BOLDB" prints "A " and "B". When
     * printing is still null, the caught NullPointerException opens the scanner.
     */
    fun imprimirTotalizador() {
        try {
            val printables = ArrayList<Printable>()
            printables.add(RawPrintable.Builder(byteArrayOf()).build())
            var split = ticketTotal.split("BOLD")
            for (item in split){
                printables.add(
                    TextPrintable.Builder()
                        .setText(item)
                        .setCharacterCode(DefaultPrinter.CHARCODE_PC1252)
                        .setLineSpacing(LINE_SPACING)
                        .setAlignment(DefaultPrinter.ALIGNMENT_LEFT)
                        .build()
                )
            }
            printables.add(TextPrintable.Builder().setNewLinesAfter(4).build())
            printing!!.print(printables)
        }catch (e:NullPointerException){
            conectarImpresora()
        }

    }
    fun imprimirTexto() {
        try {
            val printables = ArrayList<Printable>()
            printables.add(RawPrintable.Builder(byteArrayOf()).build())
            // Each preference has a default, so missing keys still give printable text.
            var nroTicket = preferences.getInt("nroTicket", 0)
            var idMovil = preferences.getString("pIdMovil", "0")
            var idChofer = preferences.getString("pIdChofer", "0")
            var nroViaje = preferences.getString("nroViaje","Ocupado calle")
            var viajeLabel: String? = "Ocupado calle"
            var fechaInicioViaje = preferences.getString("fechaInicioViaje","")
            var horaInicioViaje = preferences.getString("horaInicioViaje","")
            var horaFinViaje = preferences.getString("horaFinViaje","")
            var formatoLargoRecorrido = preferences.getString("recorridoViaje","0.00")
            var recorrido = preferences.getString("distanciaViaje","0.00")
            var minutos: String? = "0"
            // An empty stored wait time keeps "0" instead of printing nothing.
            if (!preferences.getString("esperaViaje","0").equals("")){
                minutos = preferences.getString("esperaViaje","0")
            }
            var peaje = preferences.getString("peaje","0.0")
            var estacionamiento = preferences.getString("estacionamiento","0.0")
            var otros = preferences.getString("otros","0.0")
            var costo = preferences.getString("costoViaje","0.0")?.replace(",",".")
            // An empty trip number keeps the label "Ocupado calle".
            if (nroViaje != ""){
                viajeLabel = nroViaje
            }
            if (peaje == "") peaje = "0.0"
            if (estacionamiento == "") estacionamiento = "0.0"
            var otrosFinal: String? = "0.0"
            if (otros!="")otrosFinal = otros
            var tipoCopia = "COPIA"
            // TFVesCopia becomes true after a successful send, so later prints replace "ORIGINAL"
            // with "COPIA".
            if (!preferences.getBoolean("TFVesCopia",false)){
                tipoCopia = "ORIGINAL"
            }

            // The template must contain "CAMBIAFORMATO"; otherwise only a toast is shown. The
            // replacements are plain substring swaps applied in this order, and "fechaFin"
            // receives the end time. ticketFV is overwritten with the filled text, so a later call
            // on the same instance finds no placeholder words left.
            if(ticketFV!!.contains("CAMBIAFORMATO")){
                // REEMPLAZA LOS MARCADORES DEL TICKET CON LOS DATOS DEL VIAJE
                ticketFV = ticketFV!!.replace("ticketNro",nroTicket.toString())
                    .replace("nroMovil",idMovil.toString())
                    .replace("nroViaje",viajeLabel.toString())
                    .replace("nroChofer",idChofer.toString())
                    .replace("fechaInicio",fechaInicioViaje.toString())
                    .replace("horaInicio",horaInicioViaje.toString())
                    .replace("fechaFin",horaFinViaje.toString())
                    .replace("recorrido",recorrido.toString())
                    .replace("minutos",minutos.toString())
                    .replace("estacionamiento",estacionamiento.toString())
                    .replace("peaje",peaje.toString())
                    .replace("otros",otrosFinal.toString())
                    .replace("costo",costo.toString())
                    .replace("ORIGINAL",tipoCopia)
                // Leading whitespace is trimmed from every segment. Segments with "Ticket Nro" are
                // left-aligned and all others are centered.
                var split = ticketFV!!.split("CAMBIAFORMATO")
                for (i in split){
                    var subItem = i.trimStart()
                    if (i.contains("Ticket Nro")){
                        printables.add(
                            TextPrintable.Builder()
                                .setText(subItem)
                                .setCharacterCode(DefaultPrinter.CHARCODE_PC1252)
                                .setLineSpacing(LINE_SPACING)
                                .setAlignment(DefaultPrinter.ALIGNMENT_LEFT)
                                .build()
                        )
                    }else{
                        printables.add(
                            TextPrintable.Builder()
                                .setText(subItem)
                                .setCharacterCode(DefaultPrinter.CHARCODE_PC1252)
                                .setLineSpacing(LINE_SPACING)
                                .setAlignment(DefaultPrinter.ALIGNMENT_CENTER)
                                .build()
                        )
                    }

                }
                printables.add(TextPrintable.Builder().setNewLinesAfter(4).build())
                printing!!.print(printables)
            }else{
                Toast.makeText(ctx,"Error al obtener el ticket desde central.",Toast.LENGTH_SHORT).show()
            }
        }catch (e:NullPointerException){
            conectarImpresora()
        }


    }
    /**
     * Request code 115 ties the scanner result to onActivityResult. The label refresh here shows
     * the state from before scanning.
     */
    fun conectarImpresora() {

        startActivityForResult(Intent(ctx, ScanningActivity::class.java), 115)
        cambiarConectadoDesconectado()
    }
    /**
     * Besides updating the label and flags, this is where a print that is waiting on pairing
     * resumes. vieneDeImprimir is cleared only by dismiss, so every later call with a paired
     * printer prints again until the dialog closes.
     */
    fun cambiarConectadoDesconectado(){
        if (Printooth.hasPairedPrinter()){
            btnConectar.text = "DESCONECTAR"
            mostrarAyuda = false
            vieneDeBuscar = true
            if (vieneDeImprimir){
                if (!imprimirTotalizador){
                    imprimirTexto()
                }else{
                    imprimirTotalizador()
                }
            }
        }else{
            btnConectar.text = "CONECTAR"
            mostrarAyuda = true
            vieneDeBuscar = false
        }
    }
    /**
     * After a successful scan, the printer handle is fetched again; the label refresh runs for any
     * result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 115) {
            if (resultCode == Activity.RESULT_OK) {
                inicializarImpresion()
            }

        }
        cambiarConectadoDesconectado()
    }
    /**
     * Attaches this dialog as the callback. With no paired printer, printing keeps its previous
     * value, which may be null.
     */
    fun inicializarImpresion() {
        if (Printooth.hasPairedPrinter()) {
            printing = Printooth.printer()
        }
        if (printing != null) {
            printing!!.printingCallback = this
        }
    }
    /**
     * The dialog closes as soon as the connection starts; the later callbacks use ctx rather than
     * the dialog.
     */
    override fun connectingWithPrinter() {
        Toast.makeText(
            ctx,
            "Conectando con la impresora",
            Toast.LENGTH_SHORT
        ).show()
        vieneDeBuscar = false
        dismiss()

    }
    /**
     * Marks the ticket as printed, so later copies are labelled "COPIA".
     */
    override fun printingOrderSentSuccessfully() {
        Toast.makeText(ctx, "Imprimiendo..", Toast.LENGTH_SHORT).show()
        val editor = preferences.edit()
        editor.putBoolean("TFVesCopia",true)
        editor.apply()
        vieneDeBuscar = false
        dismiss()
    }
    override fun connectionFailed(error: String) {
        Toast.makeText(ctx, "Error al conectar con la impresora.", Toast.LENGTH_LONG).show()
        vieneDeBuscar = false
        dismiss()
    }
    override fun onError(error: String) {
        Toast.makeText(ctx, "Error: " + error, Toast.LENGTH_SHORT).show()
    }
    override fun onMessage(message: String) {
        Toast.makeText(ctx, "Mensaje: " + message, Toast.LENGTH_SHORT).show()
    }
    /**
     * Disconnection needs no action here.
     */
    override fun disconnected() {

    }

    /**
     * Builds the same dialog without the fragment manager, inflating through ctx cast to Activity,
     * so callers can show it as a plain AlertDialog.
     */
    fun onCreateDialog():AlertDialog{
        val builder: AlertDialog.Builder = AlertDialog.Builder(ctx,R.style.AppTheme_Flotante)
        // Get the layout inflater
        val inflater: LayoutInflater = (ctx!! as Activity).getLayoutInflater()
        v = inflater.inflate(R.layout.dialog_impresora, null)
        levantarXML(v)
        asignarEventos()


        builder.setCancelable(true)
        builder.setView(v)
        return builder.create()
    }
}
