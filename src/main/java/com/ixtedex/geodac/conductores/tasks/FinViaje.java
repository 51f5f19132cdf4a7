/*
 * Ends a trip with the fare figures the driver entered. The constructor turns empty fields into
 * "0", and onPreExecute shows a blocking progress dialog. doInBackground stamps the current time,
 * builds a ViajeSinConexion from parsed numbers and sends the normalized strings through
 * WebService.cambiarEstadoFinDeViaje. On failure onPostExecute closes the DialogFinalizar
 * end-of-trip dialog, if one is open, with false. The listener then gets the result either way.
 */
package com.ixtedex.geodac.conductores.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.ixtedex.geodac.conductores.R;
import com.ixtedex.geodac.conductores.dialog.DialogFinalizar;
import com.ixtedex.geodac.conductores.objetos.ViajeSinConexion;
import com.ixtedex.geodac.conductores.soap.WebService;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class FinViaje extends AsyncTask<String, Void, Boolean> {
    ViajeSinConexion FVSC = null;
    Activity activity;
    String pulsosOdometro;
    ProgressDialog pd;
    String idMovil;
    String importe;
    String kms;
    String espera;
    String peaje;
    String estacionamiento;
    String otros;
    String voucher;
    String pagoElectronico;
    finViajeListener inter;

    /**
     * Every text argument must be non-null, since each one is compared with equals before anything
     * else.
     */
    public FinViaje(Activity activity, String idMovil, String importe, String kms, String espera, String peaje, String estacionamiento, String otros, String voucher, String pulsos, String pagoElectronico, finViajeListener inter){
        this.activity = activity;
        this.idMovil = idMovil;
        // Empty fields become "0". The amounts and kms have a decimal comma changed to a dot, for
        // example "12,5" becomes "12.5". The other fields are kept as entered.
        this.importe = importe.equals("") ? "0" : importe.replace(",", ".");
        this.kms = kms.equals("") ? "0" : kms.replace(",", ".");
        this.espera = espera.equals("") ? "0" : espera;
        this.peaje = peaje.equals("") ? "0" : peaje.replace(",", ".");
        this.estacionamiento = estacionamiento.equals("") ? "0" : estacionamiento.replace(",", ".");
        this.otros = otros.equals("") ? "0" : otros.replace(",", ".");
        this.voucher = voucher.equals("") ? "0" : voucher;
        this.pulsosOdometro = pulsos.equals("") ? "0" : pulsos;
        this.pagoElectronico = pagoElectronico.equals("") ? "0" : pagoElectronico;
        this.inter = inter;
    }

    @Override
    protected void onPreExecute() {
        // Create a new instance of ProgressDialog and set its message
        pd = new ProgressDialog(activity);
        pd.setMessage(activity.getResources().getString(R.string._dlg_cambiando_estado));
        pd.setCancelable(false);
        pd.show();
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        WebService ws = new WebService(activity);

        // Timestamp with millisecond precision, formatted in the device's default locale.
        String fechaActual = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(Calendar.getInstance().getTime());
        // The parses throw NumberFormatException on bad text. For example, kms "12.5" parses, but
        // espera "3.5" or "3,5" fails because espera must be a whole number and keeps its comma.
        FVSC = new ViajeSinConexion(Integer.parseInt(idMovil), BigInteger.valueOf(0), importe, Float.parseFloat(kms), Integer.parseInt(espera), Float.parseFloat(peaje), Float.parseFloat(estacionamiento), Float.parseFloat(otros), voucher, fechaActual, (float) 0.0, (float) 0.0, Boolean.parseBoolean(pagoElectronico));

        // The server receives the normalized strings, not the parsed numbers.
        return ws.cambiarEstadoFinDeViaje(idMovil, importe, kms, espera, peaje, estacionamiento, otros, voucher, pulsosOdometro, pagoElectronico);
    }


    @Override
    protected void onPostExecute(final Boolean success) {
        // Dismiss the progress dialog
        if(pd.isShowing() || pd != null) {
            pd.dismiss();
        }
        if(!success) {
            // Boolean.TRUE.equals treats a null activo as false, so the dialog is closed only when
            // it is known to be open and its activity reference is set.
            if(Boolean.TRUE.equals(DialogFinalizar.activo) && DialogFinalizar.ppalAct != null) {
                DialogFinalizar.ppalAct.dialogofv.CerrarDialogoFV(false);
            }
        }

        inter.onFinish(success);
        super.onPostExecute(success);
    }

    public interface finViajeListener {
        void onFinish(boolean result);
    }
}
