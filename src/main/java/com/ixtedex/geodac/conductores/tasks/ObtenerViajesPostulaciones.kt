/*
 * Calls WebService.obtenerViajesPostulaciones with a nroMovil and a latitud and longitud given as
 * strings on a worker thread, then passes the RtaViajesPostulaciones result, possibly null, to
 * listenerViajesPostulacion on the UI thread.
 */
package com.ixtedex.geodac.conductores.tasks

import android.content.Context
import android.os.AsyncTask
import com.ixtedex.geodac.conductores.objetos.RtaViajesPostulaciones
import com.ixtedex.geodac.conductores.soap.WebService

class ObtenerViajesPostulaciones(
        var nroMovil: String,
        var latitud: String,
        var longitud: String,
        var contexto: Context?,
        var listener: listenerViajesPostulacion) : AsyncTask<Void?, Void?, RtaViajesPostulaciones?>() {

    interface listenerViajesPostulacion {
        fun onFinish(rta: RtaViajesPostulaciones?)
    }

    override fun onPreExecute() {
        // Only the base AsyncTask hook runs here; if it throws, the catch calls it once more, and
        // a second exception propagates.
        try {
            super.onPreExecute()
        } catch (ex: Exception) {
            super.onPreExecute()
        }
    }

    override fun doInBackground(vararg params: Void?): RtaViajesPostulaciones? {
        return WebService(contexto).obtenerViajesPostulaciones(nroMovil, latitud, longitud)
    }

    override fun onPostExecute(rta: RtaViajesPostulaciones?) {
        listener.onFinish(rta)
        super.onPostExecute(rta)
    }

}
