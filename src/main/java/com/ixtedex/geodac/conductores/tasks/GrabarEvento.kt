/*
 * Records a numeric event for a driver and vehicle through WebService.grabarEvento on a background
 * thread. It returns the Boolean answer to the optional listener on the UI thread and logs it
 * afterwards. The companion only declares named integer codes, and the task sends whatever evento
 * it is given without checking it against them.
 */
package com.ixtedex.geodac.conductores.tasks

import android.content.Context
import android.os.AsyncTask
import android.util.Log
import com.ixtedex.geodac.conductores.soap.WebService

class GrabarEvento(var idChofer: String?, var idMovil: String?, var evento: Int?, var timestamp: String?, var activity: Context, var clist: completeListener?) : AsyncTask<String, Void, Boolean>() {

    /**
     * Every code here is distinct, so a new one must not reuse any of these values, since only the
     * number is passed on.
     */
    companion object {
        const val EV_EMERGENCIA = 10
        const val EV_NO_DISPONIBLE = 13
        const val EV_DISPONIBLE = 20
        const val EV_INICIO_APP = 119
        const val EV_RECORRIDO_SIN_PLUG = 120
        const val EV_PERDIDA_RECORRIDO = 124

        const val EV_ESP_INICIO = 115
        const val EV_ESP_FIN = 116
        const val EV_SS_FORZADA = 117

        const val EV_UB_DESCONECTADO = 105
        const val EV_UB_CONECTADO = 106
        const val EV_UB_SINRESOLVER = 107
        const val EV_ODOM_PREOCUP_LIBRE = 110
        const val EV_VIAJE_TARIFA_GPS = 111
        const val EV_SENS_LIBRE = 112
        const val EV_SENS_CORTADO = 113
        const val EV_SENS_OCUPADO = 114

        const val EV_MC_CHECKNSERIE = 1001

        const val EV_MC_CONECTADO = 46
        const val EV_MC_DESCONECTADO = 45

        const val EV_MC_INV_INSERVICE = 47
        const val EV_MC_INV_ONLOGIN = 48

        const val EV_MC_BAD_COM = 109
    }

    override fun doInBackground(vararg texto: String): Boolean
    {
        val w = WebService(activity)
        return w.grabarEvento(idChofer, idMovil, evento, timestamp)
    }

    override fun onPostExecute(resultado: Boolean) {

        clist?.onFinish(resultado)
        super.onPostExecute(resultado)
        // The log runs after the listener, so it is skipped if onFinish throws.
        Log.d("grabarEvento", "onPostExecut:" + resultado)
    }

    interface completeListener {
        fun onFinish(rta: Boolean)
    }
}
