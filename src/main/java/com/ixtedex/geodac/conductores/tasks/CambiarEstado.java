/*
 * Runs one driver state change against the server as an AsyncTask. onPreExecute shows a
 * non-cancelable progress dialog on the UI thread, doInBackground calls WebService.cambiarEstado
 * off the UI thread, and onPostExecute closes the dialog. On a false respuesta, onPostExecute then
 * stores the pending CambioEstado through the activity and refreshes its state UI. The listener is
 * called after that on every completion, success or not.
 */
package com.ixtedex.geodac.conductores.tasks;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.ixtedex.geodac.conductores.R;
import com.ixtedex.geodac.conductores.objetos.CambioEstado;
import com.ixtedex.geodac.conductores.objetos.RespuestaCambiarEstado;
import com.ixtedex.geodac.conductores.soap.WebService;
import com.ixtedex.geodac.conductores.userinterface.PrincipalActivity;

public class CambiarEstado extends AsyncTask<String, Void, RespuestaCambiarEstado> {

    PrincipalActivity activity;
    CambiarEstadoListener listener;
    /**
     * Stays null when the two-argument constructor is used, and that null is what a failed call
     * passes to guardarCambioEstadoEnPreferencias.
     */
    CambioEstado ce = null;

    public CambiarEstado(PrincipalActivity act, CambioEstado ce, CambiarEstadoListener listen) {
        activity = act;
        listener = listen;
        this.ce = ce;
        pd = new ProgressDialog(activity);
    }

    public CambiarEstado(PrincipalActivity act, CambiarEstadoListener listen) {
        activity = act;
        listener = listen;
        pd = new ProgressDialog(activity);
    }

    ProgressDialog pd;

    @Override
    protected void onPreExecute() {
        try{
            pd.setMessage(activity.getResources().getString(R.string._dlg_cambiando_estado));
            // The dialog is shown only while the activity is not finishing, since a dialog cannot
            // be attached to a closing window.
            if (!activity.isFinishing())
                pd.show();
            pd.setCancelable(false);
            super.onPreExecute();
        } catch (Exception e) {
            super.onPreExecute();
        }
    }

    @Override
    protected RespuestaCambiarEstado doInBackground(String... params) {
        WebService ws = new WebService(activity);
        // execute must be given at least six strings, in the order WebService.cambiarEstado
        // expects. Fewer throws ArrayIndexOutOfBoundsException on the worker thread.
        return ws.cambiarEstado(params[0], params[1], params[2], params[3], params[4], params[5]);
    }

    @Override
    protected void onPostExecute(final RespuestaCambiarEstado result) {
        if(pd.isShowing() || pd != null){
            pd.dismiss();
        }
        // .. Si NO fue satisfactorio
        if(!result.getRespuesta()) {
            // The local save and UI refresh run before the listener, so the listener sees the
            // activity already updated.
            activity.guardarCambioEstadoEnPreferencias(ce);
            activity.cambiarUIEstado();
        }

        listener.onFinish(result);
        super.onPostExecute(result);
    }


    public interface CambiarEstadoListener {
        void onFinish(RespuestaCambiarEstado result);
    }
}
