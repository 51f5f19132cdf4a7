/*
 * Follows the same flow as GrabarEvento but adds mensaje, calling WebService.grabarEventoMensaje
 * in the background and passing its Boolean to the optional listener on the UI thread.
 * EnvioEventoPersistente's receiver treats a false answer as the signal to schedule a retry.
 */
package com.ixtedex.geodac.conductores.tasks

import android.content.Context
import android.os.AsyncTask
import android.util.Log
import com.ixtedex.geodac.conductores.soap.WebService

class GrabarEventoMensaje(var idChofer: String?, var idMovil: String?, var evento: Int?, var timestamp: String?, var mensaje: String?, var activity: Context, var clist: completeListener?) : AsyncTask<String, Void, Boolean>() {

    override fun doInBackground(vararg texto: String): Boolean
    {
        val w = WebService(activity)
        return w.grabarEventoMensaje(idChofer, idMovil, evento, timestamp, mensaje)
    }

    override fun onPostExecute(resultado: Boolean) {

        clist?.onFinish(resultado)
        super.onPostExecute(resultado)
        Log.d("grabarEvento", "onPostExecut:" + resultado)
    }

    interface completeListener {
        fun onFinish(rta: Boolean)
    }
}
