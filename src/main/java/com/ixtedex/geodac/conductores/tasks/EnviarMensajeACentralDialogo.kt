/*
 * Sends mensaje with chofer for vehicle nroMovil through WebService.enviarMensajeACentral on a
 * background thread, then hands the nullable Int it returns to the optional listener on the UI
 * thread.
 */
package com.ixtedex.geodac.conductores.tasks

import android.content.Context
import android.os.AsyncTask
import com.ixtedex.geodac.conductores.soap.WebService

class EnviarMensajeACentralDialogo(var nroMovil: String, var mensaje: String?, var chofer: String?, var activity: Context, var clist: completeListener?) : AsyncTask<String?, Void, Int?>() {

    override fun doInBackground(vararg texto: String?): Int?
    {
        val w = WebService(activity)
        return w.enviarMensajeACentral(nroMovil, mensaje, chofer)
    }

    override fun onPostExecute(resultado: Int?) {
        clist?.onFinish(resultado)
        super.onPostExecute(resultado)
    }

    interface completeListener {
        fun onFinish(rta: Int?)
    }
}
