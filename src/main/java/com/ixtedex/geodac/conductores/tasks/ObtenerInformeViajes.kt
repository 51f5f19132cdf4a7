/*
 * Fetches a RtaInfViaje on a worker thread by passing nroMovil, nroChofer, the desde and hasta
 * range and idLiquidacion, all as strings, to WebService.obtenerInformeViajes. A progress dialog
 * is shown in onPreExecute and closed in onPostExecute before the result, which may be null,
 * reaches listenerInfVia on the UI thread.
 */
package com.ixtedex.geodac.conductores.tasks

import android.app.ProgressDialog
import android.content.Context
import android.os.AsyncTask
import com.ixtedex.geodac.conductores.R
import com.ixtedex.geodac.conductores.objetos.RtaInfViaje
import com.ixtedex.geodac.conductores.soap.WebService

class ObtenerInformeViajes(
        var nroMovil: String,
        var nroChofer: String,
        var desde: String,
        var hasta: String,
        var idLiquidacion: String,
        var contexto: Context?,
        var listener: listenerInfVia,
        var pd: ProgressDialog = ProgressDialog(contexto)) : AsyncTask<Void?, Void?, RtaInfViaje?>() {

    interface listenerInfVia {
        fun onFinish(rta: RtaInfViaje?)
    }

    override fun onPreExecute() {
        try {
            // Any exception here, such as from a null contexto, is caught, so the request still
            // runs without a dialog.
            pd.setMessage(contexto!!.resources.getString(
                    R.string._dlg_obteniendo_datos))
            pd.show()
            pd.setCancelable(false)
            super.onPreExecute()
        }
        catch (ex: Exception) {
            super.onPreExecute()
        }
    }

    override fun doInBackground(vararg params: Void?): RtaInfViaje? {
        return WebService(contexto).obtenerInformeViajes(
                nroMovil,
                nroChofer,
                desde,
                hasta,
                idLiquidacion)
    }

    override fun onPostExecute(rta: RtaInfViaje?) {
        // The dialog may never have been shown if onPreExecute failed, so dismiss only runs when
        // it is visible.
        if (pd.isShowing) {
            pd.dismiss()
        }
        listener.onFinish(rta)
        super.onPostExecute(rta)
    }

}
