/*
 * Deletes expense idGasto of vehicle nroMovil by calling WebService.eliminarGasto on a background
 * thread, then reports the Boolean answer to the optional listener on the UI thread.
 */
package com.ixtedex.geodac.conductores.tasks

import android.content.Context
import android.os.AsyncTask
import com.ixtedex.geodac.conductores.soap.WebService

class EliminarGasto(var nroMovil: String, var idGasto: String, var activity: Context, var clist: eliminarGastoListener?) : AsyncTask<String, Void, Boolean>() {

    override fun doInBackground(vararg texto: String): Boolean
    {
        val w = WebService(activity)
        return w.eliminarGasto(nroMovil, idGasto)
    }

    override fun onPostExecute(resultado: Boolean) {
        // A null listener drops the result.
        clist?.onFinish(resultado)
        super.onPostExecute(resultado)
    }

    interface eliminarGastoListener {
        fun onFinish(rta: Boolean)
    }
}
