/*
 * Decodes the byte frames that reach this Handler under the "audio_data" key and turns them into
 * taxi state changes on PrincipalActivity. handleMessage first checks the six-byte serial at the
 * start of each frame. It then reads the emergency bit, odometer pulses, speed and power-on count.
 * Finally it either maps byte 13 to seat-sensor states or, when the control module reports states
 * (mOcup 1), drives transitions between free, busy, payment and end of trip. Most state lives in
 * static fields of PrincipalActivity and LoginActivity and in the "Preferencias" shared
 * preferences, so call order matters: the sequence checks set estIntermedio, which
 * ocupacionNormal, checkEstadoReiterado and finalizarViaje later read and clear. Odometer readings
 * go out as local broadcasts, and MotionReceiver turns the motion flag back into an occupation
 * without a real frame.
 */
package com.ixtedex.geodac.conductores.audiodata

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.ixtedex.geodac.conductores.R
import com.ixtedex.geodac.conductores.dialog.DialogFinalizar
import com.ixtedex.geodac.conductores.dialog.DialogViaje
import com.ixtedex.geodac.conductores.funciones.FiltroVelocidad
import com.ixtedex.geodac.conductores.funciones.Funciones
import com.ixtedex.geodac.conductores.funciones.ServerBroadcastService
import com.ixtedex.geodac.conductores.funciones.Tarifa
import com.ixtedex.geodac.conductores.objetos.CambioEstado
import com.ixtedex.geodac.conductores.objetos.ViajeSinConexion
import com.ixtedex.geodac.conductores.tasks.CambiarEstado
import com.ixtedex.geodac.conductores.tasks.EnvioEventoPersistente
import com.ixtedex.geodac.conductores.tasks.FinViajeInmediato
import com.ixtedex.geodac.conductores.tasks.GrabarEvento
import com.ixtedex.geodac.conductores.tasks.GrabarEventoMensaje
import com.ixtedex.geodac.conductores.userinterface.LoginActivity
import com.ixtedex.geodac.conductores.userinterface.PrincipalActivity

import java.math.BigInteger
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlin.math.roundToInt

import org.kobjects.base64.Base64

//Identificación de inicio/fin de viaje
class AudioDataHandler(val ppalAct: PrincipalActivity) : Handler() {
    /**
     * Frame state code 0; the switch in handleMessage groups it with BUSY, so a shutdown code
     * follows the busy path. Only readable from outside.
     */
    var SHUTDOWN = 0
        private set
    /**
     * Last speed computed by checkOdometro; keeps its previous value when a frame is too short to
     * parse.
     */
    var velocidad = 0
    /**
     * Speed actually compared with VELOCIDAD_UMBRAL in handleMessage, chosen there from velocidad
     * or the GPS speed, or forced above the threshold.
     */
    private var velocidadR=0
    /**
     * State codes as they arrive in byte 13 when the module sends states; FREE and BUSY have the
     * same values as SENS_LIBRE and SENS_OCUPADO.
     */
    val FREE = 1
    val BUSY = 2
    val PAYMENT = 3
    val END_OF_TRIP = 4

    /**
     * Built with this handler during construction, before the init block registers it, since
     * Kotlin runs property initializers and init blocks in declaration order.
     */
    val movReceiver = MotionReceiver(ppalAct,this)

    /**
     * Registered once per handler. MotionReceiver receives MOV_ACTION, including the flag that
     * checkOdometro sends.
     */
    init {
        LocalBroadcastManager.getInstance(ppalAct).registerReceiver(movReceiver,
            IntentFilter(FiltroVelocidad.MOV_ACTION)
        )
    }

    /**
     * Closes the current trip. If the end-of-trip dialog is attached, the dialog is told to close.
     * Otherwise the trip is settled here from the running Tarifa and saved as an immediate end. In
     * both cases the new-state time comes from frame bytes 10 to 12 and the previous one from
     * estIntermedio or tsUltOcupado. The state then moves to nuevoEstado, unless four or more
     * offline trips are pending, in which case it is held at busy and the driver is warned. Needs
     * a frame of at least 14 bytes.
     */
    private fun finalizarViaje(data: ByteArray,nuevoEstado:Int) {
        // speedTs will carry the previous-state time and ts the new-state time; both keep today's
        // date and only hours, minutes and seconds are replaced, so bytes 14, 5, 30 give today at
        // 14:05:30.
        val speedTs = Calendar.getInstance().time
        val ts = Calendar.getInstance().time
        ts.hours = data[10].toInt()
        ts.minutes = data[11].toInt()
        ts.seconds = data[12].toInt()

        //parte de grabar evento finviaje en resumenviajes
        val sp = ppalAct.getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
        val spe = sp.edit()

        // With the dialog attached, closing is delegated to it and none of the settlement below
        // runs here.
        if (ppalAct.dialogofv.isAdded) {
            ppalAct.dialogofv.CerrarDialogoFV()

        } else if (!PrincipalActivity.actVisible || (PrincipalActivity.actVisible && !ppalAct.dialogofv.isAdded)) { //detecta un viaje inmediato con app minimizada

            // Waiting minutes below come from a Long division that truncates before roundToInt, so
            // 150000 ms of accumulated wait gives 2, never a rounded 2.5.
            val esperaAcumulada: Long = sp.getLong("espera_acumulada", 0)
            Log.d("espera", "tiempo acumulado: $esperaAcumulada")

            //parte de calcular el costo de espera en resumen viaje
            val esperaViaje =
                (esperaAcumulada / (1000 * 60)).toDouble().roundToInt() //minutos enteros de espera

            //fin de la parte de espera

            val recorridoViaje = "%.2f".format((PrincipalActivity.tarifa?.totaldist ?: 0.0) / 1000).replace(",", ".")
            // recorridoViaje above is totaldist divided by 1000 with two decimals and any comma
            // turned into a dot, so 8500 gives "8.50" in every locale and toFloat can parse it;
            // the cost falls back to 0 when tarifa is null.
            val costoViaje = PrincipalActivity.tarifa?.totalcost?.toFloat() ?: 0.0F
            // This one timestamp is shared by the stored trip object and the event record below.
            val timestamp = SimpleDateFormat(
                "yyyyMMdd HH:mm:ss.SSS",
                Locale.getDefault()
            ).format(Calendar.getInstance().time)

            //parte de armar el objeto viajesinconexion
            val viaje = ViajeSinConexion(
                ppalAct.idMovil,
                BigInteger.valueOf(0),
                costoViaje.toString(),
                recorridoViaje.toFloat(),
                esperaViaje,
                0.toFloat(),
                0.toFloat(),
                0.toFloat(),
                "",
                timestamp
            )
            //la tarifa solo se envía en modo tarifa 1
            var costoTarifa = ""
            if (PrincipalActivity.cfg.MODO_TARIFA == 1) {
                costoTarifa = PrincipalActivity.tarifa.totalcost.toString()
            }
            //Viaje finalizado - almacenar datos para DialogViaje
            spe.putInt("nroTicket", sp.getInt("nroTicket", 0) +1)
            // Stored as strings, so the summary shows exactly the formatted values computed above.
            spe.putString("esperaViaje", esperaViaje.toString())
            spe.putString("costoViaje", costoViaje.toString())
            spe.putString(
                "recorridoViaje",
                recorridoViaje
            )
            spe.putString(
                "distanciaViaje", "%.2f".format(
                    PrincipalActivity.tarifa!!.totaldist / 1000
                ).replace(",", ".")
            )
            spe.putString(
                "horaFinViaje",
                SimpleDateFormat(
                    "HH:mm:ss",
                    Locale.getDefault()
                ).format(Calendar.getInstance().time)
            )

            // Clears the waiting counters and the extra charges so the next trip starts from zero.
            spe.putBoolean("TFVesCopia", false)
            spe.putLong("espera_acumulada", 0)
            spe.putInt("espera_activa", 0)
            spe.putString("peaje", "0.0")
            spe.putString("estacionamiento", "0.0")
            spe.putString("otros", "0.0")
            // apply updates the in-memory preferences at once, which is why the event text below
            // already reads the new recorridoViaje and distanciaViaje.
            spe.apply()

            // Event 1020 records the immediate end locally, with both distance strings in its
            // text.
            val ge = GrabarEventoMensaje(
                this@AudioDataHandler.ppalAct.idChofer.toString(),
                this@AudioDataHandler.ppalAct.idMovil.toString(),
                1020,
                timestamp,
                "FVInmediato KMS: "+sp.getString("recorridoViaje","")+" Dist: "+sp.getString("distanciaViaje","")+" ",
                this@AudioDataHandler.ppalAct,
                null
            )
            ge.execute()

            // The server is contacted only with a connection; the trip is saved to preferences
            // further down in either case.
            if (Funciones.hayConexion(this@AudioDataHandler.ppalAct)) {   // se envia el FVInmediato al server
                // Any pending trip offer is rejected before the end of trip is reported.
                checkDialogoAceptaViaje()
                // When the task reports success, its listener zeroes the waiting counters again
                // through the same editor.
                val task = FinViajeInmediato(
                    ppalAct, this@AudioDataHandler.ppalAct.idMovil.toString(), recorridoViaje,
                    esperaViaje.toString(), costoTarifa, viaje,
                     FinViajeInmediato.finViajeListener { result ->
                        if (result) {
                            //seteamos en 0 lo leido y volcado en Finviaje inmediato
                            spe.putLong("espera_acumulada", 0);
                            spe.putInt("espera_activa", 0);
                            spe.apply();
                        }
                    })
                task.execute()


            }

            //guardar el viaje inmediato en las preferencias
            DialogFinalizar.guardarFinViajeEnPreferencias(viaje, ppalAct)

        }

        // With the activity on screen the waiting counters are reset here too, which also covers
        // the branch where the dialog was attached.
        if(PrincipalActivity.actVisible){ //si el activity está en pantalla seteamos en 0 la espera acumulada
            spe.putLong("espera_acumulada", 0);
            spe.putInt("espera_activa", 0);
            spe.apply();
        }

        // The new-state time is the one the module sent in bytes 10 to 12.
        PrincipalActivity.tsEstadoNuevo = SimpleDateFormat(
            "yyyyMMdd HH:mm:ss",
            Locale.getDefault()
        ).format(
            ts
        )

        // A pending out-of-sequence time from checkFueraSecuencia wins and is cleared here, so it
        // serves one transition only; otherwise the last busy time kept in tsUltOcupado is used.
        if (PrincipalActivity.estIntermedio != null) {
            speedTs.hours = PrincipalActivity.estIntermedio[0].toInt()
            speedTs.minutes = PrincipalActivity.estIntermedio[1].toInt()
            speedTs.seconds = PrincipalActivity.estIntermedio[2].toInt()
            PrincipalActivity.estIntermedio = null
        } else { //cargar ultimo ocupado
            speedTs.hours = ppalAct.tsUltOcupado[0].toInt()
            speedTs.minutes = ppalAct.tsUltOcupado[1].toInt()
            speedTs.seconds = ppalAct.tsUltOcupado[2].toInt()
        }
        PrincipalActivity.tsEstadoAnterior = SimpleDateFormat(
            "yyyyMMdd HH:mm:ss",
            Locale.getDefault()
        ).format(
            speedTs
        )

        // With up to three pending offline trips the change goes through. From four on, the state
        // is forced back to busy with both timestamps equal, and the warning dialog is shown only
        // if no dialog is visible.
        if(DialogFinalizar.cantViajesSinConexion<4) {
            ppalAct.idEstadoAnterior = PrincipalActivity.idEstadoActual
            PrincipalActivity.idEstadoActual = nuevoEstado
            ppalAct.CambiarEstado(true, false)
            // Remembers the applied block (time and code, bytes 10 to 13) that checkFueraSecuencia
            // and checkEstadoReiterado compare later frames against.
            ppalAct.prevEstNuevoMC=data.copyOfRange(10,14)
        }else{
            PrincipalActivity.idEstadoActual = PrincipalActivity.EST_OCUPADO
            PrincipalActivity.tsEstadoNuevo = PrincipalActivity.tsEstadoAnterior
            PrincipalActivity.estadoBandera.value = 1
            if (!ppalAct.dialogoVisible) {
                ppalAct.mostrarDialogo(ppalAct.getString(R.string._dlg_no_se_cambio_estado))
            }
        }

    }

    /**
     * Returns whether the frame comes from the enabled control module. Bytes 0 to 5 become
     * numSerieDet and are compared with numSerieHab; technician mode skips the comparison. On a
     * mismatch, an empty enabled number is first reloaded from PrincipalActivity or from the
     * Base64 value in preferences, but the current frame is still rejected. contador_Ninvalido
     * counts consecutive mismatches: the first records EV_MC_CHECKNSERIE. The frame that finds the
     * counter at 100, the 101st in a row, records EV_MC_INV_INSERVICE, shows a toast, calls
     * salirDialogOk and restarts the count. A matching frame resets it to 0.
     */
    private fun checkNumSerieValido(data: ByteArray) : Boolean{
        Log.d("N invalido entrada: ", ppalAct.contador_Ninvalido.toString())
        // Kept even for valid frames, since the technician display in handleMessage reads it.
        LoginActivity.numSerieDet=data.copyOf(6)

        if (!(LoginActivity.modoTecnico) && !LoginActivity.numSerieHab.contentEquals(
                LoginActivity.numSerieDet
            )
        ) {
            //si no hay número habilitado se toma el de PrincipalActivity o el guardado en preferencias
            if(LoginActivity.numSerieHab == null || LoginActivity.numSerieHab.isEmpty()){
                if (PrincipalActivity.numSerieHabPA != null && PrincipalActivity.numSerieHabPA.isNotEmpty()) {
                    LoginActivity.numSerieHab = PrincipalActivity.numSerieHabPA
                } else {
                    LoginActivity.numSerieHab = Base64.decode(ppalAct.getSharedPreferences("Preferencias", Context.MODE_PRIVATE).getString("numSerieHab", "-1"))
                    PrincipalActivity.numSerieHabPA=LoginActivity.numSerieHab
                }
            }
                // Both serials are turned into uppercase hex, two digits per byte, for the event
                // text; bytes 0x0A 0xFF give "0AFF".
                val speedTsMC = SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.getDefault()).format(
                    Calendar.getInstance().time
                )
                var cad1 = StringBuilder()
                LoginActivity.numSerieDet?.forEach { cad1.append(String.format("%02X", it)) }
                var cad2 = StringBuilder()
                LoginActivity.numSerieHab?.forEach { cad2.append(String.format("%02X", it)) }
                val cad = "NSerie Hab: " + cad2.toString() + " NSerie Det: " + cad1.toString()

                if (ppalAct.contador_Ninvalido == 100) {
                    val geNumInvalido = GrabarEventoMensaje(
                        EnvioEventoPersistente.idChofer.toString(),
                        ppalAct.idMovil.toString(),
                        GrabarEvento.EV_MC_INV_INSERVICE,
                        speedTsMC,
                        cad,
                        ppalAct,
                        null
                    )
                    geNumInvalido.execute()
                    val toast = Toast.makeText(
                        ppalAct,
                        "Detectado Módulo de Control inválido\nSaliendo de servicio",
                        Toast.LENGTH_SHORT
                    )
                    // The message view can be null, in which case centering is skipped and the
                    // toast shows unchanged.
                    val vistaToast: View? = toast.view
                    val message = vistaToast?.findViewById<TextView>(android.R.id.message)
                    message?.gravity = Gravity.CENTER
                    toast.show()

                    ppalAct.salirDialogOk()
                    Log.d("N invalido salida: ", ppalAct.contador_Ninvalido.toString())
                    ppalAct.contador_Ninvalido = 0

                } else {
                    ppalAct.contador_Ninvalido++
                    Log.d("N invalido: ", ppalAct.contador_Ninvalido.toString())
                    if (ppalAct.contador_Ninvalido == 1) {
                        val geNroInvalido = GrabarEventoMensaje(
                            EnvioEventoPersistente.idChofer.toString(),
                            ppalAct.idMovil.toString(),
                            GrabarEvento.EV_MC_CHECKNSERIE,
                            speedTsMC,
                            cad,
                            ppalAct,
                            null
                        )
                        geNroInvalido.execute()
                    }
                }
                // Returning false makes handleMessage skip every other check for this frame; only
                // the technician display still runs.
                return false //cortar procesamiento hasta corregir inconveniente
            }
        ppalAct.contador_Ninvalido=0
        return true
    }
    /**
     * Flags a frame whose previous-state block, bytes 6 to 9, matches neither the block of the
     * last frame (ultEstAntMC) nor the last applied new-state block (prevEstNuevoMC). If so and
     * byte 13 is BUSY or FREE, the previous-state time goes into estIntermedio, where the next
     * transition takes it as its start time. ultEstAntMC is updated on every call, so a repeated
     * frame is not flagged a second time.
     */
    private fun checkFueraSecuencia(data: ByteArray){
        val timestampMC = Calendar.getInstance().time
        timestampMC.hours = data[6].toInt()
        timestampMC.minutes = data[7].toInt()
        timestampMC.seconds = data[8].toInt()

        // copyOfRange(6,10) yields four bytes, the same length as the bytes 10 to 13 kept in
        // prevEstNuevoMC, so time and code are compared together.
        if (!(data.copyOfRange(6, 10).contentEquals(ppalAct.ultEstAntMC))
            && !(data.copyOfRange(6, 10).contentEquals(ppalAct.prevEstNuevoMC))) { //fuera de secuencia
            if(data[13].toInt()==BUSY || data[13].toInt()==FREE) {
                println("fuera de secuencia estados anteriores!!")
                PrincipalActivity.estIntermedio = ByteArray(3)
                PrincipalActivity.estIntermedio[0] = (timestampMC.hours).toByte()
                PrincipalActivity.estIntermedio[1] = (timestampMC.minutes).toByte()
                PrincipalActivity.estIntermedio[2] = (timestampMC.seconds).toByte()
            }
        }
        ppalAct.ultEstAntMC=data.copyOfRange(6,10)
    }
    /**
     * Handles a frame that repeats the last applied state code (byte 13) with a different time in
     * bytes 10 to 12. The state itself does not change: the current state is reported again with
     * the new time, and with a previous time taken from estIntermedio if one is pending, or from
     * bytes 6 to 8 otherwise. For example, after busy at 10:00:00, a busy frame at 10:02:15
     * resends busy with 10:02:15 as the new time. Needs prevEstNuevoMC to hold at least four
     * bytes.
     */
    private fun checkEstadoReiterado(data: ByteArray){
        if(data[13] == ppalAct.prevEstNuevoMC[3] ){ //si mandaron un estado pero con un timestamp distinto
            val estNuevoMC=data.copyOfRange(10,14)
            if(!(data.copyOfRange(10,13).contentEquals(ppalAct.prevEstNuevoMC.copyOfRange(0,3)))){
                val timestampMC = Calendar.getInstance().time
                timestampMC.hours = data[6].toInt()
                timestampMC.minutes = data[7].toInt()
                timestampMC.seconds = data[8].toInt()
                val timestampMCnuevo = Calendar.getInstance().time
                timestampMCnuevo.hours = data[10].toInt()
                timestampMCnuevo.minutes = data[11].toInt()
                timestampMCnuevo.seconds = data[12].toInt()
                // A pending estIntermedio is cleared here, so it shapes only this one report.
                if (PrincipalActivity.estIntermedio != null ) {
                    timestampMC.hours = PrincipalActivity.estIntermedio[0].toInt()
                    timestampMC.minutes = PrincipalActivity.estIntermedio[1].toInt()
                    timestampMC.seconds = PrincipalActivity.estIntermedio[2].toInt()
                    PrincipalActivity.estIntermedio = null
                    PrincipalActivity.tsEstadoAnterior = SimpleDateFormat(
                        "yyyyMMdd HH:mm:ss",
                        Locale.getDefault()
                    ).format(
                        timestampMC
                    )
                } else {
                    PrincipalActivity.tsEstadoAnterior = SimpleDateFormat(
                        "yyyyMMdd HH:mm:ss",
                        Locale.getDefault()
                    ).format(
                        timestampMC
                    )
                }
                PrincipalActivity.tsEstadoNuevo = SimpleDateFormat(
                    "yyyyMMdd HH:mm:ss",
                    Locale.getDefault()
                ).format(
                    timestampMCnuevo
                )


                // Online, the report goes to the server through CambiarEstado; offline, it is
                // queued in preferences below.
                if(Funciones.hayConexion(ppalAct)){
                    val cambiarEstado = CambiarEstado(ppalAct,
                        CambiarEstado.CambiarEstadoListener{ r ->

                            Log.d("geodac", "onFinish " + r.respuesta)

                            // Online, prevEstNuevoMC advances when this listener runs.
                            ppalAct.prevEstNuevoMC=estNuevoMC.copyOf(estNuevoMC.size)

                        })
                    cambiarEstado.execute(ppalAct.idMovil.toString(),
                        PrincipalActivity.idEstadoActual.toString(),
                        PrincipalActivity.tsEstadoNuevo,ppalAct.idEstadoAnterior.toString(),PrincipalActivity.tsEstadoAnterior, "")
                                  println("Reiteración de estado con distinto timestamp")
                }else{
                    val speedTsMin = SimpleDateFormat(
                        "yyyyMMdd HH:mm:ss",
                        Locale.getDefault()
                    ).format(
                        Calendar.getInstance().time
                    )
                    // The queued record is stamped with the current time, alongside the module's
                    // two timestamps.
                    val estado = CambioEstado(ppalAct.idMovil,
                        PrincipalActivity.idEstadoActual,
                        PrincipalActivity.tsEstadoNuevo,ppalAct.idEstadoAnterior,PrincipalActivity.tsEstadoAnterior,speedTsMin,0.00,0.00)
                    // Offline, the change is stored in preferences and prevEstNuevoMC advances,
                    // so the next frame with the same state and time is not stored again.
                    ppalAct.guardarCambioEstadoEnPreferencias(estado)
                    ppalAct.prevEstNuevoMC=estNuevoMC.copyOf(estNuevoMC.size)

                }
            }
        }
    }
    /**
     * Bit 0 of byte 14 marks the emergency; frames shorter than 15 bytes are ignored, and 0x03
     * triggers it while 0x02 does not. EV_EMERGENCIA is recorded, and only when that task reports
     * success is enEmergencia set and the broadcast alarm rescheduled to 5000 ms.
     */
    private fun checkEmergencia(data: ByteArray){ //evento 10 emergencia iniciada
        if( data.size>=15 && (data[14].toInt() and 0x01) ==1){ //emergencia iniciada
            val speedTsEm = SimpleDateFormat(
                "yyyyMMdd HH:mm:ss",
                Locale.getDefault()
            ).format(
                Calendar.getInstance().time
            )
            val geINDM = GrabarEvento(EnvioEventoPersistente.idChofer.toString(),ppalAct.idMovil.toString(),GrabarEvento.EV_EMERGENCIA,speedTsEm,
                ppalAct,
                object : GrabarEvento.completeListener{
                    override fun onFinish(rta: Boolean) {
                        if (rta){
                            PrincipalActivity.enEmergencia=true
                            ServerBroadcastService.ReprogramarAlarma(5000L)
                            println("EMERGENCIA!!")
                        }
                    }
                }
            )
                geINDM.execute()

        }
    }
    /**
     * Listens for MOV_ACTION and treats motion as the start of a trip, but only when the module
     * sends no states (mOcup 0) and mControl is nonzero. Which flag counts depends on the
     * protocol: GPS motion for verProtMC 0, odometer motion for 1 or higher. Motion while busy
     * closes an attached end-of-trip dialog. Motion while not busy, with no dialog attached, seats
     * not reported free and the plug connected, starts an occupation.
     */
    class MotionReceiver(private val ppalAct:PrincipalActivity,private val adh:AudioDataHandler) : BroadcastReceiver(){

        //seteo libre detectado por movil quieto
        override fun onReceive(context: Context, intent: Intent) {
            if(PrincipalActivity.mOcup==0 && PrincipalActivity.mControl != 0 &&
                (PrincipalActivity.verProtMC==0 && intent.getBooleanExtra( "mov_det_gps", false) ||
                 PrincipalActivity.verProtMC>=1 && intent.getBooleanExtra( "mov_det_odom", false)  )) {
                if (PrincipalActivity.idEstadoActual == PrincipalActivity.EST_OCUPADO && ppalAct.dialogofv.isAdded) {
                    ppalAct.dialogofv.dismiss()
                } else if (PrincipalActivity.idEstadoActual != PrincipalActivity.EST_OCUPADO && !ppalAct.dialogofv.isAdded) {
                    // ocupacionNormal then gets an empty array; because mOcup 0 is required above,
                    // the branches there that index the frame are not taken.
                    if (PrincipalActivity.sensoresAsiento.value != SENS_LIBRE ) {
                        //funcion libre detectado
                        if (AudioPlugDetection.audioPlugConnected) {
                            //datos vacios solo para simular una trama.
                            adh.ocupacionNormal(ByteArray(0))
                        }

                    }
                }
            }
        }
    }
    /**
     * Starts a trip, only while habilitadoSuspensionLaboral is true. It moves the current state to
     * busy and creates a fresh Tarifa, odometer based when the protocol is 1 or higher and the
     * plug is connected and GPS based otherwise, seeded with the last known location. When the
     * module sends states, the timestamps come from bytes 6 to 8 (or estIntermedio) and 10 to 12.
     * After CambiarEstado, the applied block and busy time are stored for later checks.
     */
    private fun ocupacionNormal(data: ByteArray) {
        //Si sale de la condición de suspensión laboral debe pasar el estado a Ocupado
        if (PrincipalActivity.habilitadoSuspensionLaboral.value == true) {
            ppalAct.idEstadoAnterior = PrincipalActivity.idEstadoActual
            PrincipalActivity.idEstadoActual = PrincipalActivity.EST_OCUPADO
            val protMC = PrincipalActivity.verProtMC >= 1 && AudioPlugDetection.audioPlugConnected
            // A new Tarifa per trip starts the distance and cost totals from scratch.
            PrincipalActivity.tarifa = Tarifa(if (protMC) Tarifa.TARIFA_ODOMETRO else Tarifa.TARIFA_GPS)

            if (PrincipalActivity.mService.mLocation != null) PrincipalActivity.tarifa.SetInitialLoc(
                PrincipalActivity.mService.mLocation
            )

            //Solo setea estado anterior "especial" si el proveedor del MC lo indica
            if (PrincipalActivity.mOcup != null && PrincipalActivity.mOcup == 1) {
                val ts = Calendar.getInstance().time
                val ahora = Calendar.getInstance().time
                ts.hours = data[6].toInt()
                ts.minutes = data[7].toInt()
                ts.seconds = data[8].toInt()
                ahora.hours = data[10].toInt()
                ahora.minutes = data[11].toInt()
                ahora.seconds = data[12].toInt()
                if (PrincipalActivity.estIntermedio != null) {
                    ts.hours = PrincipalActivity.estIntermedio[0].toInt()
                    ts.minutes = PrincipalActivity.estIntermedio[1].toInt()
                    ts.seconds = PrincipalActivity.estIntermedio[2].toInt()
                    PrincipalActivity.estIntermedio = null
                    PrincipalActivity.tsEstadoAnterior = SimpleDateFormat(
                        "yyyyMMdd HH:mm:ss",
                        Locale.getDefault()
                    ).format(
                        ts
                    )
                } else {
                    PrincipalActivity.tsEstadoAnterior = SimpleDateFormat(
                        "yyyyMMdd HH:mm:ss",
                        Locale.getDefault()
                    ).format(
                        ts
                    )
                }
                PrincipalActivity.tsEstadoNuevo = SimpleDateFormat(
                    "yyyyMMdd HH:mm:ss",
                    Locale.getDefault()
                ).format(ahora)
            }
            // Called after the timestamps are set so the change carries them; with mOcup not 1 it
            // sends whatever tsEstadoAnterior and tsEstadoNuevo already hold.
            ppalAct.CambiarEstado(true, true)

            if (PrincipalActivity.mOcup != null && PrincipalActivity.mOcup == 1) {
                // tsUltOcupado is the fallback start time finalizarViaje uses when no
                // estIntermedio is pending.
                ppalAct.prevEstNuevoMC = data.copyOfRange(10, 14)
                ppalAct.tsUltOcupado = data.copyOfRange(10, 13)
            }
        }
    }

    /**
     * Entry point for each frame. Every step after the serial check is skipped for a rejected
     * frame, while the technician display at the end runs for all frames.
     */
    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        // The !! throws if the message carries no "audio_data" bytes.
        val data: ByteArray = msg.data.getByteArray("audio_data")!!
        val sp = ppalAct.getSharedPreferences("Preferencias", Context.MODE_PRIVATE)


        // Kept on the activity as the latest raw frame, before any validation.
        ppalAct.ultAudioDataTrans = data

        //PASO 1 DEL ALGORITMO en Audiodatahandler
        //chequear num de serie

        if(checkNumSerieValido(data)) {

            //chequear botón de emergencia presionado
            checkEmergencia(data)

            //extraemos odometro con el cual obtenemos velocidad y deteccion de movimiento por odometro. Tambien cantidad de apagadas/encendidas
            if( PrincipalActivity.verProtMC >= 1) {
                // Only protocol 1 or higher carries the odometer and power-on count bytes.
                checkOdometro(data)
                //extraccion de cant de apagadas/encendidas online
                checkCntEncendidos(data)
            }

            //PASO 1.A: sin estados del MC, data[13] trae el estado de los sensores de asiento
            if ((PrincipalActivity.mOcup == null || PrincipalActivity.mOcup != 1) ) {

                // Text for event 1004 below, carrying the frame length.
                val tamTrama = "Size en AudioDataHandler 424: "+data.size
                // With mControl 1 and at least 14 bytes, byte 13 is a seat sensor code, and
                // sensoresAsiento changes only when the code differs from prevSensEstado; unknown
                // codes are ignored. A frame of exactly 13 bytes, or any frame of 13 or more with
                // mControl not 1, marks the sensors deactivated. A shorter frame, say 12 bytes, is
                // logged as event 1004.
                if ( PrincipalActivity.mControl == 1 && data.size > 13) {
                    when (data[13].toInt()) {
                        FREE -> if (prevSensEstado != FREE) {
                            prevSensEstado = FREE
                            PrincipalActivity.sensoresAsiento.value = FREE
                        }
                        BUSY -> if (prevSensEstado != BUSY) {
                            prevSensEstado = BUSY
                            PrincipalActivity.sensoresAsiento.value = BUSY
                        }
                        SENS_CORTADO -> if (prevSensEstado != SENS_CORTADO) {
                            prevSensEstado = SENS_CORTADO
                            PrincipalActivity.sensoresAsiento.value = SENS_CORTADO
                        }
                    }
                }
                else if(data.size>=13){//no mandaron ningún evento pero tenemos mc
                    PrincipalActivity.sensoresAsiento.value= SENS_DESCTIVADO
                }
                else{
                    val speedTsSens= SimpleDateFormat(
                        "yyyyMMdd HH:mm:ss",
                        Locale.getDefault()
                    ).format(
                        Calendar.getInstance().time
                    )
                    val geTramaInvalida = GrabarEventoMensaje(ppalAct.idChofer.toString(),ppalAct.idMovil.toString(),1004,speedTsSens,tamTrama,this@AudioDataHandler.ppalAct,null )
                    geTramaInvalida.execute()
                }


            } else {
                //PASO 1.B: el MC manda estados

                //chequeamos fuera de secuencia solo en caso de no haber entrado en fuera de servicio
                if (DialogFinalizar.cantViajesSinConexion < 4) {

                    // The sequence checks run before the state switch, so estIntermedio and
                    // prevEstNuevoMC are current when the transitions below read them.
                    checkFueraSecuencia(data)

                    //checkeo de estado reiterados
                    checkEstadoReiterado(data)

                    //velocidadR: velocidad por odometro o por GPS según el protocolo del MC
                    if(ppalAct.velocidadOcupado){
                        // Protocol null or 1 and above uses the odometer speed from checkOdometro;
                        // protocol 0 uses the GPS speed.
                        if (PrincipalActivity.verProtMC == null || PrincipalActivity.verProtMC != 0) {
                            velocidadR=velocidad
                        }else{
                            velocidadR=PrincipalActivity.velocidadPorGps
                        }
                    }
                    else{
                        // Without velocidadOcupado, the speed is set one above the threshold, so
                        // the check below always passes; a threshold of 10 gives 11.
                        velocidadR=PrincipalActivity.cfg.VELOCIDAD_UMBRAL +1
                    }
                    Log.d("Velocidad", "VelocidadR: "+velocidadR)


                    when (data[13].toInt()) {
                        // A busy or shutdown code occupies the car from free, with-trip or
                        // unavailable only at or above the speed threshold. While already busy
                        // with the end-of-trip dialog attached, it closes the trip and keeps the
                        // busy state.
                        SHUTDOWN, BUSY -> {
                            PrincipalActivity.estadoBandera.value=1
                            if (PrincipalActivity.idEstadoActual==PrincipalActivity.EST_LIBRE
                                || PrincipalActivity.idEstadoActual==PrincipalActivity.EST_CON_VIAJE
                                || PrincipalActivity.idEstadoActual==PrincipalActivity.EST_NO_DISP) { //significa que recibe libre con mov en odom - taximetro desenchufado

                                if(velocidadR>=PrincipalActivity.cfg.VELOCIDAD_UMBRAL ){
                                   ocupacionNormal(data)
                                }
                            }

                            //si estoy en un viaje (dialogofv add) y llego libre por odometro
                            else if(PrincipalActivity.idEstadoActual==PrincipalActivity.EST_OCUPADO && ppalAct.dialogofv.isAdded){
                                finalizarViaje(data,PrincipalActivity.EST_OCUPADO)
                                ppalAct.tsUltOcupado = data.copyOfRange(10, 13)
                            }

                        }
                        // Payment rejects any pending trip offer. While busy, it opens the
                        // end-of-trip dialog and records the block so the sequence checks accept
                        // the next frame. While free, it occupies the car unless byte 9 is 0x01.
                        PAYMENT -> {
                            checkDialogoAceptaViaje()
                            if (PrincipalActivity.idEstadoActual==PrincipalActivity.EST_OCUPADO) { //estoy ocupado y llego pago
                                PrincipalActivity.estadoBandera.value=2
                                ppalAct.presentarDialogoFV()
                                ppalAct.prevEstNuevoMC=data.copyOfRange(10,14)
                            } else if(PrincipalActivity.idEstadoActual==PrincipalActivity.EST_LIBRE && !(data[9].toInt()==0x01) ){
                                ocupacionNormal(data)
                            }
                        }
                        // Free or end of trip closes a busy trip. The target is free when
                        // direccion2 is empty, and with-trip when a second address is stored.
                        END_OF_TRIP, FREE -> {
                            PrincipalActivity.estadoBandera.value=3
                            if (PrincipalActivity.idEstadoActual == PrincipalActivity.EST_OCUPADO) { //y recibe FIN DE VIAJE
                                if (sp.getString("direccion2", "") == "") {
                                    finalizarViaje(data,PrincipalActivity.EST_LIBRE)
                                } else {
                                    finalizarViaje(data,PrincipalActivity.EST_CON_VIAJE)
                                }
                            }
                        }
                    }
                }else{
                    // With four or more pending offline trips no state is processed; the flag is
                    // set to 1 only when the warning dialog is shown here.
                    if(!ppalAct.dialogoVisible) {
                        ppalAct.mostrarDialogo(ppalAct.getString(R.string._dlg_no_se_cambio_estado))
                        PrincipalActivity.estadoBandera.value = 1
                    }
                }
            }

        }

        // Technician mode prints the frame in hex to standard output and shows the detected serial
        // and the hex frame with the current time in the two labels; bytes 01 2C show as " 01  2C
        // ".
        if (LoginActivity.modoTecnico){
            // LINEA 1: SPI BUS - TRAZA
            print("AudioRX filtered: ")
            for(i in data.indices){
                System.out.printf(" %02X ",data[i]) //formateo para ver todo en hexa
            }
            System.out.printf("\r\n")
            var cad=StringBuilder()
            // numSerieDet was set by checkNumSerieValido at the start of this call, so it holds
            // this frame's first six bytes.
            LoginActivity.numSerieDet.forEach{cad.append(String.format("%02X", it))}
            ppalAct.lblDir.text="Modo Técnico:\n$cad"

            cad=StringBuilder("")
            var linea1 = data.copyOfRange(0, data.size)
        for (item in linea1) cad.append(String.format(" %02X ", item))
            cad.append("\n")

            cad.append(
                SimpleDateFormat("HH:mm:ss.SSS",Locale.getDefault()).format(
                Calendar.getInstance().time)
            )
            ppalAct.lblComent.text= cad.toString()

        }
    }

    //PASO 2 DEL ALGORITMO en Audiodatahandler

    private fun checkOdometro(data: ByteArray){
        // Frames of at least 15 bytes are parsed. Bytes 15 to 18 are a big-endian pulse count, so
        // 00 00 01 2C gives 300. Byte 19 is a raw speed: velocidad is 3600 times its unsigned
        // value divided by cteOdometro, so 10 with a constant of 1000 gives 36. A frame of 15 to
        // 19 bytes throws on indexing and is recorded as event 1002 with its length and a hex
        // dump.
        var rta = "S: ${data.size}"
        if( data.size>=15 ) {
            try {
                // Each byte is masked after shifting, so sign extension of a negative byte cannot
                // spill into the higher bits.
                val tic = data.copyOfRange(15, 19)
                //el byte menos significativo viene al final
                val cantPulso = tic[3].toLong() and 0xFF or (tic[2].toLong() shl 8 and 0xFF00)or
                        (tic[1].toLong() shl 16 and 0xFF0000) or (tic[0].toLong() shl 24 and 0xFF000000L)
                val velActual = 3600 * (data[19].toInt() and 0xFF)
                // Integer division drops the remainder.
                velocidad = velActual / PrincipalActivity.cteOdometro

                odometro_pulsos = cantPulso
                // pulsosValidos stays true once any frame has been parsed.
                if (!pulsosValidos) {
                    pulsosValidos = true
                }
                // Pulses and speed go out on ODOM_ACTION for other local receivers.
                val odomIntent = Intent()
                odomIntent.action = ODOM_ACTION
                odomIntent.putExtra("odometro_pulsos", cantPulso)
                odomIntent.putExtra("odometro_velocidad", velocidad)
                LocalBroadcastManager.getInstance(ppalAct).sendBroadcast(odomIntent)

                //chequeo de viaje inmediato mediante odometro
                val movIntent = Intent()
                movIntent.action = FiltroVelocidad.MOV_ACTION
                // This broadcast reaches MotionReceiver, registered in init.
                // LocalBroadcastManager delivers it later on the main looper, not inside this
                // call.
                movIntent.putExtra("mov_det_odom", velocidad >= FiltroVelocidad.VEL_UMBRAL)
                // The flag compares velocidad with FiltroVelocidad.VEL_UMBRAL, a different
                // threshold from the cfg.VELOCIDAD_UMBRAL used in handleMessage.
                LocalBroadcastManager.getInstance(ppalAct).sendBroadcast(movIntent)

            }catch(e:Exception){
                var cadImprimir = StringBuilder("")
                for (item in data.indices) {
                    cadImprimir.append(String.format("%02X ", data[item]))
                }
                rta=rta+" D: "+cadImprimir.toString()
                val speedTsOdm= SimpleDateFormat(
                    "yyyyMMdd HH:mm:ss",
                    Locale.getDefault()
                ).format(
                    Calendar.getInstance().time
                )
                val geTramaInvalida = GrabarEventoMensaje(ppalAct.idChofer.toString(),ppalAct.idMovil.toString(),1002,speedTsOdm,rta,ppalAct,null )
                geTramaInvalida.execute()

            }
        }
    }

    /**
     * Does nothing unless a trip offer dialog is active. With internet, the offer is rejected and
     * closed; without it, only a toast is shown and the offer stays open.
     */
    public fun checkDialogoAceptaViaje(){
        if(DialogViaje.dialogoViajeActivo) {
            if(Funciones.hayInternet(ppalAct))
            {
                ppalAct.dialogViaje.rechazarViaje()
                ppalAct.dialogViaje.dismiss()
            }
            else
            {
                Toast.makeText(ppalAct, R.string._dlg_sinInternet,Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun checkCntEncendidos(data: ByteArray){
        if( data.size >= 21 ) {
            // Byte 20 is read unsigned, 0 to 255; shorter frames leave the previous count in
            // place.
            encendidos_placa = (data[20].toInt() and 0xFF)
        }
    }

    companion object {
        /**
         * Values stored in sensoresAsiento; 1 to 3 are taken straight from byte 13, and 4 is set
         * only when no sensor code is read.
         */
        const val SENS_LIBRE = 1
        const val SENS_OCUPADO = 2
        const val SENS_CORTADO = 3
        const val SENS_DESCTIVADO=4


        /**
         * Action of the local broadcast that carries odometer pulses and speed from checkOdometro.
         */
        val ODOM_ACTION = "com.ixtedex.geodac.conductores.audiodata.odometro"

        @JvmField
        var odometro_pulsos = 0L
        @JvmField
        var encendidos_placa = 0
        @JvmField
        var pulsosValidos = false

        /**
         * Last sensor code forwarded to sensoresAsiento; a repeated code does not set the value
         * again.
         */
        @JvmField
        var prevSensEstado=0
    }
}
