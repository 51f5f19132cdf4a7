package com.ixtedex.geodac.conductores.objetos;

/**
 * A vehicle's last known position, location text and state, as the central reports it. A latitud
 * of 0 marks a failed lookup.
 */
public class Movil {

    private int idMovil;
    private float latitud;
    private float longitud;
    private String ubicacion;
    private int idEstado;

    public void setIdMovil(int idMovil) {
        this.idMovil = idMovil;
    }

    public float getLatitud() {
        return latitud;
    }

    public void setLatitud(float latitud) {
        this.latitud = latitud;
    }

    public float getLongitud() {
        return longitud;
    }

    public void setLongitud(float longitud) {
        this.longitud = longitud;
    }

    public void setUbicacion(String ubicacion) {
        this.ubicacion = ubicacion;
    }

    public void setIdEstado(int idEstado) {
        this.idEstado = idEstado;
    }
}
