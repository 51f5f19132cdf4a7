/*
 * Sends an expense entry for nroMovil and nroChofer through WebService.agregarGasto on a
 * background thread, then passes the InfViaje it returns, which may be null, to the optional
 * listener on the UI thread.
 */
package com.ixtedex.geodac.conductores.tasks

import android.content.Context
import android.os.AsyncTask
import com.ixtedex.geodac.conductores.objetos.InfViaje
import com.ixtedex.geodac.conductores.soap.WebService

class AgregarGasto(var nroMovil: String, var nroChofer: String, var mensaje: String?, var importe: String?, var activity: Context, var clist: agregarGastoListener?) : AsyncTask<String, Void, InfViaje?>() {

    override fun doInBackground(vararg texto: String): InfViaje?
    {
        val w = WebService(activity)
        return w.agregarGasto(nroMovil, nroChofer, mensaje, importe)
    }

    override fun onPostExecute(resultado: InfViaje?) {
        // With no listener set, the result is dropped.
        clist?.onFinish(resultado)
        super.onPostExecute(resultado)
    }

    interface agregarGastoListener {
        fun onFinish(rta: InfViaje?)
    }
}
