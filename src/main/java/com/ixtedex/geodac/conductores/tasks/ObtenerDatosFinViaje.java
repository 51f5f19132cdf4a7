/*
 * Fetches the data needed to close a trip for one vehicle from the server. A progress dialog is
 * shown while the call runs and closed before the listener receives the Viaje unchanged. The
 * values come from the constructor, so the integers passed to execute are ignored.
 */
package com.ixtedex.geodac.conductores.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.ixtedex.geodac.conductores.R;
import com.ixtedex.geodac.conductores.objetos.Viaje;
import com.ixtedex.geodac.conductores.soap.WebService;

public class ObtenerDatosFinViaje extends AsyncTask<Integer, Void, Viaje> {
    Activity activity;
    ProgressDialog pd;
    int idMovil;
    int recorrido, minEspera;
    ObtenerDatosFinViajeListener inter;

    public ObtenerDatosFinViaje(Activity activity, int idMovil, int recorrido, int minEspera, ObtenerDatosFinViajeListener inter){
        this.activity = activity;
        this.idMovil = idMovil;
        this.inter = inter;
        this.recorrido = recorrido;
        this.minEspera = minEspera;
    }

    @Override
    protected void onPreExecute() {
        // Create a new instance of ProgressDialog and set its message and then show it
        pd = new ProgressDialog(activity);
        pd.setMessage(activity.getResources().getString(R.string._dlg_obteniendo_estado));
        pd.show();
        // setCancelable(false) is applied right after show, so the dialog cannot be dismissed by
        // the user while the request runs.
        pd.setCancelable(false);
        super.onPreExecute();
    }

    @Override
    protected Viaje doInBackground(Integer... params) {
        WebService ws = new WebService(activity);
        // The web method takes minEspera before recorrido, which is the reverse of this
        // constructor's order, so swapping them here would send waiting minutes as distance.
        return ws.obtenerDatosViaje(idMovil, minEspera, recorrido);
    }


    @Override
    protected void onPostExecute(final Viaje result) {
        // Dismiss the progress dialog
        if(pd.isShowing() || pd != null){
            pd.dismiss();
        }
        // The listener runs on the UI thread after the dialog is closed.
        inter.onFinish(result);

        super.onPostExecute(result);
    }


    public interface ObtenerDatosFinViajeListener{
        void onFinish(Viaje result);
    }
}
