/*
 * Uploads queued offline state changes and trip ends for one vehicle in a single WebService call.
 * The queues are taken as stored text, and either may be empty. After the call,
 * PrincipalActivity.estadoDatos is set to 1 whatever the outcome, and the listener decides from
 * the boolean whether to clear the queues.
 */
package com.ixtedex.geodac.conductores.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.ixtedex.geodac.conductores.soap.WebService;
import com.ixtedex.geodac.conductores.userinterface.PrincipalActivity;

public class GuardarDatosSinConexion extends AsyncTask<String, Void, Boolean> {

    String idMovil, cambiosEstado, finViaje;
    Context activity;
    GuardarDatosSinConexionListener listener;

    public GuardarDatosSinConexion(String idMovil, String cambiosEstado, String finViaje, Context activity, GuardarDatosSinConexionListener listener){
        this.idMovil = idMovil;
        this.cambiosEstado = cambiosEstado;
        this.finViaje = finViaje;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        WebService ws = new WebService(activity);
        return ws.guardarCambiosEstadoSinConexion(idMovil, cambiosEstado, finViaje);
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        // Set before the listener runs, so observers of estadoDatos are notified even when the
        // upload failed.
        PrincipalActivity.estadoDatos.setValue(1);
        listener.onFinish(result);
        super.onPostExecute(result);
    }


    public interface GuardarDatosSinConexionListener {
        void onFinish(boolean result);
    }

}
