/*
 * Holds one chat message and its metadata as boxed fields with getters and setters. Every field
 * starts null, so unboxing an unset value, for example using getLeido() in an if, throws a
 * NullPointerException. Timestamps are kept as text and never parsed here.
 */
package com.ixtedex.geodac.conductores.objetos;

public class Mensaje {

    private Integer Id;
    private Integer idViaje;
    /**
     * The field shares its name with the class. Inside this class, the unqualified Mensaje refers
     * to this String field wherever Java reads it as a variable.
     */
    private String Mensaje;
    private Boolean DesdeCentral;
    /**
     * Has no access modifier, so classes in the same package can read and write it directly, not
     * only through getEstado and setEstado.
     */
    Integer estado;
    private Boolean Leido;
    private String FechaHora;
    private String FechaHoraRecibido;
    private Integer IdEnCentral;
    private String nombreOperador;
    /**
     * Kept apart from estado; the two are read and written by separate accessors.
     */
    private Integer EstadoMsj;
    private Integer tipo;

    public Integer getEstado() {
        return estado;
    }

    public void setEstado(Integer estado) {
        this.estado = estado;
    }

    public Integer getIdViaje() {
        return idViaje;
    }

    public void setIdViaje(Integer idViaje) {
        this.idViaje = idViaje;
    }

    public Integer getId() {
        return Id;
    }

    public void setId(Integer Id) {
        this.Id = Id;
    }

    public String getMensaje() {
        return Mensaje;
    }

    public void setMensaje(String Mensaje) {
        this.Mensaje = Mensaje;
    }

    public Boolean getDesdeCentral() {
        return DesdeCentral;
    }

    public void setDesdeCentral(Boolean DesdeCentral) {
        this.DesdeCentral = DesdeCentral;
    }

    public Boolean getLeido() {
        return Leido;
    }

    public void setLeido(Boolean Leido) {
        this.Leido = Leido;
    }

    public String getFechaHora() {
        return FechaHora;
    }

    public void setFechaHora(String fechaHora) {
        this.FechaHora = fechaHora;
    }

    public String getFechaHoraRecibido() {
        return FechaHoraRecibido;
    }

    public void setFechaHoraRecibido(String fechaHoraRecibido) {
        this.FechaHoraRecibido = fechaHoraRecibido;
    }

    public Integer getIdEnCentral() {
        return IdEnCentral;
    }

    public void setIdEnCentral(Integer IdEnCentral) {
        this.IdEnCentral = IdEnCentral;
    }

    public String getNombreOperador() {
        return nombreOperador;
    }

    public void setNombreOperador(String nombreOperador) {
        this.nombreOperador = nombreOperador;
    }

    public Integer getEstadoMsj() {
        return EstadoMsj;
    }

    public void setEstadoMsj(Integer estadoMsj) {
        this.EstadoMsj = estadoMsj;
    }

    public Integer getTipo() {
        return tipo;
    }

    public void setTipo(Integer tipo) { this.tipo = tipo; }
}
