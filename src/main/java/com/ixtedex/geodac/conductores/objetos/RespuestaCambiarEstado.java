/*
 * Carries the server's reply to a state change or a position update. The tasks in this package
 * return it from WebService.cambiarEstado and WebService.actualizarPosicionTarifa. Primitive
 * fields start at false or 0, so a reply that never had respuesta set reads as a failure.
 * EnviarUbicacion reads the tariff fields, esVisible, the suspension fields and nroViajeActual
 * only when respuesta is true.
 */
package com.ixtedex.geodac.conductores.objetos;

public class RespuestaCambiarEstado {
    private boolean respuesta;
    private int esVisible;
    /**
     * EnviarUbicacion calls toString on this value whenever respuesta is true, so it must be
     * non-null in a successful reply.
     */
    private String nroViajeActual;
    private String mensajeHabilitadoSuspension;
    private boolean habilitadoSuspensionLaboral;
    private String funcionDistancia;
    private String funcionEspera;
    /**
     * EnviarUbicacion copies the three tariff functions only when this value is not the literal
     * text "anyType{}". It also calls equals on it, so it must be non-null in that case.
     */
    private String funcionRedondeo;
    private int unidadAcumulacion;

    public String getFuncionDistancia() {
        return funcionDistancia;
    }

    public void setFuncionDistancia(String newFuncDist) {
        funcionDistancia = newFuncDist;
    }

    public String getFuncionEspera() {
        return funcionEspera;
    }

    public void setFuncionEspera(String newFuncEspera) {
        funcionEspera = newFuncEspera;
    }

    public String getFuncionRedondeo() {
        return funcionRedondeo;
    }

    public void setFuncionRedondeo(String newFuncRed) {
        funcionRedondeo = newFuncRed;
    }

    public boolean getRespuesta() {
        return respuesta;
    }

    public void setRespuesta(boolean respuesta) {
        this.respuesta = respuesta;
    }

    public int getEsVisible() {
        return esVisible;
    }

    public void setEsVisible(int newEsVisible) {
        esVisible = newEsVisible;
    }

    public int getUnidadAcumulacion() {
        return unidadAcumulacion;
    }

    public void setUnidadAcumulacion(int unidadAcumulacion) {
        this.unidadAcumulacion = unidadAcumulacion;
    }

    public String getNroViajeActual(){ return nroViajeActual; }

    public void setNroViajeActual(String nroViajeActual){ this.nroViajeActual = nroViajeActual; }

    public boolean getHabilitadoSuspensionLaboral(){ return habilitadoSuspensionLaboral; }

    public void setHabilitadoSuspensionLaboral(boolean value){ habilitadoSuspensionLaboral = value; }

    public String getMensajeHabilitadoSuspension(){ return mensajeHabilitadoSuspension; }

    public void setMensajeHabilitadoSuspension(String value){ mensajeHabilitadoSuspension = value; }

}
