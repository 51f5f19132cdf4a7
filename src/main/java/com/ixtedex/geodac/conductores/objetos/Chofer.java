/*
 * Holds one driver's profile and settings as plain fields, each with a getter and setter. No
 * setter checks its input, and only setModoTecnico converts it. Flags such as esVisible and
 * actualizacionObligatoria are kept as int rather than boolean, so callers decide what each value
 * means. The tariff fields funcionDistancia, funcionEspera and funcionRedondeo, together with
 * esVisible, unidadAcumulacion and habilitadoSuspensionLaboral, have getters of the same names in
 * RespuestaCambiarEstado, so a server reply can be copied field by field.
 */
package com.ixtedex.geodac.conductores.objetos;

public class Chofer {

    private int id;
    private String nombre;
    private int idEstado;
    /**
     * Serial number kept as raw bytes. The setter stores the array it is given and the getter
     * returns that same reference, so a caller that changes the array changes what this object
     * holds.
     */
    private byte[] modSerialNum;
    private int modoOcupacion;
    /**
     * Starts false and is written only by setModoTecnico(String), never directly from a boolean.
     */
    private boolean modoTecnico;
    private String movil;
    private int idMovil;
    private int modoControl;
    private int verProtMC;
    private int cteOdometro;
    private String funcionDistancia;
    private String funcionRedondeo;
    private String funcionEspera;
    private int esVisible;
    private int unidadAcumulacion;
    /**
     * Held by reference and stays null until setCfg is called.
     */
    private Configuraciones cfg;
    private boolean habilitadoSuspensionLaboral;
    private String mensajeSuspensionLaboral;
    private String mensajeGenerico;
    private String linkApp;
    private int actualizacionObligatoria;

    public int getIdEstado() {
        return idEstado;
    }

    public void setIdEstado(int estado) { this.idEstado = estado; }

    public int getIdMovil() {
        return idMovil;
    }

    public void setIdMovil(int idMovil) {
        this.idMovil = idMovil;
    }

    public String getMovil() {
        return movil;
    }

    public void setMovil(String movil) {
        this.movil = movil;
    }
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public byte[] getModSerialNum() {
        return modSerialNum;
    }

    public void setModSerialNum(byte[] newModSerialNum) {
        modSerialNum = newModSerialNum;
    }

    public int getModoOcupacion() {
        return modoOcupacion;
    }

    public void setModoOcupacion(int modoOcupacion) {
        this.modoOcupacion = modoOcupacion;
    }

    public boolean getModoTecnico(){return modoTecnico; }

    /**
     * Takes text, not a boolean. Exactly "1" gives true; null, "0", "true", " 1" or any other text
     * gives false.
     */
    public void setModoTecnico(String val) {
        if (val != null) {
            this.modoTecnico = val.equals("1");
        } else modoTecnico = false;
    }

    public int getModoControl() {
        return modoControl;
    }

    public void setModoControl(int modoControl) {
        this.modoControl = modoControl;
    }

    public int getVerProtMC() {
        return verProtMC;
    }

    public void setVerProtMC(int verProtMC) {
        this.verProtMC = verProtMC;
    }

    public int getCteOdometro() {
        return cteOdometro;
    }

    public void setCteOdometro(int cteOdometro) {
        this.cteOdometro = cteOdometro;
    }

    public void setFuncionDistancia(String newFuncDist) {
        funcionDistancia = newFuncDist;
    }

    public String getFuncionDistancia() {
        return funcionDistancia;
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

    public void setEsVisible(int newEsVisible) {
        esVisible = newEsVisible;
    }

    public int getEsVisible() {
        return esVisible;
    }

    public int getUnidadAcumulacion(){ return unidadAcumulacion; }

    public void setUnidadAcumulacion(int unidadAcumulacion){ this.unidadAcumulacion = unidadAcumulacion; }


    public Configuraciones getCfg() {
        return cfg;
    }

    public void setCfg(Configuraciones cfg) {
        this.cfg = cfg;
    }
    
    /**
     * Starts false, and mensajeSuspensionLaboral stays null until its setter runs, so readers
     * should expect no message when nothing was set.
     */
    public boolean getHabilitadoSuspensionLaboral(){ return habilitadoSuspensionLaboral; }
    
    public void setHabilitadoSuspensionLaboral(boolean value){ habilitadoSuspensionLaboral = value; }

    public String getMensajeSuspensionLaboral(){ return mensajeSuspensionLaboral; }

    public void setMensajeSuspensionLaboral(String value){ mensajeSuspensionLaboral = value; }

    public String getMensajeGenerico(){ return mensajeGenerico; }

    public void setMensajeGenerico(String value){ mensajeGenerico = value; }

    public String getLinkApp(){ return linkApp; }

    public void setLinkApp(String linkApp){ this.linkApp = linkApp; }

    public int getActualizacionObligatoria(){ return actualizacionObligatoria; }

    public void setActualizacionObligatoria(int actualizacionObligatoria){ this.actualizacionObligatoria = actualizacionObligatoria; }
}
