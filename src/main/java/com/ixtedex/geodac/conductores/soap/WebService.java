/*
 * Wraps the calls a driver's Android app makes to a remote SOAP service: login, unit position and
 * state, trip closing, events and messages, trip reports and expense settlements, and trip offers
 * the driver can apply for. The public methods share one pattern. Each builds a request object
 * named after the remote operation, wraps it in a SOAP 1.1 envelope, and posts it synchronously to
 * the configured base URL with the operation name appended. Each then maps the response onto a
 * return value, and any exception falls back to a default result instead of reaching the caller.
 * The only state they share is the Android context held by the instance, which supplies the base
 * URL, package info and stored preferences.
 */
package com.ixtedex.geodac.conductores.soap;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.ixtedex.geodac.conductores.R;
import com.ixtedex.geodac.conductores.objetos.Chofer;
import com.ixtedex.geodac.conductores.objetos.Configuraciones;
import com.ixtedex.geodac.conductores.objetos.InfViaje;
import com.ixtedex.geodac.conductores.objetos.Movil;
import com.ixtedex.geodac.conductores.objetos.RespuestaCambiarEstado;
import com.ixtedex.geodac.conductores.objetos.RtaInfViaje;
import com.ixtedex.geodac.conductores.objetos.RtaViajesPostulaciones;
import com.ixtedex.geodac.conductores.objetos.Viaje;
import com.ixtedex.geodac.conductores.objetos.ViajePostulacion;
import com.ixtedex.geodac.conductores.userinterface.PrincipalActivity;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Calls block the calling thread until the server answers or the transport timeout elapses.
 * Android raises NetworkOnMainThreadException for network access on the main thread, and the catch
 * blocks below would turn that into the default result. Callers therefore need to invoke these
 * methods from a background thread.
 */
public class WebService {

    /**
     * The context is read on every call: for the base URL string resource, for package info during
     * login and for the "Preferencias" store in grabarEventoMensaje. It must stay valid for as
     * long as the instance is used.
     */
    Context contexto;

    /**
     * No network work happens here. The instance only keeps the context, so it costs nothing to
     * create one per request.
     */
    public WebService(Context con) {
        this.contexto = con;
    }

    // Metodo para validad el logeo de un chofer
    public Chofer validarUsuarioContrasena(String nroChofer, String clave, String nroMovil) {
        // On any failure the caller receives a Chofer rather than null. The id preset below tells
        // whether a login response was parsed at all.
        Chofer unChofer = new Chofer();
        String NAMESPACE = "webservice.example";
        // The base URL comes from a string resource and is joined directly with the operation
        // name. The resource value must therefore end with the separator the server expects before
        // the operation name.
        String URL = contexto.getResources().getString(R.string.url_webservice);
        String METHOD_NAME = "Validar_Chofer_Version";
        // The SOAP action is the namespace, a slash, then the operation name. For this call that
        // is "webservice.example/Validar_Chofer_Version", which must match what the server
        // declares for the operation.
        String SOAP_ACTION = NAMESPACE + "/" + METHOD_NAME;

        // Enviamos los parámetros con sus valores correspondientes
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        // "0" is what the server receives when the installed version name cannot be read. The
        // empty catch below keeps a lookup failure from stopping the login.
        String versionApp = "0";
        try{
            versionApp = contexto.getPackageManager().getPackageInfo(contexto.getPackageName(), 0).versionName;
        }catch(Exception ex){

        }

        // Property names are sent exactly as written and must match the server's parameter names,
        // underscore prefix included.
        request.addProperty("_nroChofer", nroChofer);
        request.addProperty("_clave", clave);
        request.addProperty("_nroMovil", nroMovil);
        request.addProperty("_versionApp", versionApp);

        // Creamos el sobre SOAP y enviamos la petición al servicio web
        final SoapSerializationEnvelope sobre = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // With dotNet set, ksoap2 serializes the parameters in the form ASP.NET-style services
        // expect. The same flag is set on every envelope in this class.
        sobre.dotNet = true;
        sobre.setOutputSoapObject(request);

        // The second argument is the timeout in milliseconds, so 10000 allows ten seconds for the
        // whole exchange.
        final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL + METHOD_NAME, 10000);
        // -2 marks "no usable answer", whether from a network error, a timeout or a response that
        // could not be read. It is overwritten only once "_id" below parses successfully.
        unChofer.setId(-2);

        try {
            // Realizamos la petición y obtenemos la respuesta
            androidHttpTransport.call(SOAP_ACTION, sobre);
            // The cast assumes the response is a complex object. A primitive or fault reply throws
            // here and leaves the id at -2.
            SoapObject respuesta = (SoapObject) sobre.getResponse();

            // Fields are parsed in order, so a failure part-way leaves the earlier fields set and
            // the later ones at their defaults. A missing property or a non-numeric value after
            // this line leaves the real id with no Configuraciones attached.
            unChofer.setId(Integer.parseInt(respuesta.getPropertyAsString("_id")));
            unChofer.setNombre(respuesta.getPropertyAsString("_nombre"));
            unChofer.setIdMovil(Integer.parseInt(respuesta.getPropertyAsString("_idMovil")));
            unChofer.setMovil(respuesta.getPropertyAsString("_movil"));
            unChofer.setIdEstado(Integer.parseInt(respuesta.getPropertyAsString("_idEstado")));
            // The serial number arrives as Base64 text and is stored as the decoded bytes.
            unChofer.setModSerialNum(Base64.decode(respuesta.getPropertyAsString("_nro_Serie")));
            unChofer.setModoOcupacion(Integer.parseInt(respuesta.getPropertyAsString("_ocupacion")));
            unChofer.setModoTecnico(respuesta.getPropertyAsString("_tecnico"));
            unChofer.setModoControl(Integer.parseInt(respuesta.getPropertyAsString("_modoControl")));
            unChofer.setVerProtMC(Integer.parseInt(respuesta.getPropertyAsString("_verProtMC")));
            unChofer.setCteOdometro(Integer.parseInt(respuesta.getPropertyAsString("_cteOdometro")));
            unChofer.setFuncionDistancia(respuesta.getPropertyAsString("_funcionDistancia"));
            unChofer.setFuncionEspera(respuesta.getPropertyAsString("_funcionEspera"));
            unChofer.setFuncionRedondeo(respuesta.getPropertyAsString("_funcionRedondeo"));
            unChofer.setEsVisible(Integer.parseInt(respuesta.getPropertyAsString("_esVisible")));
            unChofer.setUnidadAcumulacion(Integer.parseInt(respuesta.getPropertyAsString("_unidadAcumulacion")));
            // Boolean.parseBoolean yields true only for "true" in any letter case. A server value
            // of "1" or "True " (with a trailing space) becomes false.
            unChofer.setHabilitadoSuspensionLaboral(Boolean.parseBoolean(respuesta.getPropertyAsString("_habilitadoLaboralSuspension")));
            unChofer.setMensajeSuspensionLaboral(respuesta.getPropertyAsString("_mensajeGenerico"));

            // The suspension message and the generic message above are both filled from the same
            // "_mensajeGenerico" property, so they hold identical text.
            unChofer.setActualizacionObligatoria(Integer.parseInt(respuesta.getPropertyAsString("_actualizacionObligatoria")));
            unChofer.setMensajeGenerico(respuesta.getPropertyAsString("_mensajeGenerico"));
            unChofer.setLinkApp(respuesta.getPropertyAsString("_linkApp"));

            // Configuraciones receives 22 values positionally. Reordering these arguments, or
            // adding one, must follow the constructor's parameter order exactly, because there is
            // no name check between the server properties and the constructor slots.
            Configuraciones cfg = new Configuraciones(
                    Boolean.parseBoolean(respuesta.getPropertyAsString("_importeFV")),
                    Integer.parseInt(respuesta.getPropertyAsString("_tiempoFV")),
                    Integer.parseInt(respuesta.getPropertyAsString("_tiempoNotificacion")),
                    Integer.parseInt(respuesta.getPropertyAsString("_tiempoDialogo")),
                    Integer.parseInt(respuesta.getPropertyAsString("_velocidadUmbral")),
                    Integer.parseInt(respuesta.getPropertyAsString("_modoEspera")),
                    Integer.parseInt(respuesta.getPropertyAsString("_modoTarifa")),
                    Integer.parseInt(respuesta.getPropertyAsString("_distanciaPreocupado")),
                    Boolean.parseBoolean(respuesta.getPropertyAsString("_veDireccion")),
                    respuesta.getPropertyAsString("_ticketFV"),
                    Integer.parseInt(respuesta.getPropertyAsString("_tiempoDialogoToken")),
                    Integer.parseInt(respuesta.getPropertyAsString("_tiempoDialogoTarifa")),
                    Integer.parseInt(respuesta.getPropertyAsString("_tiempoDialogoImpresion")),
                    respuesta.getPropertyAsString("_tipoDespacho"),
                    Integer.parseInt(respuesta.getPropertyAsString("_mapaCantidad1")),
                    Integer.parseInt(respuesta.getPropertyAsString("_mapaCantidad2")),
                    Integer.parseInt(respuesta.getPropertyAsString("_mapaCantidad3")),
                    Boolean.parseBoolean(respuesta.getPropertyAsString("_noDisponibleAlOcupar")),
                    Integer.parseInt(respuesta.getPropertyAsString("_utilizaPostulaciones")),
                    Integer.parseInt(respuesta.getPropertyAsString("_tiempoPermanenciaViajesPostulaciones")),
                    Integer.parseInt(respuesta.getPropertyAsString("_tiempoVencimientoPostulacion")),
                    Integer.parseInt(respuesta.getPropertyAsString("_veInformeViajes"))
            );
            // The configuration is attached only when every field above parsed. A Chofer with a
            // valid id but no configuration means the response was cut short by a parse failure.
            unChofer.setCfg(cfg);

        } catch (Exception e) {
            // The message is concatenated to "" so that a null exception message logs as "null"
            // instead of failing inside Log.e.
            Log.e("error login", "" + e.getMessage());
        }
        // The return value is never null. Callers tell success from failure by the id: -2 means
        // nothing was parsed.
        return unChofer;
    }

    public Movil obtenerDatosDeMovilInternet (String idMovil) {
        // The unit's last known position is read back into a fresh Movil. Failure is marked
        // through the values set in the catch, not through a null result.
        Movil unMovil = new Movil();
        String NAMESPACE = "webservice.example";
        String URL = contexto.getResources().getString(R.string.url_webservice);
        String METHOD_NAME = "Obtener_ultima_posicion";
        String SOAP_ACTION = NAMESPACE+"/"+METHOD_NAME;

        // Enviamos los parámetros con sus valores correspondientes
        SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME);
        // The id travels as a string even though it identifies a numeric unit. The server is left
        // to do the conversion.
        request.addProperty("_idMovil",idMovil);

        // Creamos el sobre SOAP y enviamos la petición al servicio web
        final SoapSerializationEnvelope sobre = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        sobre.dotNet = true;
        sobre.setOutputSoapObject(request);

        // Uses the same ten-second timeout as the other read calls.
        final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL + METHOD_NAME, 10000);

        try {
            // Realizamos la petición y obtenemos la respuesta
            androidHttpTransport.call(SOAP_ACTION, sobre);
            SoapObject respuesta = (SoapObject) sobre.getResponse();

            // The server may send a decimal comma. "-34,6037" becomes "-34.6037" before
            // Float.parseFloat, which accepts only a dot.
            unMovil.setLatitud(Float.parseFloat(respuesta.getPropertyAsString("_latitud").replace(",", ".")));
            unMovil.setLongitud(Float.parseFloat(respuesta.getPropertyAsString("_longitud").replace(",",".")));
            unMovil.setUbicacion(respuesta.getPropertyAsString("_ubicacion"));
            unMovil.setIdEstado(Integer.parseInt(respuesta.getPropertyAsString("_idEstado")));

        } catch (Exception e) {
            // A latitude of 0 and an id of 0 are what callers see after any failure. Fields parsed
            // before the exception, such as a latitude already set, are overwritten by these two
            // values.
            unMovil.setLatitud(0);
            unMovil.setIdMovil(0);
        }
        return unMovil;
    }

    // Metodo para informar el fin de viaje
    public Boolean cambiarEstadoFinDeViaje(String idMovil,
                                           String importe,
                                           String kms,
                                           String espera,
                                           String peaje,
                                           String estacionamiento,
                                           String otros,
                                           String voucher,
                                           String pulsosOdometro,
                                           String pagoElectronico) {

        // Starts false, so a timeout, an exception or any reply other than "true" reports the trip
        // close as not accepted.
        Boolean respuesta = false;
        String NAMESPACE = "webservice.example";
        String URL = contexto.getResources().getString(R.string.url_webservice);
        String METHOD_NAME = "Cambiar_estado_movil_fin_viaje";
        String SOAP_ACTION = NAMESPACE+"/"+METHOD_NAME;

        // Enviamos los parámetros con sus valores correspondientes
        SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME);
        request.addProperty("_idMovil",idMovil);
        request.addProperty("_importe",importe);
        request.addProperty("_kms",kms);
        request.addProperty("_espera", espera);
        request.addProperty("_peaje", peaje);
        request.addProperty("_estacionamiento", estacionamiento);
        request.addProperty("_otros", otros);
        request.addProperty("_voucher", voucher);
        request.addProperty("_pulsosOdometro", pulsosOdometro);
        request.addProperty("_pagoElectronico", pagoElectronico);

        // The full request, including amounts and the voucher, is written to the debug log before
        // sending.
        Log.d("finviaje", request.toString());

        // Creamos el sobre SOAP y enviamos la petición al servicio web
        final SoapSerializationEnvelope sobre = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        sobre.dotNet = true;
        sobre.setOutputSoapObject(request);

        final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL + METHOD_NAME, 10000);

        try {
            // Realizamos la petición y obtenemos la respuesta
            androidHttpTransport.call(SOAP_ACTION, sobre);
            // A primitive reply is expected here. A complex reply makes the cast throw, and the
            // result stays false.
            SoapPrimitive sp = (SoapPrimitive) sobre.getResponse();
            System.out.println("cambiaEstFVRta: "+sp.toString());
            // Only the text "true", in any letter case, counts as success.
            respuesta = Boolean.parseBoolean(sp.toString());
        } catch (Exception e) {
            Log.e("geodac", "error ws finviaje: "+e.toString());
        }
        return respuesta;
    }

    // Metodo para informar el fin de viaje inmediato
    public Boolean finDeViajeInmediato(String nroMovil,
                                       String kms,
                                       String espera) {

        // Same contract as cambiarEstadoFinDeViaje, but only distance and waiting time are sent,
        // with no amounts.
        Boolean respuesta = false;
        String NAMESPACE = "webservice.example";
        String URL = contexto.getResources().getString(R.string.url_webservice);
        String METHOD_NAME = "Cambiar_estado_movil_fin_viaje_inmediato";
        String SOAP_ACTION = NAMESPACE+"/"+METHOD_NAME;

        // Enviamos los parámetros con sus valores correspondientes
        SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME);
        // The parameter is named nroMovil but is sent under "_idMovil", the name the server
        // operation reads.
        request.addProperty("_idMovil",nroMovil);
        request.addProperty("_kms", kms);
        request.addProperty("_espera", espera);

        Log.d("finviaje inmediato", request.toString());

        // Creamos el sobre SOAP y enviamos la petición al servicio web
        final SoapSerializationEnvelope sobre = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        sobre.dotNet = true;
        sobre.setOutputSoapObject(request);

        final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL + METHOD_NAME, 10000);

        try {
            // Realizamos la petición y obtenemos la respuesta
            androidHttpTransport.call(SOAP_ACTION, sobre);
            SoapPrimitive sp = (SoapPrimitive) sobre.getResponse();
            System.out.println("FVinmediatoRta: "+sp.toString());
            respuesta = Boolean.parseBoolean(sp.toString());
        } catch (Exception e) {
            Log.e("geodac", "error ws finviajeinmediato: "+e.toString());
        }
        return respuesta;
    }

    // Metodo para obtener la distancia recorrida y el costo del viaje
    public Viaje obtenerDatosViaje(int idMovil,
                                   int min_espera,
                                   int mts) {

        // The Viaje is created before the call, so failure returns an object whose fields keep the
        // Viaje defaults, not null.
        Viaje respuesta = new Viaje();
        String NAMESPACE = "webservice.example";
        String URL = contexto.getResources().getString(R.string.url_webservice);
        String METHOD_NAME = "FacturarViajeRecorrido";
        String SOAP_ACTION = NAMESPACE+"/"+METHOD_NAME;

        // Enviamos los parámetros con sus valores correspondientes
        SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME);
        // These properties are sent as int values without the underscore prefix used elsewhere.
        // The names must match this operation's own parameter names.
        request.addProperty("NroMovil",idMovil);
        request.addProperty("MinEspera", min_espera);
        request.addProperty("Mts", mts);

        Log.d("obtenerdatosfv", request.toString());

        // Creamos el sobre SOAP y enviamos la petición al servicio web
        final SoapSerializationEnvelope sobre = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        sobre.dotNet = true;
        sobre.setOutputSoapObject(request);

        final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL + METHOD_NAME, 10000);

        try {
            // Realizamos la petición y obtenemos la respuesta
            androidHttpTransport.call(SOAP_ACTION, sobre);
            SoapObject so = (SoapObject) sobre.getResponse();
            // getPropertySafelyAsString returns an empty string for a missing property.
            // Integer.parseInt("") then throws, so a missing distance in metres skips the two
            // fields below as well.
            respuesta.setDistanciaRecorridaMetros(Integer.parseInt(so.getPropertySafelyAsString("DistanciaRecorridaMts")));
            respuesta.setDistanciaRecorridaKms(so.getPropertySafelyAsString("DistanciaRecorridaKms"));
            // Kilometres and cost are kept as the server's strings, so their formatting and
            // decimal separator are whatever the server chose.
            respuesta.setCostoViaje(so.getPropertySafelyAsString("CostoViaje"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return respuesta;
    }

    /**
     * Null arguments for the optional values are left out of the request entirely rather than sent
     * as empty elements, so the server can tell "not given" from "blank".
     */
    public RespuestaCambiarEstado cambiarEstado (String idMovil,
                                                 String nuevoEstado,
                                                 String nuevoTimestamp,
                                                 String idEstadoAnt,
                                                 String timestampAnt,
                                                 String pulsosOdometro) {
        // On failure the caller gets this default object, with whatever defaults
        // RespuestaCambiarEstado sets, and its respuesta flag is not set by this method.
        RespuestaCambiarEstado unaRta = new RespuestaCambiarEstado();
        String NAMESPACE = "webservice.example";
        String URL = contexto.getResources().getString(R.string.url_webservice);
        String METHOD_NAME = "Cambiar_estado_movil_tarifa";
        String SOAP_ACTION = NAMESPACE+"/"+METHOD_NAME;

        System.out.println("inicio cambio de estado "+nuevoEstado);
        System.out.println("inicio cambio de estado "+nuevoTimestamp);
        System.out.println("inicio cambio de estado "+idEstadoAnt);
        System.out.println("inicio cambio de estado "+timestampAnt);
        // Enviamos los parámetros con sus valores correspondientes
        SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME);
        request.addProperty("_idMovil",idMovil);
        request.addProperty("_idEstado",nuevoEstado);
        // For example, a call with nuevoTimestamp "…" and idEstadoAnt null sends "_timestampNuevo"
        // and omits "_idEstadoAnt".
        if(nuevoTimestamp!=null){
            request.addProperty("_timestampNuevo", nuevoTimestamp);
        }
        if(idEstadoAnt!=null){
            request.addProperty("_idEstadoAnt", idEstadoAnt);
        }
        if(timestampAnt!=null){
            request.addProperty("_timestampAnt", timestampAnt);
        }
        if(pulsosOdometro != null) {
            request.addProperty("_pulsosOdometro", pulsosOdometro);
        }

        // Creamos el sobre SOAP y enviamos la petición al servicio web
        final SoapSerializationEnvelope sobre = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        sobre.dotNet = true;
        sobre.setOutputSoapObject(request);
        Log.d("cambioestado", request.toString());

        // This is the only call with a longer timeout: 360000 ms, which is six minutes. The
        // calling thread can therefore be held up to that long before failure is reported.
        final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL + METHOD_NAME, 360000);

        try {
            // Realizamos la petición y obtenemos la respuesta
            androidHttpTransport.call(SOAP_ACTION, sobre);
            SoapObject respuesta = (SoapObject) sobre.getResponse();

            unaRta.setFuncionDistancia(respuesta.getPropertyAsString("_funcionDistancia"));
            unaRta.setFuncionEspera(respuesta.getPropertyAsString("_funcionEspera"));
            unaRta.setFuncionRedondeo(respuesta.getPropertyAsString("_funcionRedondeo"));
            unaRta.setEsVisible(Integer.parseInt(respuesta.getPropertyAsString("_esVisible")));
            unaRta.setUnidadAcumulacion(Integer.parseInt(respuesta.getPropertyAsString("_unidadAcumulacion")));
            // The success flag is parsed last. If any earlier field fails to parse, the flag keeps
            // its default even when the server accepted the change.
            unaRta.setRespuesta(Boolean.parseBoolean(respuesta.getPropertyAsString("_respuesta")));

        } catch (Exception e) {
            e.printStackTrace();
        Log.e("geodac", "Exception cambiarEstado: "+e);
    }

        return unaRta;
    }

    /**
     * Sends one position report and returns whether the server answered "true". Any failure gives
     * false.
     */
    public Boolean actualizarPosicion(String nroMovil,
                                      String latitud,
                                      String longitud,
                                      String kmh,
                                      String info,
                                      String usaOdometro,
                                      String conPasajero,
                                      String pulsosOdometro) {
        // The result starts false, so a network error or a malformed reply both report the
        // position as not stored.
        Boolean unaRta = false;
        String NAMESPACE = "webservice.example";
        String URL = contexto.getResources().getString(R.string.url_webservice);
        String METHOD_NAME = "Actualizar_Posicion";
        String SOAP_ACTION = NAMESPACE+"/"+METHOD_NAME;

        // Enviamos los parámetros con sus valores correspondientes
        SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME);
        request.addProperty("_idMovil", nroMovil);
        request.addProperty("_latitud", latitud);
        request.addProperty("_longitud", longitud);
        // "Kmh" is sent without the underscore prefix the other parameters carry. The name must
        // stay exactly as the server declares it.
        request.addProperty("Kmh", kmh);
        request.addProperty("_info", info);
        request.addProperty("_usaOdometro", usaOdometro);
        request.addProperty("_conPasajero", conPasajero);
        request.addProperty("_pulsosOdometro", pulsosOdometro);

        Log.d("actualizarPosicion", request.toString());

        // Creamos el sobre SOAP y enviamos la petición al servicio web
        final SoapSerializationEnvelope sobre = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        sobre.dotNet = true;
        sobre.setOutputSoapObject(request);

        final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL + METHOD_NAME, 10000);

        try {
            // Realizamos la petición y obtenemos la respuesta
            androidHttpTransport.call(SOAP_ACTION, sobre);
            SoapPrimitive respuesta = (SoapPrimitive) sobre.getResponse();
            // A SoapPrimitive's text is parsed, so only "true" in any letter case yields true.
            unaRta = Boolean.parseBoolean(respuesta.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return unaRta;
    }

    /**
     * Does the same as actualizarPosicion plus two extra fields. It returns a richer reply that
     * carries the rate functions, the current trip number and the labour-suspension status back to
     * the caller.
     */
    public RespuestaCambiarEstado actualizarPosicionTarifa(String nroMovil,
                                                           String latitud,
                                                           String longitud,
                                                           String kmh,
                                                           String info,
                                                           String usaOdometro,
                                                           String conPasajero,
                                                           String pulsosOdometros,
                                                           String noAplicarTarifa,
                                                           String idEstadoActual) {
        // Returned as is when the call fails, so callers read defaults from RespuestaCambiarEstado
        // rather than a null.
        RespuestaCambiarEstado unaRta = new RespuestaCambiarEstado();
        String NAMESPACE = "webservice.example";
        String URL = contexto.getResources().getString(R.string.url_webservice);
        String METHOD_NAME = "Actualizar_Posicion_Tarifa";
        String SOAP_ACTION = NAMESPACE+"/"+METHOD_NAME;

        // Enviamos los parámetros con sus valores correspondientes
        SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME);
        request.addProperty("_idMovil", nroMovil);
        request.addProperty("_latitud", latitud);
        request.addProperty("_longitud", longitud);
        request.addProperty("Kmh", kmh);
        request.addProperty("_info", info);
        request.addProperty("_usaOdometro", usaOdometro);
        request.addProperty("_conPasajero", conPasajero);
        request.addProperty("_pulsosOdometro", pulsosOdometros);
        request.addProperty("_noAplicarTarifa", noAplicarTarifa);
        request.addProperty("_idEstadoActual", idEstadoActual);

        Log.d("actualizarPosicion", request.toString());

        // Creamos el sobre SOAP y enviamos la petición al servicio web
        final SoapSerializationEnvelope sobre = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        sobre.dotNet = true;
        sobre.setOutputSoapObject(request);

        final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL + METHOD_NAME, 10000);

        try {
            // Realizamos la petición y obtenemos la respuesta
            androidHttpTransport.call(SOAP_ACTION, sobre);
            SoapObject respuesta = (SoapObject) sobre.getResponse();

            unaRta.setFuncionDistancia(respuesta.getPropertyAsString("_funcionDistancia"));
            unaRta.setFuncionEspera(respuesta.getPropertyAsString("_funcionEspera"));
            unaRta.setFuncionRedondeo(respuesta.getPropertyAsString("_funcionRedondeo"));
            unaRta.setEsVisible(Integer.parseInt(respuesta.getPropertyAsString("_esVisible")));
            // The trip number stays a string as received. No numeric parsing happens, so an empty
            // element does not throw here.
            unaRta.setNroViajeActual(respuesta.getPropertyAsString("_nroViajeActual"));
            unaRta.setRespuesta(Boolean.parseBoolean(respuesta.getPropertyAsString("_respuesta")));
            // Parsed with Boolean.parseBoolean, so anything but "true" means false. The message
            // that follows is read only if this line and the earlier ones succeeded.
            unaRta.setHabilitadoSuspensionLaboral(Boolean.parseBoolean(respuesta.getPropertyAsString("_habilitadoSuspensionLaboral")));
            unaRta.setMensajeHabilitadoSuspension(respuesta.getPropertyAsString("_mensajeHabilitadoSuspensionLaboral"));

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("geodac", "Exception Actualizar posicion: "+e);
        }
        return unaRta;
    }

    /**
     * Returns false both when the server refuses and when the call fails, because the empty catch
     * keeps the initial value.
     */
    public Boolean salirDeServicio(String nroMovil, String pulsosOdometro) {
        Boolean respuesta = false;
        String NAMESPACE = "webservice.example";
        String URL = contexto.getResources().getString(R.string.url_webservice);
        String METHOD_NAME = "Salir_de_servicio";
        String SOAP_ACTION = NAMESPACE+"/"+METHOD_NAME;

        // Enviamos los parámetros con sus valores correspondientes
        SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME);
        request.addProperty("_idMovil",nroMovil);
        request.addProperty("_pulsosOdometro", pulsosOdometro);

        // Creamos el sobre SOAP y enviamos la petición al servicio web
        final SoapSerializationEnvelope sobre = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        sobre.dotNet = true;
        sobre.setOutputSoapObject(request);

        final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL + METHOD_NAME, 10000);

        try {
            // Realizamos la petición y obtenemos la respuesta
            androidHttpTransport.call(SOAP_ACTION, sobre);
            SoapPrimitive sp = (SoapPrimitive) sobre.getResponse();
            // Only "true", in any letter case, counts as having left service.
            respuesta = Boolean.parseBoolean(sp.toString());
        } catch (Exception e) {
        }
        return respuesta;
    }

    /**
     * Sends the unit number together with a registration id and returns the server's boolean
     * answer. Any failure yields false.
     */
    public Boolean registrarEnPushy(String nroMovil, String id) {
        Boolean return_Type = false;
        String NAMESPACE = "webservice.example";
        String URL = contexto.getResources().getString(R.string.url_webservice);
        String METHOD_NAME = "Registrar_id_pushy_movil";
        String SOAP_ACTION = NAMESPACE+"/"+METHOD_NAME;


        // Enviamos los parámetros con sus valores correspondientes
        SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME);
        request.addProperty("_nroMovil",nroMovil);
        // The id goes as received, with no trimming or validation, under "_registrationId".
        request.addProperty("_registrationId",id);

        // Creamos el sobre SOAP y enviamos la petición al servicio web
        final SoapSerializationEnvelope sobre = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        sobre.dotNet = true;
        sobre.setOutputSoapObject(request);

        final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL + METHOD_NAME, 10000);

        try {
            // Realizamos la petición y obtenemos la respuesta
            androidHttpTransport.call(SOAP_ACTION, sobre);
            SoapPrimitive sp = (SoapPrimitive) sobre.getResponse();
            return_Type = Boolean.parseBoolean(sp.toString());
        } catch (Exception e) { }
        return return_Type;
    }

    /**
     * Marks one message by id. The result is false on refusal or on any exception, because the
     * catch is empty.
     */
    public Boolean marcarMsgComoLeido(String idMsg) {
        Boolean return_Type = false;
        String NAMESPACE = "webservice.example";
        String URL = contexto.getResources().getString(R.string.url_webservice);
        String METHOD_NAME = "Marcar_mensaje_como_leido";
        String SOAP_ACTION = NAMESPACE+"/"+METHOD_NAME;


        // Enviamos los parámetros con sus valores correspondientes
        SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME);
        request.addProperty("_id",idMsg);

        // Creamos el sobre SOAP y enviamos la petición al servicio web
        final SoapSerializationEnvelope sobre = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        sobre.dotNet = true;
        sobre.setOutputSoapObject(request);

        final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL + METHOD_NAME, 10000);

        try {
            // Realizamos la petición y obtenemos la respuesta
            androidHttpTransport.call(SOAP_ACTION, sobre);
            SoapPrimitive sp = (SoapPrimitive) sobre.getResponse();
            return_Type = Boolean.parseBoolean(sp.toString());
        } catch (Exception e) { }
        return return_Type;
    }

    /**
     * Returns the server's integer reply. 0 is also the value after any failure, so a server reply
     * of 0 cannot be told apart from an error.
     */
    public Integer enviarMensajeACentral(String nroUnidad, String mensaje, String idChofer) {
        Integer resultado = 0;
        String NAMESPACE = "webservice.example";
        String URL = contexto.getResources().getString(R.string.url_webservice);
        String METHOD_NAME = "Enviar_mensaje_a_central_id";
        String SOAP_ACTION = NAMESPACE+"/"+METHOD_NAME;


        // Enviamos los parámetros con sus valores correspondientes
        SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME);
        request.addProperty("_nroMovil",nroUnidad);
        request.addProperty("_mensaje",mensaje);
        request.addProperty("_chofer",idChofer);

        // Creamos el sobre SOAP y enviamos la petición al servicio web
        final SoapSerializationEnvelope sobre = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        sobre.dotNet = true;
        sobre.setOutputSoapObject(request);

        final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL + METHOD_NAME, 10000);

        try {
            // Realizamos la petición y obtenemos la respuesta
            androidHttpTransport.call(SOAP_ACTION, sobre);
            SoapPrimitive sp = (SoapPrimitive) sobre.getResponse();
            // A non-numeric reply throws NumberFormatException here, which the catch logs and
            // turns into 0.
            resultado = Integer.parseInt(sp.toString());
        } catch (Exception e) {
            Log.d("Error", "" + e.getMessage());
        }

        return resultado;
    }

    /**
     * Sends a heartbeat with the caller's timestamp.
     */
    public Boolean enviarKeepAlive(String nroUnidad, String FechaHora) {
        // The method returns true in every case. Nothing below changes this value, so callers
        // learn nothing about whether the heartbeat arrived.
        Boolean respuesta = true;
        String NAMESPACE = "webservice.example";
        String URL = contexto.getResources().getString(R.string.url_webservice);
        String METHOD_NAME = "Keep_Alive";
        String SOAP_ACTION = NAMESPACE+"/"+METHOD_NAME;


        // Enviamos los parámetros con sus valores correspondientes
        SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME);
        request.addProperty("_idMovil",nroUnidad);
        request.addProperty("_fechaHora",FechaHora);

        // Creamos el sobre SOAP y enviamos la petición al servicio web
        final SoapSerializationEnvelope sobre = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        sobre.dotNet = true;
        sobre.setOutputSoapObject(request);

        final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL + METHOD_NAME, 10000);

        try {
            // Realizamos la petición y obtenemos la respuesta
            androidHttpTransport.call(SOAP_ACTION, sobre);
            // The response is read only to complete the exchange. Its content is not used.
            sobre.getResponse();
        } catch (Exception e) { }
        return respuesta;
    }

    /**
     * Fetches the display data of one trip. Unlike most methods here, failure is signalled by
     * returning null.
     */
    public Viaje obtenerDatosDeViaje (String idViaje) {
        Viaje unViaje = new Viaje();
        String NAMESPACE = "webservice.example";
        String URL = contexto.getResources().getString(R.string.url_webservice);
        String METHOD_NAME = "Obtener_datos_viaje";
        String SOAP_ACTION = NAMESPACE+"/"+METHOD_NAME;

        // Enviamos los parámetros con sus valores correspondientes
        SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME);
        request.addProperty("_idViaje",idViaje);

        // Creamos el sobre SOAP y enviamos la petición al servicio web
        final SoapSerializationEnvelope sobre = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        sobre.dotNet = true;
        sobre.setOutputSoapObject(request);

        final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL + METHOD_NAME, 10000);

        try {
            // Realizamos la petición y obtenemos la respuesta
            androidHttpTransport.call(SOAP_ACTION, sobre);
            SoapObject respuesta = (SoapObject) sobre.getResponse();
            unViaje.setAlias(respuesta.getPropertyAsString("_alias"));
            unViaje.setDestino(respuesta.getPropertyAsString("_destino"));
            unViaje.setComentario(respuesta.getPropertyAsString("_comentario"));
            unViaje.setPasajero(respuesta.getPropertyAsString("_pasajero"));
            unViaje.setDireccion(respuesta.getPropertyAsString("_direccion"));
            unViaje.setHora(respuesta.getPropertyAsString("_hora"));
        } catch (Exception e) {
            // A missing property, a non-object reply or a network error all end here. Callers must
            // check for null before reading the trip.
            unViaje = null;
        }
        return unViaje;
    }

    /**
     * Sends the driver's accept or reject answer for a trip and returns the server's reply text.
     * On failure the caller gets a ready-to-show Spanish retry message instead.
     */
    public String enviarRespuestaViaje(String aceptaViaje, String idViaje, String nroMovil, String inicio, String fin){
        // This message is returned unchanged on any exception, so the caller can show the result
        // directly whether or not the call worked.
        String respuesta = "Ha ocurrido un error en el servidor, reintente por favor.";
        String NAMESPACE = "webservice.example";
        String URL = contexto.getResources().getString(R.string.url_webservice);
        String METHOD_NAME = "AceptaViaje";
        String SOAP_ACTION = NAMESPACE+"/"+METHOD_NAME;

        // Enviamos los parámetros con sus valores correspondientes
        SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME);
        request.addProperty("_idMovil",nroMovil);
        request.addProperty("_idViaje",idViaje);
        request.addProperty("_acepta",aceptaViaje);
        // The previous state is read from a static field of PrincipalActivity when the request is
        // built. It reflects whatever that field holds at that moment, not a value passed by the
        // caller.
        request.addProperty("_idEstadoAnt", PrincipalActivity.idEstadoActual);
        request.addProperty("_timestampAnt", inicio);
        request.addProperty("_timestampNuevo", fin);

        Log.d("geodac", request.toString());

        // Creamos el sobre SOAP y enviamos la petición al servicio web
        final SoapSerializationEnvelope sobre = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        sobre.dotNet = true;
        sobre.setOutputSoapObject(request);

        final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL + METHOD_NAME, 10000);

        try {
            // Realizamos la petición y obtenemos la respuesta
            androidHttpTransport.call(SOAP_ACTION, sobre);
            SoapObject sp = (SoapObject) sobre.getResponse();
            // The reply text is returned as sent by the server, with no parsing. A missing
            // "_respuesta" property throws and the retry message is kept.
            respuesta = sp.getPropertyAsString("_respuesta");
            Log.d("geodac", "enviarRespuestaViaje: respuesta "+respuesta);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("geodac", "Exception enviarRespuestaViaje: ");
        }
        return respuesta;
    }

    /**
     * Records an event and returns whether the server answered "true".
     */
    public Boolean grabarEvento (String idChofer, String numeroMovil, Integer tipoEvento, String timestamp) {
        String URL = contexto.getResources().getString(R.string.url_webservice);
        String NAMESPACE = "webservice.example" ;
        String METHOD_NAME = "Grabar_Evento";
        String SOAP_ACTION = NAMESPACE+"/"+METHOD_NAME;
        Boolean respuesta = false;

        SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME);
        request.addProperty("_nroChofer", idChofer);
        request.addProperty("_nroMovil", numeroMovil);
        // tipoEvento.toString() runs before the try, so a null tipoEvento throws
        // NullPointerException to the caller instead of returning false.
        request.addProperty("_tipoEvento", tipoEvento.toString());
        request.addProperty("_fechaHora", timestamp);
        Log.d("geocar", "GrabarEvento: "+request.toString());

        // Creamos el sobre SOAP y enviamos la petición al servicio web
        final SoapSerializationEnvelope sobre = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        sobre.dotNet = true;
        sobre.setOutputSoapObject(request);

        final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL + METHOD_NAME, 10000);

        try {
            // Realizamos la petición y obtenemos la respuesta
            androidHttpTransport.call(SOAP_ACTION, sobre);
            SoapPrimitive sp = (SoapPrimitive) sobre.getResponse();
            // The result is taken before the extra logging lines, so a logging failure after this
            // point would not undo a successful result.
            respuesta = Boolean.parseBoolean(sp.toString());
            System.out.println("soap call: "+request.toString());
            Log.d("geocar", "GrabarEvento: "+tipoEvento.toString() +" respuesta "+sp.toString());

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("geocar", "Exception grabarEvento: ");
        }
        return respuesta;
    }

    /**
     * Same as grabarEvento but with a free-text message. Missing ids are filled in from stored
     * preferences.
     */
    public Boolean grabarEventoMensaje(String idChofer, String numeroMovil, Integer tipoEvento, String timestamp, String mensaje) {
        String URL = contexto.getResources().getString(R.string.url_webservice);
        String NAMESPACE = "webservice.example" ;
        String METHOD_NAME = "Grabar_Evento_Mensaje";
        String SOAP_ACTION = NAMESPACE+"/"+METHOD_NAME;
        Boolean respuesta = false;

        SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME);


        // Sin chofer o movil se usan los guardados en preferencias
        if(idChofer==null || idChofer.isEmpty() || numeroMovil==null || numeroMovil.isEmpty()){
            // Both ids are replaced together, even if only one was missing. With idChofer "12" and
            // numeroMovil "", both come from preferences, and "12" is dropped.
            SharedPreferences p = contexto.getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
            // "-1" is sent when the preference was never stored, so the server receives a defined
            // value instead of null.
            idChofer = p.getString("pIdChofer", "-1");
            numeroMovil = p.getString("pIdMovil", "-1");
        }

        // tipoEvento is converted two lines down, outside the try, so a null value throws to the
        // caller just as in grabarEvento.
        request.addProperty("_nroChofer", idChofer);
        request.addProperty("_nroMovil", numeroMovil);
        request.addProperty("_tipoEvento", tipoEvento.toString());
        request.addProperty("_fechaHora", timestamp);
        request.addProperty("_mensaje", mensaje);
        Log.d("geocar", "GrabarEvento: "+request.toString());

        // Creamos el sobre SOAP y enviamos la petición al servicio web
        final SoapSerializationEnvelope sobre = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        sobre.dotNet = true;
        sobre.setOutputSoapObject(request);

        final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL + METHOD_NAME, 10000);

        try {
            // Realizamos la petición y obtenemos la respuesta
            androidHttpTransport.call(SOAP_ACTION, sobre);
            SoapPrimitive sp = (SoapPrimitive) sobre.getResponse();
            respuesta = Boolean.parseBoolean(sp.toString());
            System.out.println("soap call: "+request.toString());
            Log.d("geocar", "GrabarEvento: "+tipoEvento.toString() +" respuesta "+sp.toString());

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("geocar", "Exception grabarEvento: ");
        }
        return respuesta;
    }

    /**
     * Uploads two JSON payloads, state changes and trip closings, in one call. The primitive
     * result is unboxed to boolean when returned.
     */
    public boolean guardarCambiosEstadoSinConexion(String numeroMovil, String jsonCE, String fvJson) {
        String URL = contexto.getResources().getString(R.string.url_webservice);
        String NAMESPACE = "webservice.example" ;
        String METHOD_NAME = "Descargar_Cambios_Estado_Y_Viajes";
        String SOAP_ACTION = NAMESPACE+"/"+METHOD_NAME;
        // A Boolean initialised to false, so unboxing at the return cannot meet a null.
        Boolean respuesta = false;

        SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME);
        request.addProperty("_nroMovil", numeroMovil);
        request.addProperty("_jsonCE", jsonCE);
        // The JSON strings are sent as plain text properties. Their content is not checked or
        // parsed here.
        request.addProperty("_jsonFV", fvJson);

        // Creamos el sobre SOAP y enviamos la petición al servicio web
        final SoapSerializationEnvelope sobre = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        sobre.dotNet = true;
        sobre.setOutputSoapObject(request);

        final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL + METHOD_NAME, 10000);

        try {
            // Realizamos la petición y obtenemos la respuesta
            androidHttpTransport.call(SOAP_ACTION, sobre);
            SoapPrimitive sp = (SoapPrimitive) sobre.getResponse();
            respuesta = Boolean.parseBoolean(sp.toString());

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("geocar", "Exception guardarCambiosEstadoSinConexion: ");
        }

        return respuesta;
    }

    /**
     * Returns the server's marker text, or null when the reply is empty or the call fails. Callers
     * must treat null as "no markers".
     */
    public String obtenerMarcadoresMapa(String nroMovil){
        String respuesta = null;
        String NAMESPACE = "webservice.example";
        String URL = contexto.getResources().getString(R.string.url_webservice);
        String METHOD_NAME = "Obtener_Marcadores_Mapa";
        String SOAP_ACTION = NAMESPACE+"/"+METHOD_NAME;

        // Enviamos los parámetros con sus valores correspondientes
        SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME);
        request.addProperty("_nroMovil",nroMovil);

        // Creamos el sobre SOAP y enviamos la petición al servicio web
        final SoapSerializationEnvelope sobre = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        sobre.dotNet = true;
        sobre.setOutputSoapObject(request);

        final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL + METHOD_NAME, 10000);

        try {
            // Realizamos la petición y obtenemos la respuesta
            androidHttpTransport.call(SOAP_ACTION, sobre);
            SoapPrimitive sp = (SoapPrimitive) sobre.getResponse();
            // Compares the raw value with the empty string, so an empty reply leaves respuesta at
            // null rather than returning "".
            if(!sp.getValue().equals("")){
                respuesta = sp.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("geocar", "Exception obtenerMarcadoresMapa: "+e.getMessage());
        }
        return respuesta;
    }

    // Metodo para obtener el informe de viajes, cantidades e importes del movil y chofer
    public RtaInfViaje obtenerInformeViajes(String nroMovil, String nroChofer, String desde, String hasta, String idLiquidacion){
        String URL = contexto.getResources().getString(R.string.url_webservice);
        String NAMESPACE = "webservice.example";
        String METHOD_NAME = "Obtener_viajes_informe";
        String SOAP_ACTION = NAMESPACE+"/"+METHOD_NAME;
        // Trips from every block are appended to this single list by obtenerArreglo, in block
        // order.
        ArrayList<InfViaje> viajes = new ArrayList<>();
        int cantCtaCte, cantEfectivo, cantPgEl, cantGastos, cantCombustible, cantViajes, cantOtrosGastos;
        String importeCtaCte, importePgEl, importeEfectivo, importeGastos, importeCombustible, importeViajes, importeOtrosGastos;

        // Enviamos los parámetros con sus valores correspondientes
        SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME);
        request.addProperty("_nroMovil", nroMovil);
        request.addProperty("_nroChofer", nroChofer);
        request.addProperty("_desde", desde);
        request.addProperty("_hasta", hasta);
        request.addProperty("_idLiquidacion", idLiquidacion);

        // Creamos el sobre SOAP y enviamos la petición al servicio web
        final SoapSerializationEnvelope sobre = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        sobre.dotNet = true;
        sobre.setOutputSoapObject(request);

        final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL + METHOD_NAME, 10000);

        String viajes1 = null;
        String viajes2 = null;
        String viajes3 = null;
        String viajes4 = null;
        String viajes5 = null;
        String viajes6 = null;
        String viajes7 = null;
        String viajes8 = null;
        String viajes9 = null;
        String viajes10 = null;

        // Counts and amounts start at 0 and "0.0". A failed call therefore still yields a report
        // object, showing zero totals and no trips.
        cantCtaCte = 0;
        cantEfectivo = 0;
        cantPgEl = 0;
        cantViajes = 0;
        cantGastos = 0;
        cantOtrosGastos = 0;
        cantCombustible = 0;
        importeCtaCte = "0.0";
        importeEfectivo = "0.0";
        importePgEl = "0.0";
        importeViajes = "0.0";
        importeGastos = "0.0";
        importeOtrosGastos = "0.0";
        importeCombustible = "0.0";

        // Any exception inside stops the parsing where it happens. Trips already appended and
        // totals already read stay in the returned report.
        try {
            // Realizamos la petición y obtenemos la respuesta
            androidHttpTransport.call(SOAP_ACTION, sobre);
            SoapObject sp = (SoapObject) sobre.getResponse();

            // Los viajes llegan repartidos en hasta 10 bloques JSON
            if(!sp.getPropertyAsString("_viajes1").equals("anyType{}")){
                // Blocks are read in order 1 to 10, and a block is looked at only if every earlier
                // block had content. If blocks 1 and 2 carry JSON and block 3 is "anyType{}", then
                // blocks 4 to 10 are not inspected at all.
                viajes1 = sp.getPropertyAsString("_viajes1");
                obtenerArreglo(viajes1, viajes);
                // An empty element comes back from ksoap2 as the text "anyType{}". That string is
                // what marks a block as absent.
                if(!sp.getPropertyAsString("_viajes2").equals("anyType{}")){
                    viajes2 = sp.getProperty("_viajes2").toString();
                    obtenerArreglo(viajes2, viajes);
                    if(!sp.getPropertyAsString("_viajes3").equals("anyType{}")){
                        viajes3 = sp.getProperty("_viajes3").toString();
                        obtenerArreglo(viajes3, viajes);
                        if(!sp.getPropertyAsString("_viajes4").equals("anyType{}")){
                            viajes4 = sp.getProperty("_viajes4").toString();
                            obtenerArreglo(viajes4, viajes);
                            if(!sp.getPropertyAsString("_viajes5").equals("anyType{}")){
                                viajes5 = sp.getProperty("_viajes5").toString();
                                obtenerArreglo(viajes5, viajes);
                                if(!sp.getPropertyAsString("_viajes6").equals("anyType{}")){
                                    viajes6 = sp.getProperty("_viajes6").toString();
                                    obtenerArreglo(viajes6, viajes);
                                    if(!sp.getPropertyAsString("_viajes7").equals("anyType{}")){
                                        viajes7 = sp.getProperty("_viajes7").toString();
                                        obtenerArreglo(viajes7, viajes);
                                        if(!sp.getPropertyAsString("_viajes8").equals("anyType{}")){
                                            viajes8 = sp.getProperty("_viajes8").toString();
                                            obtenerArreglo(viajes8, viajes);
                                            if(!sp.getPropertyAsString("_viajes9").equals("anyType{}")){
                                                viajes9 = sp.getProperty("_viajes9").toString();
                                                obtenerArreglo(viajes9, viajes);
                                                if(!sp.getPropertyAsString("_viajes10").equals("anyType{}")){
                                                    viajes10 = sp.getProperty("_viajes10").toString();
                                                    obtenerArreglo(viajes10, viajes);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Totals are read only after the trip blocks. A failure while parsing a block skips
            // all of these, and the report keeps zero totals.
            cantCtaCte = Integer.parseInt(sp.getPropertyAsString("_cantCtaCte"));
            cantEfectivo = Integer.parseInt(sp.getPropertyAsString("_cantEfectivo"));
            cantPgEl = Integer.parseInt(sp.getPropertyAsString("_cantPgEl"));
            cantGastos = Integer.parseInt(sp.getPropertyAsString("_cantGastos"));
            cantViajes = Integer.parseInt(sp.getPropertyAsString("_cantViajes"));
            cantOtrosGastos = Integer.parseInt(sp.getPropertyAsString("_cantOtrosGastos"));
            cantCombustible = Integer.parseInt(sp.getPropertyAsString("_cantCombustible"));
            importeCtaCte = sp.getPropertyAsString("_importeCtaCte");
            importePgEl = sp.getPropertyAsString("_importePgEl");
            importeEfectivo = sp.getPropertyAsString("_importeEfectivo");
            importeGastos = sp.getPropertyAsString("_importeGastos");
            importeViajes = sp.getPropertyAsString("_importeViajes");
            importeOtrosGastos = sp.getPropertyAsString("_importeOtrosGastos");
            importeCombustible = sp.getPropertyAsString("_importeCombustible");

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("geocar", "Exception obtenerInformeViajes: "+e.getMessage());
        }

        // The counts and amounts go to the constructor in a different order from how they were
        // read above: card-type counts before cash, trips before expenses. Any change must follow
        // the constructor's parameter order.
        return new RtaInfViaje(viajes, cantCtaCte, cantPgEl, cantEfectivo, cantViajes, cantGastos, cantCombustible, cantOtrosGastos,
                importeCtaCte, importePgEl, importeEfectivo, importeViajes, importeGastos, importeOtrosGastos, importeCombustible);
    }

    /**
     * Parses one JSON array of trip objects and appends them to the caller's list, so repeated
     * calls add to what earlier blocks produced.
     */
    private void obtenerArreglo(String data, ArrayList<InfViaje> viajes){
        JsonParser parser = new JsonParser();
        JsonArray arreglo;

        try {
            // A malformed string throws JsonSyntaxException here, before the loop, so nothing from
            // that block is added. The empty catch then lets the caller go on to the next block.
            arreglo = parser.parse(data).getAsJsonArray();
            for (JsonElement objeto : arreglo) {
                JsonObject x = objeto.getAsJsonObject();
                // Each of the twelve keys must be present. A missing key makes get() return null
                // and the call throws NullPointerException, which is not caught here. It reaches
                // obtenerInformeViajes, leaving the trips of this block added so far already in
                // the list.
                viajes.add(new InfViaje(x.get("_nroViaje").getAsString(),
                        x.get("_fecha").getAsString(),
                        x.get("_horaInicio").getAsString(),
                        x.get("_horaFin").getAsString(),
                        x.get("_direccion").getAsString(),
                        x.get("_importe").getAsString(),
                        x.get("_distancia").getAsString(),
                        x.get("_espera").getAsString(),
                        x.get("_peaje").getAsString(),
                        x.get("_estacionamiento").getAsString(),
                        x.get("_gastos").getAsString(),
                        x.get("_tipoViaje").getAsString()));
            }
        } catch(JsonSyntaxException ex){
        }
    }

    // Metodo para liquidar los viajes del chofer en el movil
    public String liquidarViajes(String nroMovil, String nroChofer){
        // Stays null if the call fails, which callers must tell apart from a real reply.
        String resultado = null;
        String URL = contexto.getResources().getString(R.string.url_webservice);
        String NAMESPACE = "webservice.example";
        String METHOD_NAME = "Liquidar_viajes";
        String SOAP_ACTION = NAMESPACE+"/"+METHOD_NAME;

        // Enviamos los parámetros con sus valores correspondientes
        SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME);
        request.addProperty("_nroMovil", nroMovil);
        request.addProperty("_nroChofer", nroChofer);

        // Creamos el sobre SOAP y enviamos la petición al servicio web
        final SoapSerializationEnvelope sobre = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        sobre.dotNet = true;
        sobre.setOutputSoapObject(request);

        final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL + METHOD_NAME, 10000);

        try {
            // Realizamos la petición y obtenemos la respuesta
            androidHttpTransport.call(SOAP_ACTION, sobre);
            SoapPrimitive sp = (SoapPrimitive) sobre.getResponse();
            // The raw value is returned as text. Its format is left to the caller to interpret.
            resultado = sp.getValue().toString();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("geocar", "Exception liquidarViajes: "+e.getMessage());
        }
        return resultado;
    }

    // Metodo para obtener las liquidaciones del movil y chofer
    public String obtenerLiquidaciones(String nroMovil, String nroChofer){
        // Null on any failure. Otherwise the server's text is returned unchanged.
        String resultado = null;
        String URL = contexto.getResources().getString(R.string.url_webservice);
        String NAMESPACE = "webservice.example";
        String METHOD_NAME = "Obtener_Liquidaciones";
        String SOAP_ACTION = NAMESPACE+"/"+METHOD_NAME;

        // Enviamos los parámetros con sus valores correspondientes
        SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME);
        request.addProperty("_nroMovil", nroMovil);
        request.addProperty("_nroChofer", nroChofer);

        // Creamos el sobre SOAP y enviamos la petición al servicio web
        final SoapSerializationEnvelope sobre = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        sobre.dotNet = true;
        sobre.setOutputSoapObject(request);

        final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL + METHOD_NAME, 10000);

        try {
            // Realizamos la petición y obtenemos la respuesta
            androidHttpTransport.call(SOAP_ACTION, sobre);
            SoapPrimitive sp = (SoapPrimitive) sobre.getResponse();
            // The reply value is returned as text with no parsing. A non-primitive reply makes the
            // cast above throw, and null is returned.
            resultado = sp.getValue().toString();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("geocar", "Exception obtenerLiquidaciones: "+e.getMessage());
        }

        return resultado;
    }

    // Metodo para agregar un gasto a la liquidacion
    public InfViaje agregarGasto(String nroMovil, String nroChofer, String comentario, String importe){
        // Adds an expense and returns the server's record of it as an InfViaje holding only its
        // number, date and start time.
        String URL = contexto.getResources().getString(R.string.url_webservice);
        String NAMESPACE = "webservice.example";
        String METHOD_NAME = "Agregar_Gasto_Liquidacion";
        String SOAP_ACTION = NAMESPACE+"/"+METHOD_NAME;
        // Created empty before the call, so failure returns an InfViaje with no fields set rather
        // than null.
        InfViaje resultado = new InfViaje();

        // Enviamos los parámetros con sus valores correspondientes
        SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME);
        request.addProperty("_nroMovil", nroMovil);
        request.addProperty("_nroChofer", nroChofer);
        request.addProperty("_comentario", comentario);
        // "150,50" is sent as "150.50". A null importe throws NullPointerException here, before
        // the try, and reaches the caller.
        request.addProperty("_importe", importe.replace(",", "."));

        // Creamos el sobre SOAP y enviamos la petición al servicio web
        final SoapSerializationEnvelope sobre = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        sobre.dotNet = true;
        sobre.setOutputSoapObject(request);

        final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL + METHOD_NAME, 10000);

        try {
            // Realizamos la petición y obtenemos la respuesta
            androidHttpTransport.call(SOAP_ACTION, sobre);
            SoapObject sp = (SoapObject) sobre.getResponse();
            // Only three fields of the new record are filled. The other InfViaje fields stay at
            // their defaults.
            resultado.set_nroViaje(sp.getPropertyAsString("_nroViaje"));
            resultado.set_fecha(sp.getPropertyAsString("_fecha"));
            resultado.set_horaInicio(sp.getPropertyAsString("_horaInicio"));

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("geocar", "Exception agregarGasto: "+e.getMessage());
        }

        return resultado;
    }

    // Metodo para eliminar un gasto de la liquidacion
    public boolean eliminarGasto(String nroMovil, String idGasto){
        // Deletes expense idGasto. Returns false on failure.
        String URL = contexto.getResources().getString(R.string.url_webservice);
        String NAMESPACE = "webservice.example";
        String METHOD_NAME = "Eliminar_Gasto_Liquidacion";
        String SOAP_ACTION = NAMESPACE+"/"+METHOD_NAME;
        // A plain boolean is returned, so there is no null to unbox at the end.
        boolean resultado = false;

        // Enviamos los parámetros con sus valores correspondientes
        SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME);
        request.addProperty("_nroMovil", nroMovil);
        request.addProperty("_idGasto", idGasto);

        // Creamos el sobre SOAP y enviamos la petición al servicio web
        final SoapSerializationEnvelope sobre = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        sobre.dotNet = true;
        sobre.setOutputSoapObject(request);

        final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL + METHOD_NAME, 10000);

        try {
            // Realizamos la petición y obtenemos la respuesta
            androidHttpTransport.call(SOAP_ACTION, sobre);
            SoapPrimitive sp = (SoapPrimitive) sobre.getResponse();
            // Only "true" in any letter case gives true. Any other reply text gives false, just as
            // an exception does.
            resultado = Boolean.parseBoolean(sp.toString());

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("geocar", "Exception eliminarGasto: "+e.getMessage());
        }

        return resultado;
    }

    /**
     * Fetches the predefined message list as raw text. No parameters are needed.
     */
    public String obtenerMensajesPredefinidos() {
        String URL = contexto.getResources().getString(R.string.url_webservice);
        String NAMESPACE = "webservice.example";
        String METHOD_NAME = "Obtener_Mensajes_Predefinidos";
        String SOAP_ACTION = NAMESPACE+"/"+METHOD_NAME;
        String resultado = null;

        // The request carries the operation name only, with no properties.
        SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME);

        // Creamos el sobre SOAP y enviamos la petición al servicio web
        final SoapSerializationEnvelope sobre = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        sobre.dotNet = true;
        sobre.setOutputSoapObject(request);

        final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL + METHOD_NAME, 10000);

        try {
            // Realizamos la petición y obtenemos la respuesta
            androidHttpTransport.call(SOAP_ACTION, sobre);
            SoapPrimitive sp = (SoapPrimitive) sobre.getResponse();
            resultado = sp.getValue().toString();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("geocar", "Exception Obtener_Mensajes_Predefinidos: "+e.getMessage());
        }

        return resultado;
    }

    /**
     * Asks the server for trips open to application near the given position. It returns them with
     * the distance from that position worked out on the device.
     */
    public RtaViajesPostulaciones obtenerViajesPostulaciones(String nroMovil, String latitudActual, String longitudActual) {

        String url = contexto.getResources().getString(R.string.url_webservice);
        String namespace = "webservice.example";
        String method_name = "Obtener_Viajes_Postulaciones";
        String soap_action = namespace+"/"+method_name;
        RtaViajesPostulaciones viajesPostulaciones;
        ArrayList<ViajePostulacion> viajes = new ArrayList<>();
        // The wrapper holds an empty list from the start. Callers receive a non-null list even
        // when the call or the parsing fails.
        viajesPostulaciones = new RtaViajesPostulaciones(viajes);

        // Enviamos los parámetros con sus valores correspondientes
        SoapObject request = new SoapObject(namespace,method_name);
        request.addProperty("_nroMovil", nroMovil);
        // The server receives dot-separated coordinates.
        request.addProperty("_latitud", latitudActual.replace(",", "."));
        request.addProperty("_longitud", longitudActual.replace(",", "."));

        // Creamos el sobre SOAP y enviamos la petición al servicio web
        final SoapSerializationEnvelope sobre = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        sobre.dotNet = true;
        sobre.setOutputSoapObject(request);

        final HttpTransportSE androidHttpTransport = new HttpTransportSE(url + method_name, 10000);

        try {
            // Realizamos la petición y obtenemos la respuesta
            androidHttpTransport.call(soap_action, sobre);
            final SoapObject sp = (SoapObject) sobre.getResponse();
            // The original coordinate strings are passed on, not the dot-converted ones, because
            // the helper does its own conversion. The list is replaced only if the helper returns
            // normally.
            viajesPostulaciones.setViajesPostulaciones(obtenerArregloPostulaciones(sp.getPropertyAsString("_viajes"), latitudActual, longitudActual));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("geocar", "Exception Obtener_Viajes_Postulaciones: "+e.getMessage());
        }

        return viajesPostulaciones;
    }

    /**
     * Turns the server's JSON array into ViajePostulacion objects and fills in each one's distance
     * from the unit.
     */
    private ArrayList<ViajePostulacion> obtenerArregloPostulaciones(String arreglo, String latitudActual, String longitudActual){

        JsonParser parser;
        JsonArray array;
        ViajePostulacion viaje;
        ArrayList<ViajePostulacion> salida = new ArrayList<>();
        Location unViaje;
        // Coordinates are parsed as float, which keeps roughly seven significant digits. The
        // stored position is therefore a rounded one, accurate to about a metre at typical
        // latitudes.
        Location unMovil = new Location("movil");
        // A decimal comma is read as a dot. A NumberFormatException from these two lines is thrown
        // before the try below, so it reaches the caller's catch and the caller keeps its empty list.
        unMovil.setLatitude(Float.parseFloat(latitudActual.replace(",", ".")));
        unMovil.setLongitude(Float.parseFloat(longitudActual.replace(",", ".")));

        try {
            parser = new JsonParser();
            // A non-JSON reply throws JsonSyntaxException, which the catch below turns into an
            // empty result. A reply that is JSON but not an array throws IllegalStateException,
            // which is not caught here and reaches the caller.
            array = parser.parse(arreglo).getAsJsonArray();

            for (JsonElement objeto : array) {
                JsonObject x = objeto.getAsJsonObject();
                // Both flags are true only for the exact string "1". A missing key throws
                // NullPointerException, which escapes this method, so one bad entry drops the
                // whole list for the caller.
                viaje = new ViajePostulacion(
                        x.get("_nroViaje").getAsBigInteger(),
                        Float.parseFloat(x.get("_latitud").getAsString().replace(",",".")),
                        Float.parseFloat(x.get("_longitud").getAsString().replace(",",".")),
                        x.get("_direccion").getAsString(),
                        x.get("_comentarios").getAsString(),
                        x.get("_demora").getAsInt(),
                        x.get("_esCtaCte").getAsString().equals("1"),
                        x.get("_empresa").getAsString(),
                        x.get("_pagoElectronico").getAsString().equals("1"),
                        "0 Km"
                );

                //determinar distancia
                unViaje = new Location("viaje");
                // The trip's stored float coordinates are copied into a Location so the platform
                // can compute the distance between the two points.
                unViaje.setLongitude(viaje.getLongitud());
                unViaje.setLatitude(viaje.getLatitud());

                // The "0.00" pattern gives two decimals, and rounding UP moves any remainder away
                // from zero. 1234.1 m becomes 1.2341 km and is shown as "1.24". The formatter
                // follows the default locale, so the separator may be a comma.
                DecimalFormat df = new DecimalFormat("0.00");
                df.setRoundingMode(RoundingMode.UP);
                // distanceTo returns metres, and dividing by 1000f converts to kilometres before
                // formatting.
                viaje.setDistancia(df.format(unMovil.distanceTo(unViaje)/1000f));

                // Trips are added in the order the server sent them. No sorting by distance
                // happens here.
                salida.add(viaje);

            }

        } catch(JsonSyntaxException ex){
            //no hay viajes postulaciones.
        }

        // Empty when the reply held no trips or was not valid JSON.
        return salida;
    }

    /**
     * Registers the driver's application for a trip and returns the server's integer answer, with
     * 0 after any failure.
     */
    public int insertarPostulacion(String nroViaje, String nroMovil, String nroChofer) {
        int resultado = 0;
        String url = contexto.getResources().getString(R.string.url_webservice);
        String namespace = "webservice.example";
        String method_name = "Insertar_Postulacion";
        String soap_action = namespace+"/"+method_name;

        // Enviamos los parámetros con sus valores correspondientes
        SoapObject request = new SoapObject(namespace,method_name);
        request.addProperty("_nroViaje", nroViaje);
        request.addProperty("_nroMovil", nroMovil);
        request.addProperty("_nroChofer", nroChofer);

        // Creamos el sobre SOAP y enviamos la petición al servicio web
        final SoapSerializationEnvelope sobre = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        sobre.dotNet = true;
        sobre.setOutputSoapObject(request);

        final HttpTransportSE androidHttpTransport = new HttpTransportSE(url + method_name, 10000);

        try {
            // Realizamos la petición y obtenemos la respuesta
            androidHttpTransport.call(soap_action, sobre);
            final SoapPrimitive sp = (SoapPrimitive) sobre.getResponse();
            // A non-numeric reply throws NumberFormatException and leaves the result at 0. This is
            // the same value a server reply of 0 produces.
            resultado = Integer.parseInt(sp.getValue().toString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("geocar", "Exception insertarPostulacion: "+e.getMessage());
        }

        return resultado;
    }

}
