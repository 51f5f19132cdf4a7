/*
 * Delivers an event with a message through an exact one-shot alarm and repeats it every five
 * seconds while the server rejects it. set() stores the event data and a Context in companion
 * fields. run() then copies those fields into the extras of a broadcast Intent and schedules it.
 * EventAlarmReceiver reads the extras back and starts GrabarEventoMensaje. When that task reports
 * false, the receiver stores the same data again and calls run(EVENTO_FREC), so the loop continues
 * only through failures.
 */
package com.ixtedex.geodac.conductores.tasks

import android.app.AlarmManager
import android.app.IntentService
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock

class EnvioEventoPersistente : IntentService("EnvioEventoPersistente") {

    override fun onHandleIntent(intent: Intent?) {

    }

    companion object {

        /**
         * set() must assign this before run() is called, because reading a lateinit field earlier
         * throws.
         */
        lateinit var context: Context
        var idChofer: String? = null
        var idMovil: String? = null
        var evento: Int? = null
        var timestamp: String? = null
        var mensaje: String? = null

        /**
         * With this fixed request code and FLAG_UPDATE_CURRENT, every run() reuses one
         * PendingIntent, so a new schedule replaces both the extras and any alarm still pending.
         */
        const val REQUEST_CODE = 684253
        const val TAG = "EnvioEventoPersistente"
        const val EVENTO_FREC = 5000L

        /**
         * These values are shared process-wide, so a later set() overwrites what the next run()
         * will send.
         */
        fun set(idc:String?, idm:String?, ev:Int, ts:String, msg:String?, ctx:Context){
            println("run envioEvPersistente")
            idChofer = idc
            idMovil = idm
            evento = ev
            timestamp = ts
            mensaje = msg
            context = ctx
        }

        fun run(trigger:Long) {
            val alarmIntent = Intent(context, EventAlarmReceiver::class.java)
            alarmIntent.putExtra("idchf",idChofer)
            alarmIntent.putExtra("idmov",idMovil)
            alarmIntent.putExtra("evnt",evento)
            alarmIntent.putExtra("msg",mensaje)
            alarmIntent.putExtra("times",timestamp)

            val pending = PendingIntent.getBroadcast(context, REQUEST_CODE, alarmIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).setExact(
                    AlarmManager.ELAPSED_REALTIME,
                    (SystemClock.elapsedRealtime() + trigger),
                    pending);
        }

        class EventAlarmReceiver : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val idchf:String? = intent.getExtras()!!.getString("idchf")
                val idmov:String? = intent.getExtras()!!.getString("idmov")
                // getInt yields 0 when the extra is absent.
                val evnt:Int = intent.getExtras()!!.getInt("evnt")
                val times:String? = intent.getExtras()!!.getString("times")
                val msg:String?   = intent.getExtras()!!.getString("msg")

                // Si el envío falla, se reprograma la alarma
                val listener:GrabarEventoMensaje.completeListener = object:GrabarEventoMensaje.completeListener{
                    override fun onFinish(rta:Boolean){
                        if( rta == false ){
                            // The retry resends this intent's event, every EVENTO_FREC (5000 ms),
                            // until the server answers true, also after the process restarted.
                            set(idchf, idmov, evnt, times.toString(), msg, context.applicationContext)
                            run(EVENTO_FREC)
                        }
                    }
                }
                GrabarEventoMensaje(idchf,idmov,evnt,times,msg,context,listener).execute();
            }
        }
    }
}
