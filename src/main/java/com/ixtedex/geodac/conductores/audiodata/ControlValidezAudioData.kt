/*
 * Watches for incoming data packets on a repeating 5-second alarm and reacts when they stop while
 * the audio plug is connected. All state lives in the shared companion: set stores the context and
 * builds the warning dialog, setAditionalData supplies idChofer and idMovil, newpaq stamps each
 * packet, and run arms an exact alarm whose broadcast reaches CADVReceiver. Each receipt judges
 * the silence since the last packet, updates PrincipalActivity.audioplug and the failure streak,
 * escalates from the second failure on, then calls run again until stop cancels the pending alarm.
 */
package com.ixtedex.geodac.conductores.audiodata

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.IntentService
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.SystemClock

import com.ixtedex.geodac.conductores.tasks.GrabarEvento
import com.ixtedex.geodac.conductores.userinterface.LoginActivity
import com.ixtedex.geodac.conductores.userinterface.PrincipalActivity

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class ControlValidezAudioData : IntentService("ControlValidez") {
    override fun onHandleIntent(intent: Intent?) {}

    companion object {
        const val EVENTO_FREC = 5000L
        const val REQUEST_CODE = 98623
        const val TAG = "ControlValidez"
        /**
         * Wall-clock milliseconds of the last packet; starting at 0 makes every check before the
         * first packet see a huge gap.
         */
        var tsUltPaq = 0L
        lateinit var alarma: AlarmManager
        lateinit var dialogo: AlertDialog
        lateinit var contexto: Context
        lateinit var idChofer: String
        lateinit var idMovil: String
        var cntBadCom = 0 //Contador de lecturas sucesivas con errores
        val msgBadCom = "Detectada mala comunicación con Módulo de Control.\n" +
                        "Por favor revise alimentación, cableado y en caso de ser necesario\n"+
                        "contacte al servicio técnico.\n"

        /**
         * Must be called before run, stop or any receipt, since contexto and dialogo are lateinit;
         * this one dialog is reused for every warning.
         */
        fun set(ctx: Context){
            contexto = ctx
            dialogo = AlertDialog.Builder(contexto)
                .setTitle("Atención")
                .setCancelable(true)
                .setPositiveButton("OK", DialogInterface.OnClickListener{
                    dialog, id -> dialog.dismiss()} )
                .create()
        }

        fun setAditionalData(chofer: String, movil: String){
            idChofer = chofer
            idMovil = movil
        }

        fun newpaq(){
            tsUltPaq = System.currentTimeMillis()
        }

        /**
         * Reusing the same intent and request code with FLAG_UPDATE_CURRENT means setExact
         * replaces the single pending check instead of adding another; ELAPSED_REALTIME does not
         * wake the device, so a check due while asleep arrives on wake.
         */
        fun run(){
            val postItem = Intent(contexto, CADVReceiver::class.java)
            val quePostIntent = PendingIntent.getBroadcast(contexto, REQUEST_CODE, postItem,
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            alarma = contexto.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarma.setExact(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + EVENTO_FREC, quePostIntent)
        }

        fun stop(){
            val postItem = Intent(contexto, CADVReceiver::class.java)
            val quePostIntent = PendingIntent.getBroadcast(contexto, REQUEST_CODE, postItem,
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            alarma.cancel(quePostIntent)
        }

        class CADVReceiver : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Integer seconds: a gap of 10999 ms gives 10 and still passes, while 11000 ms
                // gives 11 and fails.
                val tiempoSinData = (System.currentTimeMillis() - tsUltPaq)/1000
                if (tiempoSinData > 10 && AudioPlugDetection.audioPlugConnected) { //No es válido
                    PrincipalActivity.audioplug.setValue(2)
                    cntBadCom++;
                    // Reached once per streak, on the second failing check in a row; later
                    // failures fall to the branch below.
                    if (cntBadCom == 2){ //Datos malos por 2 veces seguidas
                        var df : String
                        // The event is recorded only outside the login screen and needs idChofer
                        // and idMovil from setAditionalData.
                        if(!LoginActivity.loginactive){ //Login no activo
                            df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",
                                Locale.getDefault())
                                .format(Calendar.getInstance().time)
                            val tarea = GrabarEvento(idChofer, idMovil, GrabarEvento.EV_MC_BAD_COM, df,
                                context, null)
                            tarea.execute()
                        }

                        // Replaces the audio input with a fresh AudioInput on contexto, only if
                        // one exists and PrincipalActivity is visible.
                        if (LoginActivity.audioInput != null && PrincipalActivity.actVisible) {
                            LoginActivity.audioInput.stop()
                            LoginActivity.audioInput = null
                            LoginActivity.audioInput = AudioInput(contexto)
                            LoginActivity.audioInput.start()
                        }
                    }
                    else if (cntBadCom>=3){ //Por tercera vez consecutiva, avisar al usuario
                        var fechaYhora : String
                        // Opens the dialog only outside login, only when contexto is a
                        // PrincipalActivity that is not finishing, and swallows an
                        // IllegalStateException from show.
                        if(!LoginActivity.loginactive && !dialogo.isShowing){
                            if(contexto is PrincipalActivity && !(contexto as PrincipalActivity).isFinishing) {
                                try {
                                    fechaYhora = msgBadCom +
                                            SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                                                Locale.getDefault())
                                                .format(Calendar.getInstance().time)
                                    dialogo.setMessage(fechaYhora)
                                    dialogo.show()
                                }catch (ignored : IllegalStateException){}
                            }
                        }
                        else if (dialogo.isShowing){
                            fechaYhora = msgBadCom +
                                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                                        Locale.getDefault())
                                        .format(Calendar.getInstance().time)
                            dialogo.setMessage(fechaYhora)
                        }
                    }
                }
                else{
                    PrincipalActivity.audioplug.setValue(3)
                    cntBadCom = 0 //Reset
                }
                if (Companion::contexto.isInitialized) //Antes de inicializar contexto, no hago esto
                    // Each receipt arms the next check, which is what keeps the cycle repeating
                    // every EVENTO_FREC milliseconds.
                    run()
            }
        }
    }
}
