package com.ixtedex.geodac.conductores.objetos;

/**
 * A trip's data from the central: the billed distance and cost of a finished trip, or the details
 * of an offered one. Every field keeps its Java default (0 or null) until its setter is called.
 */
public class Viaje {

    private int distanciaRecorridaMetros;
    private String distanciaRecorridaKms;
    private String costoViaje;
    private String alias;
    private String destino;
    private String comentario;
    private String pasajero;
    private String direccion;
    private String hora;

    public void setDistanciaRecorridaMetros(int distanciaRecorridaMetros) {
        this.distanciaRecorridaMetros = distanciaRecorridaMetros;
    }

    public void setDistanciaRecorridaKms(String distanciaRecorridaKms) {
        this.distanciaRecorridaKms = distanciaRecorridaKms;
    }

    public String getCostoViaje() {
        return costoViaje;
    }

    public void setCostoViaje(String costoViaje) {
        this.costoViaje = costoViaje;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setDestino(String destino) {
        this.destino = destino;
    }

    public void setComentario(String comentario) {
        this.comentario = comentario;
    }

    public void setPasajero(String pasajero) {
        this.pasajero = pasajero;
    }

    public void setDireccion(String direccion) {
        this.direccion = direccion;
    }

    public void setHora(String hora) {
        this.hora = hora;
    }
}
