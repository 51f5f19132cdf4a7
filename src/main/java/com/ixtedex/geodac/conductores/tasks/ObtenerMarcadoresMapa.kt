/*
 * Calls WebService.obtenerMarcadoresMapa with the integer nroMovil converted to a decimal string
 * on a worker thread, then passes the nullable string result to the optional listener on the UI
 * thread.
 */
package com.ixtedex.geodac.conductores.tasks

import android.content.Context
import android.os.AsyncTask
import com.ixtedex.geodac.conductores.soap.WebService

class ObtenerMarcadoresMapa(
        val nroMovil: Int,
        val ctx: Context,
        val inter: ObtenerMarcadoresMapaListener?): AsyncTask<Void?, Void?, String?>() {

    interface ObtenerMarcadoresMapaListener{
        fun onFinish(rta: String?)
    }

    override fun doInBackground(vararg params: Void?): String? {
        return WebService(ctx).obtenerMarcadoresMapa(nroMovil.toString())
    }

    override fun onPostExecute(rta: String?) {
        // With a null listener the result is dropped.
        inter?.onFinish(rta)
        super.onPostExecute(rta)
    }
}
