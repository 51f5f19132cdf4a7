/*
 * Calls WebService.liquidarViajes for one nroMovil and nroChofer on a worker thread, behind a
 * non-cancelable progress dialog. AsyncTask runs onPreExecute on the UI thread to show the dialog,
 * then doInBackground, then onPostExecute on the UI thread to close the dialog and hand the
 * nullable response string to listenerLiqVia.
 */
package com.ixtedex.geodac.conductores.tasks

import android.app.ProgressDialog
import android.content.Context
import android.os.AsyncTask
import com.ixtedex.geodac.conductores.R
import com.ixtedex.geodac.conductores.soap.WebService

class LiquidarViajes(
        var nroMovil: String,
        var nroChofer: String,
        var contexto: Context?,
        var listener: listenerLiqVia,
        var pd: ProgressDialog = ProgressDialog(contexto)) : AsyncTask<Void?, Void?, String?>() {

    interface listenerLiqVia {
        fun onFinish( rta: String?)
    }

    override fun onPreExecute() {
        try {
            // If contexto is null or showing the dialog throws, the catch skips the dialog and the
            // request still runs, which is why onPostExecute checks isShowing before dismissing.
            pd.setMessage(contexto!!.resources.getString(R.string._dlg_liquidando_viajes))
            pd.setCancelable(false)
            pd.show()
            super.onPreExecute()
        }
        catch (ex: Exception) {
            super.onPreExecute()
        }
    }

    override fun doInBackground(vararg params: Void?) : String?{
        return WebService(contexto).liquidarViajes(nroMovil, nroChofer)
    }

    override fun onPostExecute(rta: String?) {
        if (pd.isShowing) {
            pd.dismiss()
        }
        listener.onFinish(rta)
        super.onPostExecute(rta)
    }

}
