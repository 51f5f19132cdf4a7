/*
 * Calls WebService.obtenerMensajesPredefinidos, which takes no arguments, on a worker thread and
 * delivers its nullable string result to listenerObtMsj on the UI thread, with no dialog or other
 * UI around the request.
 */
package com.ixtedex.geodac.conductores.tasks

import android.content.Context
import android.os.AsyncTask
import com.ixtedex.geodac.conductores.soap.WebService

class ObtenerMensajesPredefinidos(
        var contexto: Context?,
        var listener: listenerObtMsj) : AsyncTask<Void?, Void?, String?>() {

    interface listenerObtMsj {
        fun onFinish(rta: String?)
    }

    override fun doInBackground(vararg params: Void?): String? {
        return WebService(contexto).obtenerMensajesPredefinidos()
    }

    override fun onPostExecute(rta: String?) {
        listener.onFinish(rta)
        super.onPostExecute(rta)
    }

}
