/*
 * Calls WebService.insertarPostulacion for nroViaje, nroMovil and nroChofer while a non-cancelable
 * progress dialog is shown, then closes the dialog and passes the nullable Int answer to the
 * required listener.
 */
package com.ixtedex.geodac.conductores.tasks

import android.app.ProgressDialog
import android.content.Context
import android.os.AsyncTask
import com.ixtedex.geodac.conductores.soap.WebService

class InsertarPostulacion(var nroViaje: String, var nroMovil: String, var nroChofer : String, var contexto: Context, var listener: listenerInsPost, var pd:ProgressDialog = ProgressDialog(contexto)) : AsyncTask<Void, Void, Int?>() {

    override fun onPreExecute() {
        try {
            pd.setMessage("Agregando postulación... por favor aguarde.")
            pd.setCancelable(false)
            pd.show()
            super.onPreExecute()
        }
        catch (e:Exception){
            super.onPreExecute()
        }
    }

    override fun doInBackground(vararg params: Void?): Int?
    {
        val webs = WebService(contexto)
        return webs.insertarPostulacion(nroViaje,nroMovil,nroChofer)
    }

    override fun onPostExecute(rta: Int?) {
        if(pd.isShowing) pd.dismiss()
        listener.onFinish(rta)
        super.onPostExecute(rta)
    }

    interface listenerInsPost {
        fun onFinish(rta: Int?)
    }
}
