/*
 * Calls WebService.obtenerLiquidaciones for a nroMovil and nroChofer on a worker thread and hands
 * the raw string result, which may be null, to listenerObtLiq on the UI thread; no progress dialog
 * is shown.
 */
package com.ixtedex.geodac.conductores.tasks

import android.content.Context
import android.os.AsyncTask
import com.ixtedex.geodac.conductores.soap.WebService

class ObtenerLiquidaciones(
        var nroMovil: String,
        var nroChofer: String,
        var contexto: Context?,
        var listener: listenerObtLiq) : AsyncTask<Void?, Void?, String?>() {

    interface listenerObtLiq {
        fun onFinish(rta: String?)
    }

    override fun doInBackground(vararg params: Void?): String? {
        return WebService(contexto).obtenerLiquidaciones(nroMovil, nroChofer)
    }

    override fun onPostExecute(rta: String?) {
       listener.onFinish(rta)
        super.onPostExecute(rta)
    }

}
