/*
 * Sends one position and tariff update to the server and applies the reply to static state in
 * PrincipalActivity. On success it resets the failure counter and, while the driver is occupied,
 * refreshes the live tariff formulas. It also syncs the suspension flag and message, and stores
 * the current trip number in the "Preferencias" store. If offline state changes or trip ends are
 * queued under "CambiosEstado" or "FinViaje", it starts GuardarDatosSinConexion, and those keys
 * are emptied only when that upload reports success. On failure it only increments
 * no_actualiza_posicion.
 */
package com.ixtedex.geodac.conductores.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.ixtedex.geodac.conductores.dialog.DialogFinalizar;
import com.ixtedex.geodac.conductores.objetos.RespuestaCambiarEstado;
import com.ixtedex.geodac.conductores.soap.WebService;
import com.ixtedex.geodac.conductores.userinterface.PrincipalActivity;

public class EnviarUbicacion extends AsyncTask<String, Void, RespuestaCambiarEstado> {
    /**
     * All values arrive as strings through the constructor, so the varargs given to execute are
     * ignored.
     */
    String idMovil, latitud, longitud, velocidad, infoDispositivo, usaOdometro, conPasajero, pulsosOdometro, noAplicarTarifa, idEstadoActual;
    Context activity;

    public EnviarUbicacion(String idMovil, String latitud, String longitud, String velocidad,
                           String infoDispositivo, String usaOdometro, String conPasajero, String pulsosOdometro, String noAplicarTarifa,
                           String idEstadoActual, Context activity) {
        this.idMovil = idMovil;
        this.latitud = latitud;
        this.longitud = longitud;
        this.velocidad = velocidad;
        this.infoDispositivo = infoDispositivo;
        this.usaOdometro = usaOdometro;
        this.conPasajero = conPasajero;
        this.pulsosOdometro = pulsosOdometro;
        this.noAplicarTarifa = noAplicarTarifa;
        this.idEstadoActual = idEstadoActual;
        this.activity = activity;
    }

    @Override
    protected RespuestaCambiarEstado doInBackground(String... params) {
        WebService ws = new WebService(this.activity);
        return ws.actualizarPosicionTarifa(this.idMovil, this.latitud, this.longitud, this.velocidad,
                this.infoDispositivo, this.usaOdometro, this.conPasajero, this.pulsosOdometro,
                this.noAplicarTarifa, this.idEstadoActual);
    }

    @Override
    protected void onPostExecute(final RespuestaCambiarEstado result) {
        if(result.getRespuesta()) {
            // Counts failed updates in a row: three failures and then a success take it to 1, 2, 3
            // and back to 0.
            PrincipalActivity.no_actualiza_posicion = 0;
            // The tariff is changed only while the current state is EST_OCUPADO, a tariff exists
            // and the reply carries real formulas rather than the literal "anyType{}".
            if (PrincipalActivity.idEstadoActual == PrincipalActivity.EST_OCUPADO && PrincipalActivity.tarifa != null && !result.getFuncionRedondeo().equals("anyType{}")) {
                PrincipalActivity.tarifa.setFuncionDistancia(result.getFuncionDistancia());
                PrincipalActivity.tarifa.setFuncionEspera(result.getFuncionEspera());
                PrincipalActivity.tarifa.setFuncionRedondeo(result.getFuncionRedondeo());
                PrincipalActivity.tarifa.setEsVisible(result.getEsVisible());
            }
            SharedPreferences prefs = activity.getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = prefs.edit();
            // Both queues are read once here, and an empty string, the default for a missing key,
            // means nothing is queued.
            final String cambiosEstadoPref = prefs.getString("CambiosEstado", "");
            final String finViajePref = prefs.getString("FinViaje", "");
            //... Verificar si hay estados en preferencias para guardar en el servidor
            if(PrincipalActivity.habilitadoSuspensionLaboral.getValue() != null ) {
                if(result.getHabilitadoSuspensionLaboral() != PrincipalActivity.habilitadoSuspensionLaboral.getValue()) {
                    PrincipalActivity.mensajeSuspensionLaboral = result.getMensajeHabilitadoSuspension();
                    PrincipalActivity.habilitadoSuspensionLaboral.setValue(result.getHabilitadoSuspensionLaboral());
                }
            }
            // apply writes in the background; the same editor is reused later by the upload
            // listener.
            editor.putString("NroViajeActual", result.getNroViajeActual().toString()).apply();
            // One upload carries both queues even if only one of them has content.
            if(!cambiosEstadoPref.isEmpty() || !finViajePref.isEmpty()){
                GuardarDatosSinConexion gdsc = new GuardarDatosSinConexion(idMovil, cambiosEstadoPref, finViajePref, activity,
                        new GuardarDatosSinConexion.GuardarDatosSinConexionListener() {
                            @Override
                            public void onFinish(boolean exito) {
                                // On failure the queued strings stay in preferences, so a later
                                // successful position update sends them again.
                                if(exito){
                                    editor.putString("CambiosEstado", "");
                                    editor.putString("FinViaje", "");
                                    DialogFinalizar.cantViajesSinConexion = 0;
                                    editor.apply();
                                }
                            }
                        });
                gdsc.execute();
            }
        }
        else
        {
            PrincipalActivity.no_actualiza_posicion++;
        }

        super.onPostExecute(result);
    }

}
