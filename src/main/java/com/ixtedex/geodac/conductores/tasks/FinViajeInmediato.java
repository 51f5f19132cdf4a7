/*
 * Ends a trip without a progress dialog by sending only kms and espera through
 * WebService.finDeViajeInmediato. If the server reports failure, the prepared ViajeSinConexion is
 * saved to preferences through DialogFinalizar, and the listener is still told the trip ended. In
 * every case the listener sees true.
 */
package com.ixtedex.geodac.conductores.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.ixtedex.geodac.conductores.dialog.DialogFinalizar;
import com.ixtedex.geodac.conductores.objetos.ViajeSinConexion;
import com.ixtedex.geodac.conductores.soap.WebService;

public class FinViajeInmediato extends AsyncTask<String, Void, Boolean> {
    String idMovil;
    String kms;
    String espera;
    String costo;
    Activity activity;
    ViajeSinConexion fvsc;
    finViajeListener inter;

    public FinViajeInmediato(Activity activity, String idMovil, String kms, String espera, String costo, ViajeSinConexion fvsc, finViajeListener inter){
        this.activity = activity;
        this.idMovil = idMovil;
        this.kms = kms.equals("") ? "0" : kms.replace(",", ".");
        // Unlike FinViaje, espera here also has its decimal comma turned into a dot.
        this.espera = espera.equals("") ? "0" : espera.replace(",", ".");
        this.costo = costo.equals("") ? "0" : costo.replace(",", ".");
        this.fvsc = fvsc;
        this.inter = inter;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        WebService ws = new WebService(activity);
        return ws.finDeViajeInmediato(idMovil, kms, espera);
    }


    @Override
    protected void onPostExecute(final Boolean success) {
        // Unboxing means a null result from the web service would throw here.
        boolean succ = success;
        if(!succ) {
            // Keep the trip end locally to send it later
            DialogFinalizar.Companion.guardarFinViajeEnPreferencias(fvsc, activity);
            // The failure is turned into success after the local save, so callers move on as if
            // the trip end was sent.
            succ = true;
        }
        inter.onFinish(succ);
        super.onPostExecute(succ);
    }

    public interface finViajeListener {
        void onFinish(boolean result);
    }
}
