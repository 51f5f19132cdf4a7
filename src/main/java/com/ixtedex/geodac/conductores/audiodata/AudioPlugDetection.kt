/*
 * Reacts to audio plug state broadcasts by starting or stopping the shared AudioInput and
 * reporting plug events. A state of 0 handles unplugging and a state of 1 handles plugging; other
 * values do nothing. Each branch shows a toast and may queue a persistent event carrying the
 * odometer pulse count and a millisecond timestamp. It also sets PrincipalActivity.audioplug, may
 * update audioPlugConnected, and sends a local broadcast on ACTION with audio_plug_conectado. The
 * AudioInput lives in LoginActivity.audioInput, so this receiver and the screens share one
 * instance.
 */
package com.ixtedex.geodac.conductores.audiodata

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixtedex.geodac.conductores.tasks.EnvioEventoPersistente
import com.ixtedex.geodac.conductores.tasks.GrabarEvento
import com.ixtedex.geodac.conductores.userinterface.LoginActivity
import com.ixtedex.geodac.conductores.userinterface.PrincipalActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * idChofer and idMovil are passed unchanged into every event queued here, while onReceive uses its
 * own context parameter.
 */
class AudioPlugDetection(var idChofer: String?, var idMovil: String?, var context: Context) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Intents without a state extra are ignored.
        if (intent.hasExtra("state")) {
            val intState = intent.getIntExtra("state", 0)
                val formato = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
                val fechaHora = formato.format(Calendar.getInstance().time)
                when (intState) {

                    0 -> {
                        Toast.makeText(context, "Desconectado plug de audio", Toast.LENGTH_SHORT).show()
                        // While the login screen is not active and the main screen is not visible,
                        // the disconnection is reported from the background.
                        if(!LoginActivity.loginactive && !PrincipalActivity.actVisible){
                            EnvioEventoPersistente.set(idChofer, idMovil, GrabarEvento.EV_MC_DESCONECTADO,fechaHora, AudioDataHandler.odometro_pulsos.toString(), context)
                            EnvioEventoPersistente.run(0)
                            System.out.println("evento mc desc Segundo plano")
                        }
                        PrincipalActivity.audioplug.run {
                            value = 1

                        }
                        // Decoding is stopped and the shared AudioInput dropped only if one
                        // exists, and audioPlugConnected is cleared only in that case.
                        if(LoginActivity.audioInput!=null){

                            LoginActivity.audioInput?.stop()
                            LoginActivity.audioInput = null
                            if(!LoginActivity.loginactive){
                                EnvioEventoPersistente.set(idChofer, idMovil, GrabarEvento.EV_MC_DESCONECTADO,fechaHora, AudioDataHandler.odometro_pulsos.toString(), context)
                                EnvioEventoPersistente.run(0)
                                System.out.println("evento mc desc")
                            }

                            audioPlugConnected = false
                        }

                        // Listeners receive audio_plug_conectado false whether or not an
                        // AudioInput was running.
                        val i = Intent()

                        i.action = ACTION
                        i.putExtra("audio_plug_conectado", false)
                        LocalBroadcastManager.getInstance(context).sendBroadcast(i)

                    }
                    1 -> {
                        Toast.makeText(context, "Detectado plug de audio", Toast.LENGTH_SHORT).show()
                        // With no screen in front, the connection event is queued here and
                        // plugConectSP is set to true.
                        if(!LoginActivity.loginactive && !PrincipalActivity.actVisible) {
                            EnvioEventoPersistente.set(idChofer, idMovil, GrabarEvento.EV_MC_CONECTADO,fechaHora, AudioDataHandler.odometro_pulsos.toString(), context)
                            EnvioEventoPersistente.run(0)
                            PrincipalActivity.plugConectSP = true
                            System.out.println("evento mc conect Segundo plano")
                        }
                        // Outside the login screen, any running AudioInput is stopped before a
                        // fresh one may be created below.
                        if(!LoginActivity.loginactive && LoginActivity.audioInput!=null) {
                            LoginActivity.audioInput?.stop()
                            LoginActivity.audioInput = null
                        }
                        PrincipalActivity.audioplug.run {
                            value = 3

                        }
                        // A new AudioInput is started only while the main screen is visible. Its
                        // event is sent unless the login screen is active, and audioPlugConnected
                        // becomes true only on this path.
                        if(LoginActivity.audioInput==null && PrincipalActivity.actVisible){
                            LoginActivity.audioInput = AudioInput(context)
                            LoginActivity.audioInput?.start()
                            if(!LoginActivity.loginactive){
                                EnvioEventoPersistente.set(idChofer, idMovil, GrabarEvento.EV_MC_CONECTADO,fechaHora, AudioDataHandler.odometro_pulsos.toString(), context)
                                EnvioEventoPersistente.run(0)
                                System.out.println("evento mc conect")
                            }

                            audioPlugConnected = true
                        }
                        // Listeners receive audio_plug_conectado true even when no AudioInput was
                        // started.
                        val i = Intent()
                        i.action = ACTION
                        i.putExtra("audio_plug_conectado", true)
                        LocalBroadcastManager.getInstance(context).sendBroadcast(i)
                    }
                    else -> {

                    }
                }



        }
    }
    /**
     * ACTION names the local broadcast. audioPlugConnected is a JvmField, so Java code reads it as
     * a plain static field.
     */
    companion object{
        val ACTION = "com.ixtedex.geodac.audioplugdetection.broadcast"
        @JvmField
        var audioPlugConnected = false
    }
}
