/*
 * Collects the closing data for a trip (amount, km, wait, tolls, parking, other charges and
 * electronic payment), shows it in a dialog and then records and sends it. onCreateDialog pauses
 * the wait timer of PrincipalActivity and reads the accumulated wait. levantarXML then binds the
 * widgets and asignarEventos fills and wires them. In manual occupancy a countdown closes the
 * dialog, and in central tariff mode the server supplies the cost. Confirming runs
 * CerrarDialogoFV, which writes preferences, logs event 1020, sends FinViaje when online and
 * appends the trip to an offline JSON queue. Callers share state through the companion fields and
 * ctx, which must be set before the dialog is shown, and onDismiss reports the outcome to inter.
 */
package com.ixtedex.geodac.conductores.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.CountDownTimer
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.ixtedex.geodac.conductores.R
import com.ixtedex.geodac.conductores.audiodata.AudioDataHandler
import com.ixtedex.geodac.conductores.audiodata.AudioPlugDetection
import com.ixtedex.geodac.conductores.funciones.Funciones
import com.ixtedex.geodac.conductores.funciones.Tarifa
import com.ixtedex.geodac.conductores.objetos.Viaje
import com.ixtedex.geodac.conductores.objetos.ViajeSinConexion
import com.ixtedex.geodac.conductores.tasks.FinViaje
import com.ixtedex.geodac.conductores.tasks.GrabarEventoMensaje
import com.ixtedex.geodac.conductores.tasks.ObtenerDatosFinViaje
import com.ixtedex.geodac.conductores.userinterface.PrincipalActivity

import java.math.BigInteger
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

/**
 * DIALOGO DE FINALIZACION DE VIAJE
 */

class DialogFinalizar : DialogFragment() {

    /**
     * INTERFACE PARA RESULTADOS DE DIALOGOS DE VIAJE
     */
    interface DialogFinalizarListener {
        /**
         * Receives resultado from onDismiss: true only when CerrarDialogoFV got as far as saving
         * the trip, false when the dialog closed any other way.
         */
        fun onFinish(rta: Boolean)
    }

    /**
     * Root of the inflated dialog_finalizar layout, built in onCreateDialog and passed to
     * levantarXML.
     */
    var v: View? = null

    // Widgets para Panel principal

    var editText_importe: EditText? = null
    var editText_km: EditText? = null
    var editText_espera: EditText? = null
    var editText_peaje: EditText? = null
    var editText_estacionamiento: EditText? = null
    var editText_otros: EditText? = null
    private var button_finalizar: FrameLayout? = null
    var pagoElectronico: CheckBox? = null

    /**
     * Set through setButtonEnable, applied to the button in asignarEventos and restored whenever a
     * check keeps the dialog open, so it must be set before the dialog is created to matter on
     * opening.
     */
    private var fvEnabled: Boolean = false

    var progressAuto: ProgressBar? = null
    var timerFV: CountDownTimer? = null

    var resultado: Boolean = false
    @JvmField
    var ctx: Context? = null

    /**
     * Countdown length in milliseconds, cfg.TIEMPO_FV seconds times 1000 (for example 30 gives
     * 30000); also the progress bar maximum.
     */
    var tiempoFV: Long = 0
    private var mButton_Otros : Button? = null
    private var otrosVisible: Boolean = false

    /**
     * getView() has no view at construction, so this is replaced in levantarXML with the
     * linear_Otros layout.
     */
    var linear_otros: LinearLayout? = getView() as LinearLayout?

    var contarTiempoEspera: Boolean = false
    /**
     * Accumulated wait in whole minutes, taken from the espera_acumulada preference in
     * milliseconds.
     */
    var minEspera: Int = 0

    /**
     * Only stores the flag; the button picks it up the next time asignarEventos runs or a check
     * re-enables it.
     */
    fun setButtonEnable(en: Boolean) {
        fvEnabled = en
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(ctx, R.style.AppTheme_Flotante)

        val inflater: LayoutInflater = requireActivity().layoutInflater
        v = inflater.inflate(R.layout.dialog_finalizar, null)

        val preferences = ctx!!.getSharedPreferences("Preferencias", Context.MODE_PRIVATE)

        // If the main screen's wait timer is running, its current stretch moves into
        // tiempoEnDialogoFV and is reset before stopping, and contarTiempoEspera lets the
        // countdown keep adding to it while the dialog is open.
        if (ppalAct != null && ppalAct!!.cronoActivo == true) {
            if(ppalAct != null) ppalAct!!.tiempoEnDialogoFV = ppalAct!!.tramoEspera
            if(ppalAct != null) ppalAct!!.tramoEspera = 0
            if(ppalAct != null) ppalAct!!.detenerEspera(true)
            contarTiempoEspera = true
        }

        // Integer division truncates, so 150000 ms gives 2 minutes and 59999 ms gives 0.
        minEspera =(preferences.getLong("espera_acumulada",0)/(60*1000)).toInt()

        // Stays true until onDismiss sets it false.
        activo = true
        // Must be computed before levantarXML, which uses it as the progress bar maximum.
        tiempoFV = PrincipalActivity.cfg.TIEMPO_FV.toLong() * 1000

        // Widgets must be bound before asignarEventos reads and fills them.
        levantarXML(v!!)
        asignarEventos()

        builder.setView(v)

        // The automatic close runs only in manual occupancy; in automatic occupancy asignarEventos
        // hides the progress bar instead.
        if(mOcup == PrincipalActivity.OCUPACION_MANUAL) {
            timerFV = object : CountDownTimer(tiempoFV, 1000){

                // Starts at the full time and drops 1000 per tick, so with tiempoFV 10000 the bar
                // shows 10000, 9000, 8000 and so on, draining toward empty.
                var progreso = tiempoFV.toInt()

                override fun onTick(millisUntilFinished: Long) {
                    progressAuto!!.setProgress(progreso)
                    progreso -= 1000
                    if(contarTiempoEspera){
                        // Adds one second per tick to the time the wait spent in this dialog, only
                        // when the wait was running on opening.
                        ppalAct?.tiempoEnDialogoFV = ppalAct?.tiempoEnDialogoFV!! + 1000
                    }
                }

                override fun onFinish() {

                    progressAuto!!.progress = 0

                    // On expiry the dialog closes only when a tariff exists and the main activity
                    // is visible; this path skips CerrarDialogoFV, so the listener receives false.
                    if(tarifa != null && PrincipalActivity.actVisible){
                        this@DialogFinalizar.dismiss()
                    }
                }
            }.start()
        }

            // Si esta en modo electronico, entonces obtener datos de costo y km del servidor.
        if (PrincipalActivity.cfg.MODO_TARIFA == PrincipalActivity.TARIFA_CENTRAL) {

            // The server is asked for the trip data using totaldist truncated to Int and the whole
            // minutes of wait; the fields keep their local values until the reply arrives.
            ObtenerDatosFinViaje(
                activity, idMovil, tarifa!!.totaldist.toInt(), minEspera,
                object : ObtenerDatosFinViaje.ObtenerDatosFinViajeListener {
                    override fun onFinish(viaje: Viaje?) {

                        // costoViaje is cut one character after its first comma, so "123,45"
                        // (comma at 3) becomes "123,4".
                        if (viaje !== null) {
                            if (viaje.costoViaje != null) editText_importe!!.setText(
                                viaje.costoViaje.substring(
                                    0,
                                    viaje.costoViaje.indexOf(",", 0, false) + 2
                                )
                            )
                            if (viaje.costoViaje != null) editText_importe!!.setText(
                                viaje.costoViaje.substring(
                                    0,
                                    viaje.costoViaje.indexOf(",", 0, false) + 2
                                )
                            )
                            // Wait is written only when at least one full minute has accumulated.
                            if (minEspera >= 1) editText_espera!!.setText(minEspera.toString())
                        } else {
                            // With no trip data from the server an error alert is shown and the
                            // locally filled fields stay as they are.
                            val builder: AlertDialog.Builder =
                                AlertDialog.Builder(activity)
                            builder.setTitle(requireActivity().getString(R.string.app_name))
                                .setMessage(
                                    requireActivity().getString(R.string._error)
                                )
                                .setNeutralButton(requireActivity().getString(R.string._ok), null)
                            builder.create().show()
                        }
                    }
                }).execute()

        }

        return builder.create()
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private fun asignarEventos() {

        // Overrides the true set in levantarXML with the caller's flag.
        button_finalizar!!.setEnabled(fvEnabled)

        // se el modo es libre ocultar el progressar de "fin" automatico

        if (mOcup == PrincipalActivity.OCUPACION_AUTO) progressAuto!!.visibility =
            View.GONE

        // Whether the driver may edit the amount depends on cfg.IMPORTE_FV.
        editText_importe!!.setEnabled(PrincipalActivity.cfg.IMPORTE_FV)

        if (tarifa != null) {
            // In app tariff mode the local cost is formatted with one decimal in the default
            // locale, so the separator can be a comma; CerrarDialogoFV later replaces commas.
            if (PrincipalActivity.cfg.MODO_TARIFA == PrincipalActivity.TARIFA_APP) editText_importe!!.setText(
                String.format("%.1f", tarifa!!.totalcost)
            )
            // Distance is divided by 1000 and truncated, not rounded, to two decimals: 12345.678
            // gives "12.345678", the dot is at 2 and 5 is less than the length, so "12.34".
            var kmTotales: String = (tarifa!!.totaldist / 1000).toString()
            val indice: Int = kmTotales.indexOf('.', 0, false)
            if (indice != -1 && indice + 3 < kmTotales.length) {
                kmTotales = kmTotales.substring(0, indice + 3)
            }
            editText_km!!.setText(kmTotales)
        }

        // Shows the wait only when it reaches one minute; otherwise the field is left as it is.
        if (minEspera >= 1) { editText_espera!!.setText(minEspera.toString()) }

        // SE SETEA EL LISTENER A EDITTEXT IMPORTE PARA QUE DETECTE EL BOTON ENTER
        // Y FINALICE VIAJE

        if (button_finalizar!!.isEnabled) {
            // The Enter action is attached only if the button is enabled at this point, so a
            // button enabled later gets no keyboard shortcut.
            editText_importe!!.setOnEditorActionListener { v, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Done takes the button's path, with its control-module check.
                    button_finalizar!!.performClick()
                    return@setOnEditorActionListener true
                }
                false
            }
        }
        // SE SETEA EL LISTENER A BOTON FINALIZAR

        button_finalizar!!.setOnClickListener {
            // The button is disabled before any check, so a second tap cannot submit twice. A
            // check that keeps the dialog open enables it again.
            button_finalizar!!.setEnabled(false)
            // When a control module is configured (mControl at least 1) the audio plug must be
            // connected; otherwise a toast is shown and the button returns to fvEnabled with the
            // dialog still open.
            if (PrincipalActivity.mControl >= 1) { if (!AudioPlugDetection.audioPlugConnected) {
                    Toast.makeText(
                        activity,
                        "Debe conectar el Módulo de Control para realizar esta acción.",
                        Toast.LENGTH_SHORT
                    ).show()
                    button_finalizar!!.setEnabled(fvEnabled)
                } else {
                    CerrarDialogoFV()
                }
            } else {
                CerrarDialogoFV()
            }
        }
        // Toggles the extra charges section and switches the arrow glyph; otherVisible tracks the
        // current state.
        mButton_Otros!!.setOnClickListener {

            if (!otrosVisible) {
                linear_otros!!.visibility = View.VISIBLE
                mButton_Otros!!.text = "\u25B2"
                otrosVisible = true
            } else {
                linear_otros!!.visibility = View.GONE
                mButton_Otros!!.text = "\u25BC"
                otrosVisible = false
            }
        }
    }

    /**
     * FUNCION DE ENVIO DE DATOS DE FINALIZACION DE VIAJE
     * @boolean hayConexion, true si la funcion de envio de datos es al confirmar cierre de viaje con o sin conexion.
     */

    fun CerrarDialogoFV(hayConexion: Boolean = true) {

        // New trips are closed only while the offline queue is below its limit; otherwise the
        // state returns to occupied and the dialog stays open.
        if (cantViajesSinConexion < PrincipalActivity.LIMITE_VIAJES_SIN_CONEXION) {

            // In odometer mode the distance is recalculated from the stored and current pulse
            // counts before totaldist is read below.
            if (tarifa != null && tarifa!!.calcRecorrido == Tarifa.TARIFA_ODOMETRO) {

                tarifa!!.getDistanciaRecorrida(
                    PrincipalActivity.odometro_ocupado,
                    AudioDataHandler.odometro_pulsos,
                    PrincipalActivity.encendidos_ocupado
                )
            }

            val idMovil = idMovil.toString()
            val importe = editText_importe!!.text.toString()

            val recorrido: String
            // In manual occupancy the distance comes from the tariff (truncated like in
            // asignarEventos, comma turned into dot); otherwise the typed km field is used as
            // entered.
            if (tarifa != null && mOcup != null && mOcup == PrincipalActivity.OCUPACION_MANUAL) {
                var kmTotales: String = (tarifa!!.totaldist / 1000).toString()
                val indice: Int = kmTotales.indexOf('.', 0, false)
                if (indice != -1 && indice + 3 < kmTotales.length) {
                    kmTotales = kmTotales.substring(0, indice + 3)
                }
                recorrido = String.format(kmTotales.replace(",", "."))
            } else {
                recorrido = editText_km!!.text.toString()
            }
            val espera = editText_espera!!.text.toString()
            val peaje = editText_peaje!!.text.toString()
            val estac = editText_estacionamiento!!.text.toString()
            val otros = editText_otros!!.text.toString()

            val preferences = requireActivity().getSharedPreferences(
                "Preferencias",
                Context.MODE_PRIVATE
            )
            val editor = preferences.edit()
            // Ticket numbers count up from the stored value, starting at 1 when none was saved.
            val nroTicket = preferences.getInt("nroTicket", 0) + 1
            // Unlike recorrido, distanciaViaje always comes from the tariff, whatever the
            // occupancy mode, using the same two-decimal truncation.
            var kmRecorridos: String = (tarifa!!.totaldist / 1000).toString()
            val indice: Int = kmRecorridos.indexOf('.', 0, false)
            if (indice != -1 && indice + 3 < kmRecorridos.length) {
                kmRecorridos = kmRecorridos.substring(0, indice + 3)
            }
            editor.putInt("nroTicket", nroTicket)
            editor.putString("esperaViaje", espera)
            editor.putString("costoViaje", importe)
            editor.putString("recorridoViaje", recorrido)
            editor.putString("distanciaViaje", kmRecorridos.replace(",", "."))
            editor.putString(
                "horaFinViaje", SimpleDateFormat(
                    "HH:mm:ss", Locale.getDefault()
                ).format(
                    Calendar.getInstance()
                        .time
                )
            )
            // Clears the accumulated and active wait so the next trip starts from zero.
            editor.putBoolean("TFVesCopia", false)
            editor.putLong("espera_acumulada", 0)
            editor.putInt("espera_activa", 0)

            // Empty extra charges are stored as "0.0".
            if (peaje.length > 0) {
                editor.putString("peaje", peaje)
            } else {
                editor.putString("peaje", "0.0")
            }
            if (estac.length > 0) {
                editor.putString("estacionamiento", estac)
            } else {
                editor.putString("estacionamiento", "0.0")
            }
            if (otros.length > 0) {
                editor.putString("otros", otros)
            } else {
                editor.putString("otros", "0.0")
            }

            // apply writes to disk asynchronously but updates the in-memory values at once, so the
            // event message below already reads the new recorridoViaje and distanciaViaje.
            editor.apply()

            // PARAMETROS AGREGADOS PARA EVENTOS DE MODULO CONTROL

            var sensores = ""
            // The sensor summary is sent only with a recent enough control protocol and the plug
            // connected, in the form "O: occupied odometer A: current pulses Enc: board count",
            // followed by TotalDist and PrevTotalDist when a tariff exists; otherwise it is empty.
            if (PrincipalActivity.verProtMC >= PrincipalActivity.CONTROL_SENSORES_ASIENTO && AudioPlugDetection.audioPlugConnected) {
                sensores = "O: ${PrincipalActivity.odometro_ocupado}" +

                        // SE AGREGA "A" PARA ODOMETRO ACTUAL

                        " A: ${AudioDataHandler.odometro_pulsos}" +

                        // SE AGREGA VARIABLE ENC DE PLACA

                        " Enc: ${AudioDataHandler.encendidos_placa}"

                if (tarifa != null) {
                    sensores += " TotalDist: ${tarifa!!.totaldist} PrevTotalDist: "

                    // SE AGREGA EL VALOR PREVTOTALDIST AL TERMINAR VIAJE

                    sensores += "${tarifa!!.prevTotalDist}"
                }
            }

            // Sent as the text "true" or "false" and parsed back with toBoolean for the offline
            // record.
            val pago = pagoElectronico!!.isChecked.toString()

            // Timestamp shared by the event message and the offline record.
            val hora =
                SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.getDefault())
                    .format(Calendar.getInstance().time)

            /**
             * GRABAR EVENTO MENSAJE:
             * ID DE ESTADO 1020 : Fin de Viaje
             */

            GrabarEventoMensaje(
                "" + ppalAct?.idChofer, "" + ppalAct?.idMovil, 1020, hora,
                "KMS: ${preferences.getString("recorridoViaje", "")} Dist: ${preferences.getString("distanciaViaje", "")}",
                ppalAct!!, null).execute()

            // The server call runs only when there is a network and the caller did not pass
            // hayConexion false; the offline record below is saved in either case.
            if (Funciones.hayConexion(activity) && hayConexion) {
                FinViaje(
                    activity, idMovil, importe, recorrido, espera,
                    peaje, estac, otros, "", sensores, pago,
                    FinViaje.finViajeListener { }).execute("" + idMovil, "1")
            }

            var peaje_sc = peaje
            if (peaje.length == 0) {
                peaje_sc = "0.0"
            }
            var estac_sc = estac
            if (estac.length == 0) {
                estac_sc = "0.0"
            }
            var otros_sc = otros
            if (otros.length == 0) {
                otros_sc = "0.0"
            }
            var importe_sc = importe
            if (importe.length == 0) {
                importe_sc = "0.0"
            }
            var recorrido_sc = recorrido
            if (recorrido.length == 0) {
                recorrido_sc = "0.0"
            }
            // Empty fields count as 0.0 and commas are replaced, so toFloat can parse the values.
            // The wait sent is minEspera from preferences, not the espera field text.
            val fvsc = ViajeSinConexion(
                idMovil.toInt(),
                BigInteger.valueOf(0),
                importe_sc.replace(",", "."),
                recorrido_sc.replace(",", ".")
                    .toFloat(),
                minEspera,
                peaje_sc.replace(",", ".").toFloat(),
                estac_sc.replace(",", ".").toFloat(),
                otros_sc.replace(",", ".").toFloat(),
                "",
                hora,
                0f,
                0f,
                pago.toBoolean()
            )
            // Every closed trip is appended to the offline queue, including those just sent to the
            // server.
            guardarFinViajeEnPreferencias(fvsc, ctx!!)
            // resultado is set before dismissing so onDismiss passes true to the listener;
            // dismissAllowingStateLoss avoids the state loss exception if the activity has already
            // saved its state.
            resultado = true
            dismissAllowingStateLoss()
            // The occupied odometer and power-on counters are reset only after the distance and
            // sensor text have used them.
            PrincipalActivity.odometro_ocupado = 0
            PrincipalActivity.encendidos_ocupado = 0
        } else {
            // Reached when the offline queue is full: the trip stays occupied and the button
            // returns to fvEnabled.
            PrincipalActivity.idEstadoActual = PrincipalActivity.EST_OCUPADO
            button_finalizar?.setEnabled(fvEnabled)
        }
    }
    // FIN CERRAR DIALOGO FV

    ///////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * LEVANTAR XML DE DIALOGO FINALIZACION VIAJE
     */
    private fun levantarXML(v: View) {

        // Datos Panel superior

        progressAuto = v.findViewById(R.id.progressAuto)
        button_finalizar = v.findViewById(R.id.button_finalizar)

        // Temporarily enabled; asignarEventos replaces this with fvEnabled.
        button_finalizar!!.setEnabled(true)
        mButton_Otros = v.findViewById(R.id.btn_otros)

        // Datos Panel Principal

        editText_importe = v.findViewById(R.id.editText_importe)
        editText_km = v.findViewById(R.id.editText_km)
        editText_espera = v.findViewById(R.id.editText_espera)
        editText_peaje = v.findViewById(R.id.editText_peaje)
        editText_peaje!!.setFilters(arrayOf<InputFilter>(DecimalDigitsInputFilter(7, 2)))
        editText_estacionamiento = v.findViewById(R.id.editText_estacionamiento)
        editText_estacionamiento!!.setFilters(arrayOf<InputFilter>(DecimalDigitsInputFilter(7, 2)))
        editText_otros = v.findViewById(R.id.editText_otros)
        editText_otros!!.setFilters(arrayOf<InputFilter>(DecimalDigitsInputFilter(7, 2)))
        // The maximum matches the countdown length so the first tick shows a full bar.
        progressAuto!!.setMax(tiempoFV.toInt())
        pagoElectronico = v.findViewById(R.id.fv_pagoElectronico)

        linear_otros = v.findViewById(R.id.linear_Otros)

    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // inter must be set by the caller before the dialog closes.
        inter!!.onFinish(resultado)
        // Reset so a later dismiss of the same instance reports false unless CerrarDialogoFV runs
        // again.
        resultado = false
        this.editText_importe!!.setText("")
        this.editText_km!!.setText("")
        this.editText_espera!!.setText("")
        this.editText_peaje!!.setText("")
        this.editText_estacionamiento!!.setText("")
        this.editText_otros!!.setText("")

        activo = false

        // Cancelling stops the countdown from calling dismiss again or adding wait time after the
        // dialog has closed.
        if (timerFV != null) timerFV!!.cancel()
    }

    companion object {

        /**
         * Mobile id used for the server calls and the offline record.
         */
        @JvmField
        var idMovil = 0
        @JvmField
        var activo: Boolean? = null
        @JvmField
        var recorridoviaje: Long = 0
        /**
         * Shared tariff with the trip's distance and cost; several paths dereference it directly,
         * so it must be set before the dialog opens.
         */
        @JvmField
        var tarifa: Tarifa? = null
        /**
         * Compared with OCUPACION_MANUAL and OCUPACION_AUTO to choose the countdown and the
         * distance source.
         */
        @JvmField
        var mOcup: Int? = null
        @JvmField
        var inter: DialogFinalizarListener? = null
        /**
         * Main activity used for the wait timer, the visibility check and the event message.
         */
        @JvmField
        var ppalAct: PrincipalActivity? = null
        /**
         * Number of queued offline trips, set to the queue size after each save and compared with
         * LIMITE_VIAJES_SIN_CONEXION.
         */
        @JvmField
        var cantViajesSinConexion = 0

        /**
         * FUNCION DE GUARDADO DE DATOS DE VIAJE SIN CONEXION MEDIANTE "SHARED PREFERENCES"
         */

        fun guardarFinViajeEnPreferencias(fvsc: ViajeSinConexion, ctx: Context) {
            // Below the limit the trip is added to the JSON queue; otherwise nothing is stored and
            // only the counter may grow.
            if (cantViajesSinConexion < PrincipalActivity.LIMITE_VIAJES_SIN_CONEXION) {
                val preferences = ctx.getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
                val editor = preferences.edit()
                var finViajeSinConexion = preferences.getString("FinViaje", "")

                // Ahora seteo el nroViaje.
                var nroViaje: BigInteger
                // The trip number comes from idviaje when it is not empty, otherwise from
                // NroViajeActual, and falls back to 0 if either fails to parse.
                val nroViajePreferencias = preferences.getString("idviaje", "")
                try {
                    nroViaje =
                        if (nroViajePreferencias!!.length != 0) BigInteger.valueOf(nroViajePreferencias.toLong()) else BigInteger.valueOf(
                            preferences.getString(
                                "NroViajeActual",
                                "0"
                            )!!.toLong()
                        )
                } catch (ignored: Exception) {
                    nroViaje = BigInteger.valueOf(0)
                }

                fvsc.nroViaje = nroViaje

                // Si hay GPS le seteo la latitud y longitud

                if ((PrincipalActivity.mService != null) && (PrincipalActivity.mService.mLocation != null)) {
                    // Coordinates are filled only when the location service has a fix; otherwise
                    // they keep the values the record was built with (0f from CerrarDialogoFV).
                    fvsc.latitud = PrincipalActivity.mService.mLocation.latitude.toFloat()
                    fvsc.longitud = PrincipalActivity.mService.mLocation.longitude.toFloat()
                }

                var gson: Gson = Gson()
                var finViajesArh: MutableList<ViajeSinConexion> = ArrayList<ViajeSinConexion>()

                // The stored queue is rebuilt into objects field by field; if the JSON is
                // malformed, the entries read up to that point are kept and the stored string is
                // overwritten below.
                if (finViajeSinConexion!!.length != 0) {
                    try {
                        val array = JsonParser().parse(finViajeSinConexion).asJsonArray
                        var nroJsonObject = 0
                        var objetoJson: JsonObject

                        // Mientras haya Objetos FinViaje en el JsonArray...

                        while (nroJsonObject < array.size()) {

                            // Obtengo el Objeto JSON FinViaje

                            objetoJson =
                                array[nroJsonObject].asJsonObject

                            // Obtengo todos los datos del FinViaje

                            val nroMovil = objetoJson["nroMovil"].asInt
                            val nroViaje1 =
                                objetoJson["nroViaje"].asBigInteger
                            val importe = objetoJson["importe"].asString
                            val recorrido = objetoJson["recorrido"].asFloat
                            val espera = objetoJson["espera"].asInt
                            val peaje = objetoJson["peaje"].asFloat
                            val estacionamiento =
                                objetoJson["estacionamiento"].asFloat
                            val otros = objetoJson["otros"].asFloat
                            val voucher = objetoJson["voucher"].asString
                            val horaFinViaje =
                                objetoJson["horaFinViaje"].asString
                            val latitud = objetoJson["latitud"].asFloat
                            val longitud = objetoJson["longitud"].asFloat
                            val pagoElectronico = objetoJson["pagoElectronico"].asBoolean

                            // Los aniado al List

                            finViajesArh.add(
                                ViajeSinConexion(
                                    nroMovil,
                                    nroViaje1,
                                    importe,
                                    recorrido,
                                    espera,
                                    peaje,
                                    estacionamiento,
                                    otros,
                                    voucher,
                                    horaFinViaje,
                                    latitud,
                                    longitud,
                                    pagoElectronico
                                )
                            )

                            // Incremento el JsonObject para analizar el siguiente Objeto FinViaje del JsonArray
                            nroJsonObject++
                        }
                    } catch (error: JsonSyntaxException) {
                    }
                }
                // Aniado el viaje actual al List

                finViajesArh.add(fvsc)

                // The counter becomes the new queue size, so two stored trips plus this one give
                // 3.
                cantViajesSinConexion = finViajesArh.size

                // Convierto el List con todos los datos de fin de viaje a JSON y los guardo en la SharedPreferences.

                finViajeSinConexion = gson.toJson(finViajesArh)
                // The queue is saved whole, and the wait counters are cleared in both Preferencias
                // and PREFSV2.
                editor.putString("FinViaje", finViajeSinConexion)
                editor.putLong("espera_acumulada",0)
                editor.putInt("espera_activa",0)

                editor.apply()

                val prefsv2 = ctx.getSharedPreferences("PREFSV2", Context.MODE_PRIVATE)
                val editor2 = prefsv2.edit()
                editor2.putLong("espera_acumulada",0)
                editor2.putInt("espera_activa",0)
                editor2.apply()

            } else {
                // When the queue is full the counter is only increased while the main activity's
                // dialog is not visible.
                if ((ppalAct != null) && (ppalAct!!.dialogoVisible == false)) {

                    cantViajesSinConexion++

                }
            }
        }
    }

}
