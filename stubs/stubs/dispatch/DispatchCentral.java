/*
 * Stand-in for the dispatch central, for running and testing the app here. The real central is a
 * server that commands other machines; this is a plain replacement: a small SOAP 1.1 server on
 * 127.0.0.1:8089 (the JDK's HttpServer) answering every method of soap/WebService.java that the app
 * calls, plus the two HTTPS calls the Pushy SDK makes at its enterprise endpoint (127.0.0.1:8090).
 * Answers are computed from central.json (beside this file) and from what the app has sent, kept in
 * memory.
 */
package stubs.dispatch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.mariuszgromada.math.mxparser.Argument;
import org.mariuszgromada.math.mxparser.Expression;
import org.mariuszgromada.math.mxparser.Function;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;

public final class DispatchCentral {

    public static final int PUERTO = 8089;
    public static final int PUERTO_PUSHY = 8090;
    /** The app's url_webservice. */
    public static final String URL = "http://127.0.0.1:" + PUERTO + "/";
    /** First argument of Pushy.setEnterpriseConfig (the MQTT one is null). */
    public static final String URL_PUSHY = "https://127.0.0.1:" + PUERTO_PUSHY;

    /** The data file as loaded by start(), changed by what the app sends (vehicle state, trips, expenses, settlements). */
    public static JsonObject datos;
    /** Every SOAP call received: "metodo" plus each parameter by its name. */
    public static final List<Map<String, String>> llamadas = new CopyOnWriteArrayList<>();
    public static final List<JsonObject> cambiosEstado = new CopyOnWriteArrayList<>();
    public static final List<JsonObject> eventos = new CopyOnWriteArrayList<>();
    public static final List<JsonObject> mensajes = new CopyOnWriteArrayList<>();
    public static final List<JsonObject> respuestasViaje = new CopyOnWriteArrayList<>();
    public static final List<JsonObject> postulaciones = new CopyOnWriteArrayList<>();
    public static final List<JsonObject> cargasSinConexion = new CopyOnWriteArrayList<>();
    /** Devices registered through the Pushy endpoint: token and auth. */
    public static final List<JsonObject> registrosPushy = new CopyOnWriteArrayList<>();

    private static HttpServer servidor;
    private static HttpsServer servidorPushy;
    private static SSLContext ssl;

    private DispatchCentral() { }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Central de despacho (stand-in) en " + URL + " y Pushy en " + URL_PUSHY + ". Ctrl+C para terminar.");
    }

    /** Loads central.json afresh (state starts over) and serves both ports. */
    public static synchronized void start() throws Exception {
        stop();
        try (InputStream in = DispatchCentral.class.getResourceAsStream("central.json")) {
            datos = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (List<?> l : List.of(llamadas, cambiosEstado, eventos, mensajes, respuestasViaje, postulaciones, cargasSinConexion, registrosPushy)) l.clear();
        for (JsonElement e : datos.getAsJsonArray("viajesRealizados")) {
            JsonObject v = e.getAsJsonObject();
            v.addProperty("ts", haceDias(v.get("dias").getAsInt(), v.get("inicio").getAsString()));
            v.addProperty("tsFin", haceDias(v.get("dias").getAsInt(), v.get("fin").getAsString()));
        }
        for (String lista : new String[]{"gastos", "liquidaciones"}) for (JsonElement e : datos.getAsJsonArray(lista)) {
            JsonObject g = e.getAsJsonObject();
            g.addProperty("ts", haceDias(g.get("dias").getAsInt(), g.get("hora").getAsString()));
        }
        for (JsonElement e : datos.getAsJsonArray("gastos")) e.getAsJsonObject().addProperty("tipo", "");

        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", PUERTO), 0);
        servidor.createContext("/", DispatchCentral::atenderSoap);
        servidor.start();
        servidorPushy = HttpsServer.create(new InetSocketAddress("127.0.0.1", PUERTO_PUSHY), 0);
        servidorPushy.setHttpsConfigurator(new HttpsConfigurator(contextoSsl()));
        servidorPushy.createContext("/", DispatchCentral::atenderPushy);
        servidorPushy.start();
    }

    public static synchronized void stop() {
        if (servidor != null) servidor.stop(0);
        if (servidorPushy != null) servidorPushy.stop(0);
        servidor = null;
        servidorPushy = null;
    }

    /**
     * The host's part of pointing the Pushy SDK here: its HTTPS connections trust this stand-in's
     * certificate (besides the usual ones). Call it with Pushy.setEnterpriseConfig(URL_PUSHY, null, ctx).
     */
    public static void confiarEnCertificado() throws Exception {
        TrustManagerFactory propio = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        propio.init(almacen());
        TrustManagerFactory sistema = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        sistema.init((KeyStore) null);
        X509TrustManager a = (X509TrustManager) propio.getTrustManagers()[0];
        X509TrustManager b = (X509TrustManager) sistema.getTrustManagers()[0];
        X509TrustManager ambos = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String t) throws java.security.cert.CertificateException { b.checkClientTrusted(c, t); }
            public void checkServerTrusted(X509Certificate[] c, String t) throws java.security.cert.CertificateException {
                try { a.checkServerTrusted(c, t); } catch (java.security.cert.CertificateException e) { b.checkServerTrusted(c, t); }
            }
            public X509Certificate[] getAcceptedIssuers() { return b.getAcceptedIssuers(); }
        };
        SSLContext cliente = SSLContext.getInstance("TLS");
        cliente.init(null, new TrustManager[]{ambos}, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(cliente.getSocketFactory());
    }

    /** The calls received for one method, oldest first. */
    public static List<Map<String, String>> llamadas(String metodo) {
        List<Map<String, String>> r = new ArrayList<>();
        for (Map<String, String> m : llamadas) if (metodo.equals(m.get("metodo"))) r.add(m);
        return r;
    }

    /** A vehicle by its id or its number. */
    public static JsonObject movil(String idONro) { return buscar("moviles", idONro); }

    /** A driver by his id or his number. */
    public static JsonObject chofer(String idONro) { return buscar("choferes", idONro); }

    // ---------------------------------------------------------------- SOAP

    private static void atenderSoap(HttpExchange ex) throws java.io.IOException {
        String metodo = "";
        String respuesta;
        int codigo = 200;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newDefaultInstance();
            f.setNamespaceAware(true);
            Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()));
            Element cuerpo = (Element) doc.getElementsByTagNameNS("*", "Body").item(0);
            Element llamada = primerElemento(cuerpo.getFirstChild());
            metodo = llamada.getLocalName();
            Map<String, String> p = new LinkedHashMap<>();
            p.put("metodo", metodo);
            for (Element e = primerElemento(llamada.getFirstChild()); e != null; e = primerElemento(e.getNextSibling())) {
                p.put(e.getLocalName(), e.getTextContent());
            }
            llamadas.add(p);
            Object r = responder(metodo, p);
            StringBuilder sb = new StringBuilder();
            if (r instanceof Map) {
                for (Map.Entry<?, ?> c : ((Map<?, ?>) r).entrySet()) {
                    String v = String.valueOf(c.getValue());
                    sb.append(v.isEmpty() ? "<" + c.getKey() + "/>" : "<" + c.getKey() + ">" + xml(v) + "</" + c.getKey() + ">");
                }
            } else sb.append(xml(String.valueOf(r)));
            respuesta = "<" + metodo + "Response xmlns=\"webservice.example\"><" + metodo + "Result>" + sb
                    + "</" + metodo + "Result></" + metodo + "Response>";
        } catch (Exception e) {
            codigo = 500;
            respuesta = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + xml(metodo + ": " + e.getMessage()) + "</faultstring></soap:Fault>";
        }
        enviar(ex, codigo, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + respuesta + "</soap:Body></soap:Envelope>");
    }

    /** A Map is an object result (one element per field, in order); anything else a primitive. */
    private static Object responder(String m, Map<String, String> p) {
        switch (m) {
            case "Validar_Chofer_Version": return validarChofer(p);
            case "Obtener_ultima_posicion": return ultimaPosicion(p);
            case "Cambiar_estado_movil_fin_viaje": {
                JsonObject mv = movil(p.get("_idMovil"));
                if (mv == null) return "false";
                String voucher = p.getOrDefault("_voucher", "0");
                String tipo = esVerdad(p.get("_pagoElectronico")) ? "ELECTRONICO" : (voucher.isEmpty() || voucher.equals("0")) ? "EFECTIVO" : "CTA_CTE";
                finalizarViaje(mv, 0, numero(p.get("_importe")), numero(p.get("_kms")), (int) numero(p.get("_espera")),
                        numero(p.get("_peaje")), numero(p.get("_estacionamiento")), numero(p.get("_otros")), tipo, System.currentTimeMillis(), true);
                return "true";
            }
            case "Cambiar_estado_movil_fin_viaje_inmediato": {
                JsonObject mv = movil(p.get("_idMovil"));
                if (mv == null) return "false";
                double km = numero(p.get("_kms"));
                int espera = (int) numero(p.get("_espera"));
                finalizarViaje(mv, 0, costo(tarifa(mv), km * 1000, espera * 60), km, espera, 0, 0, 0, "EFECTIVO", System.currentTimeMillis(), true);
                return "true";
            }
            case "FacturarViajeRecorrido": {
                JsonObject mv = movil(p.get("NroMovil"));
                if (mv == null) throw new IllegalArgumentException("móvil desconocido");
                int mts = (int) numero(p.get("Mts"));
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("DistanciaRecorridaMts", mts);
                r.put("DistanciaRecorridaKms", String.format(Locale.ROOT, "%.2f", mts / 1000.0).replace('.', ','));
                r.put("CostoViaje", String.format(Locale.ROOT, "%.2f", costo(tarifa(mv), mts, (int) numero(p.get("MinEspera")) * 60)).replace('.', ','));
                return r;
            }
            case "Cambiar_estado_movil_tarifa": return cambiarEstado(p);
            case "Actualizar_Posicion_Tarifa": return posicionTarifa(p);
            case "Salir_de_servicio": {
                JsonObject mv = movil(p.get("_idMovil"));
                if (mv == null) return "false";
                mv.addProperty("estado", 0);
                for (JsonElement c : datos.getAsJsonArray("choferes")) {
                    if (c.getAsJsonObject().has("enServicio") && c.getAsJsonObject().get("enServicio").getAsInt() == id(mv)) c.getAsJsonObject().remove("enServicio");
                }
                return "true";
            }
            case "Registrar_id_pushy_movil": {
                JsonObject mv = movil(p.get("_nroMovil"));
                boolean conocido = false;
                for (JsonObject r : registrosPushy) conocido |= r.get("token").getAsString().equals(p.get("_registrationId"));
                if (mv == null || !conocido) return "false";
                return "true";
            }
            case "Enviar_mensaje_a_central_id": {
                JsonObject mv = movil(p.get("_nroMovil"));
                String texto = p.getOrDefault("_mensaje", "");
                // A fare code is "*C" and two digits, a token "*T" and four.
                boolean codigoMal = (texto.startsWith("*C") && !texto.matches("\\*C\\d{2}")) || (texto.startsWith("*T") && !texto.matches("\\*T\\d{4}"));
                if (mv == null || texto.trim().isEmpty() || codigoMal) return 0;
                JsonObject msj = new JsonObject();
                msj.addProperty("id", 1001 + mensajes.size());
                msj.addProperty("chofer", p.get("_chofer"));
                msj.addProperty("mensaje", texto);
                mensajes.add(msj);
                return msj.get("id").getAsInt();
            }
            case "Keep_Alive": {
                JsonObject mv = movil(p.get("_idMovil"));
                if (mv == null) return "false";
                mv.addProperty("keepAlive", p.get("_fechaHora"));
                return "true";
            }
            case "AceptaViaje": return Map.of("_respuesta", aceptarViaje(p));
            case "Grabar_Evento":
            case "Grabar_Evento_Mensaje": {
                JsonObject mv = movil(p.get("_nroMovil"));
                if (mv == null || !p.getOrDefault("_tipoEvento", "").matches("\\d+")) return "false";
                JsonObject ch = chofer(p.get("_nroChofer"));
                JsonObject ev = new JsonObject();
                ev.addProperty("chofer", ch == null ? p.get("_nroChofer") : ch.get("id").getAsString());
                ev.addProperty("movil", id(mv));
                ev.addProperty("tipo", Integer.parseInt(p.get("_tipoEvento")));
                ev.addProperty("fechaHora", p.get("_fechaHora"));
                if (p.containsKey("_mensaje")) ev.addProperty("mensaje", p.get("_mensaje"));
                eventos.add(ev);
                return "true";
            }
            case "Descargar_Cambios_Estado_Y_Viajes": return String.valueOf(cargarSinConexion(p));
            case "Obtener_Marcadores_Mapa": return marcadores(p);
            case "Obtener_viajes_informe": return informe(p);
            case "Liquidar_viajes": return liquidar(p);
            case "Obtener_Liquidaciones": {
                JsonObject mv = movil(p.get("_nroMovil"));
                JsonObject ch = chofer(p.get("_nroChofer"));
                JsonArray r = new JsonArray();
                for (JsonElement e : datos.getAsJsonArray("liquidaciones")) {
                    JsonObject l = e.getAsJsonObject();
                    if (mv == null || ch == null || l.get("movil").getAsInt() != id(mv) || l.get("chofer").getAsInt() != id(ch)) continue;
                    JsonObject o = new JsonObject();
                    o.addProperty("id_liquidacion", l.get("id").getAsString());
                    o.addProperty("fecha_liquidacion", fecha("dd/MM/yyyy HH:mm", l.get("ts").getAsLong()));
                    r.add(o);
                }
                // None is an empty reply, which the history screen reports as no settlements.
                return r.size() == 0 ? "" : r.toString();
            }
            case "Agregar_Gasto_Liquidacion": {
                JsonObject mv = movil(p.get("_nroMovil"));
                JsonObject ch = chofer(p.get("_nroChofer"));
                if (mv == null || ch == null || p.getOrDefault("_comentario", "").isEmpty()) throw new IllegalArgumentException("gasto incompleto");
                JsonObject g = new JsonObject();
                int nuevo = 1;
                for (JsonElement e : datos.getAsJsonArray("gastos")) nuevo = Math.max(nuevo, e.getAsJsonObject().get("id").getAsInt() + 1);
                g.addProperty("id", nuevo);
                g.addProperty("movil", id(mv));
                g.addProperty("chofer", id(ch));
                g.addProperty("ts", System.currentTimeMillis());
                g.addProperty("descripcion", p.get("_comentario"));
                g.addProperty("importe", Double.parseDouble(p.get("_importe").replace(',', '.')));
                g.addProperty("liquidacion", 0);
                g.addProperty("tipo", "");
                datos.getAsJsonArray("gastos").add(g);
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("_nroViaje", nuevo);
                r.put("_fecha", fecha("dd/MM/yyyy", g.get("ts").getAsLong()));
                r.put("_horaInicio", fecha("HH:mm", g.get("ts").getAsLong()));
                return r;
            }
            case "Eliminar_Gasto_Liquidacion": {
                JsonObject mv = movil(p.get("_nroMovil"));
                JsonArray gastos = datos.getAsJsonArray("gastos");
                for (int i = 0; mv != null && i < gastos.size(); i++) {
                    JsonObject g = gastos.get(i).getAsJsonObject();
                    if (g.get("id").getAsString().equals(p.get("_idGasto")) && g.get("movil").getAsInt() == id(mv) && g.get("liquidacion").getAsInt() == 0) {
                        gastos.remove(i);
                        return "true";
                    }
                }
                return "false";
            }
            case "Obtener_Mensajes_Predefinidos": {
                JsonArray r = new JsonArray();
                for (JsonElement e : datos.getAsJsonArray("mensajesPredefinidos")) {
                    JsonObject o = new JsonObject();
                    o.add("_mensaje", e);
                    r.add(o);
                }
                return r.toString();
            }
            case "Obtener_Viajes_Postulaciones": {
                JsonArray r = new JsonArray();
                for (JsonElement e : datos.getAsJsonArray("viajes")) {
                    JsonObject v = e.getAsJsonObject();
                    if (!v.get("postulacion").getAsBoolean() || v.has("movil")) continue;
                    JsonObject o = new JsonObject();
                    o.addProperty("_nroViaje", v.get("nro").getAsLong());
                    o.addProperty("_latitud", v.get("latitud").getAsString());
                    o.addProperty("_longitud", v.get("longitud").getAsString());
                    o.addProperty("_direccion", v.get("direccion").getAsString());
                    o.addProperty("_comentarios", v.get("comentarios").getAsString());
                    o.addProperty("_demora", v.get("demora").getAsInt());
                    o.addProperty("_esCtaCte", v.get("ctaCte").getAsString());
                    o.addProperty("_empresa", v.get("empresa").getAsString());
                    o.addProperty("_pagoElectronico", v.get("pagoElectronico").getAsString());
                    r.add(o);
                }
                return Map.of("_viajes", r.toString());
            }
            case "Insertar_Postulacion": {
                JsonObject v = viaje(p.get("_nroViaje"));
                JsonObject mv = movil(p.get("_nroMovil"));
                if (v == null || mv == null || !v.get("postulacion").getAsBoolean() || v.has("movil")) return 0;
                for (JsonObject po : postulaciones) {
                    if (po.get("viaje").getAsLong() == v.get("nro").getAsLong() && po.get("movil").getAsInt() == id(mv)) return 0;
                }
                JsonObject po = new JsonObject();
                po.addProperty("viaje", v.get("nro").getAsLong());
                po.addProperty("movil", id(mv));
                postulaciones.add(po);
                return 1;
            }
            default: throw new IllegalArgumentException("método desconocido");
        }
    }

    private static Object validarChofer(Map<String, String> p) {
        JsonObject ch = chofer(p.get("_nroChofer"));
        JsonObject mv = movil(p.get("_nroMovil"));
        int id;
        // Vehicles listed only for the map (no nroSerie) are not set up for the app.
        if (ch == null || mv == null || !mv.has("nroSerie") || !ch.get("clave").getAsString().equals(p.get("_clave"))) id = -2;
        else if (ch.has("enServicio") && ch.get("enServicio").getAsInt() != id(mv)) id = -1;
        else if (mv.has("sinServicioDatos")) id = -3;
        else if (mv.has("deuda")) id = -6;
        else id = mv.has("modoPrueba") ? -7 : id(ch);
        if (id < 0 && id != -7) return Map.of("_id", id);

        // A driver who is not enabled enters as NO HABILITADO and is not in service until enabled.
        if (ch.get("habilitado").getAsBoolean()) ch.addProperty("enServicio", id(mv));
        mv.addProperty("chofer", id(ch));
        if (!mv.has("estado") || mv.get("estado").getAsInt() == 0) mv.addProperty("estado", 1);
        JsonObject cfg = configuracion(mv);
        JsonObject t = tarifa(mv);
        String version = p.getOrDefault("_versionApp", "0");
        String mensaje = ch.get("mensajeSuspension").getAsString();
        if (compararVersion(version, datos.get("versionActual").getAsString()) < 0) {
            mensaje = "Hay una nueva versión de la aplicación disponible (" + datos.get("versionActual").getAsString() + ").";
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("_id", id);
        r.put("_nombre", ch.get("nombre").getAsString());
        r.put("_idMovil", id(mv));
        r.put("_movil", mv.get("nro").getAsString());
        r.put("_idEstado", mv.get("estado").getAsInt());
        r.put("_nro_Serie", java.util.Base64.getEncoder().encodeToString(HexFormat.of().parseHex(mv.get("nroSerie").getAsString())));
        r.put("_ocupacion", mv.get("ocupacion").getAsInt());
        r.put("_tecnico", mv.get("tecnico").getAsString());
        r.put("_modoControl", mv.get("modoControl").getAsInt());
        r.put("_verProtMC", mv.get("verProtMC").getAsInt());
        r.put("_cteOdometro", mv.get("cteOdometro").getAsInt());
        r.put("_funcionDistancia", t.get("funcionDistancia").getAsString());
        r.put("_funcionEspera", t.get("funcionEspera").getAsString());
        r.put("_funcionRedondeo", t.get("funcionRedondeo").getAsString());
        r.put("_esVisible", t.get("esVisible").getAsInt());
        r.put("_unidadAcumulacion", t.get("unidadAcumulacion").getAsInt());
        r.put("_habilitadoLaboralSuspension", ch.get("habilitado").getAsBoolean());
        r.put("_mensajeGenerico", mensaje);
        r.put("_actualizacionObligatoria", compararVersion(version, datos.get("versionMinima").getAsString()) < 0 ? 1 : 0);
        r.put("_linkApp", datos.get("linkApp").getAsString());
        for (String[] c : new String[][]{{"_importeFV", "importeFV"}, {"_tiempoFV", "tiempoFV"}, {"_tiempoNotificacion", "tiempoNotificacion"},
                {"_tiempoDialogo", "tiempoDialogo"}, {"_velocidadUmbral", "velocidadUmbral"}, {"_modoEspera", "modoEspera"},
                {"_modoTarifa", "modoTarifa"}, {"_distanciaPreocupado", "distanciaPreocupado"}, {"_veDireccion", "veDireccion"},
                {"_ticketFV", "ticketFV"}, {"_tiempoDialogoToken", "tiempoDialogoToken"}, {"_tiempoDialogoTarifa", "tiempoDialogoTarifa"},
                {"_tiempoDialogoImpresion", "tiempoDialogoImpresion"}, {"_tipoDespacho", "tipoDespacho"}, {"_mapaCantidad1", "mapaCantidad1"},
                {"_mapaCantidad2", "mapaCantidad2"}, {"_mapaCantidad3", "mapaCantidad3"}, {"_noDisponibleAlOcupar", "noDisponibleAlOcupar"},
                {"_utilizaPostulaciones", "utilizaPostulaciones"}, {"_tiempoPermanenciaViajesPostulaciones", "tiempoPermanenciaViajesPostulaciones"},
                {"_tiempoVencimientoPostulacion", "tiempoVencimientoPostulacion"}, {"_veInformeViajes", "veInformeViajes"}}) {
            r.put(c[0], cfg.get(c[1]).getAsString());
        }
        return r;
    }

    private static Object ultimaPosicion(Map<String, String> p) {
        JsonObject mv = movil(p.get("_idMovil"));
        if (mv == null) throw new IllegalArgumentException("móvil desconocido");
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("_latitud", mv.has("latitud") ? mv.get("latitud").getAsDouble() : 0);
        r.put("_longitud", mv.has("longitud") ? mv.get("longitud").getAsDouble() : 0);
        // WebService reads this field into Movil, where nothing reads it.
        r.put("_ubicacion", "");
        r.put("_idEstado", mv.has("estado") ? mv.get("estado").getAsInt() : 0);
        return r;
    }

    private static Object cambiarEstado(Map<String, String> p) {
        JsonObject mv = movil(p.get("_idMovil"));
        Map<String, Object> r = funciones(mv == null ? null : tarifa(mv), false);
        r.put("_unidadAcumulacion", mv == null ? 0 : tarifa(mv).get("unidadAcumulacion").getAsInt());
        r.put("_respuesta", mv != null && p.getOrDefault("_idEstado", "").matches("\\d+"));
        if (mv == null || !(Boolean) r.get("_respuesta")) return r;
        int anterior = mv.has("estado") ? mv.get("estado").getAsInt() : 0;
        int nuevo = Integer.parseInt(p.get("_idEstado"));
        JsonObject ce = new JsonObject();
        ce.addProperty("estado", nuevo);
        ce.addProperty("estadoAnt", p.get("_idEstadoAnt"));
        ce.addProperty("tsNuevo", p.get("_timestampNuevo"));
        ce.addProperty("tsAnt", p.get("_timestampAnt"));
        cambiosEstado.add(ce);
        aplicarEstado(mv, anterior, nuevo);
        return r;
    }

    private static void aplicarEstado(JsonObject mv, int anterior, int nuevo) {
        if (nuevo == 3 && anterior != 3) mv.addProperty("ocupadoDesde", System.currentTimeMillis());
        // From CON_VIAJE back to LIBRE the trip was dropped (negativo).
        if (nuevo == 1 && anterior == 2 && asignados(mv).size() > 0) asignados(mv).remove(0);
        mv.addProperty("estado", nuevo);
    }

    private static JsonObject reportarPosicion(Map<String, String> p) {
        JsonObject mv = movil(p.get("_idMovil"));
        if (mv == null) return null;
        mv.addProperty("latitud", numero(p.get("_latitud")));
        mv.addProperty("longitud", numero(p.get("_longitud")));
        mv.addProperty("reportes", (mv.has("reportes") ? mv.get("reportes").getAsInt() : 0) + 1);
        return mv;
    }

    private static Object posicionTarifa(Map<String, String> p) {
        JsonObject mv = reportarPosicion(p);
        Map<String, Object> r = funciones(mv == null ? null : tarifa(mv), esVerdad(p.get("_noAplicarTarifa")));
        JsonObject ch = mv == null || !mv.has("chofer") ? null : chofer(mv.get("chofer").getAsString());
        if (mv != null && p.getOrDefault("_idEstadoActual", "").matches("\\d+")) {
            aplicarEstado(mv, mv.has("estado") ? mv.get("estado").getAsInt() : 0, Integer.parseInt(p.get("_idEstadoActual")));
        }
        r.put("_nroViajeActual", mv == null || asignados(mv).size() == 0 ? "0" : asignados(mv).get(0).getAsString());
        r.put("_respuesta", mv != null);
        if (ch != null && ch.get("habilitado").getAsBoolean()) ch.addProperty("enServicio", id(mv));
        else if (ch != null) ch.remove("enServicio");
        r.put("_habilitadoSuspensionLaboral", ch == null || ch.get("habilitado").getAsBoolean());
        r.put("_mensajeHabilitadoSuspensionLaboral", ch == null ? "" : ch.get("mensajeSuspension").getAsString());
        return r;
    }

    private static Map<String, Object> funciones(JsonObject t, boolean vacias) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (String f : new String[]{"funcionDistancia", "funcionEspera", "funcionRedondeo"}) {
            r.put("_" + f, t == null || vacias ? "" : t.get(f).getAsString());
        }
        r.put("_esVisible", t == null ? 0 : t.get("esVisible").getAsInt());
        return r;
    }

    private static String aceptarViaje(Map<String, String> p) {
        JsonObject v = viaje(p.get("_idViaje"));
        JsonObject mv = movil(p.get("_idMovil"));
        if (v == null || mv == null || (v.has("movil") && v.get("movil").getAsInt() != id(mv))) return "False";
        boolean acepta = esVerdad(p.get("_acepta"));
        JsonObject r = new JsonObject();
        r.addProperty("viaje", v.get("nro").getAsLong());
        r.addProperty("acepta", acepta);
        respuestasViaje.add(r);
        if (acepta && !v.has("movil")) {
            v.addProperty("movil", id(mv));
            asignados(mv).add(v.get("nro").getAsLong());
            if (mv.has("estado") && mv.get("estado").getAsInt() == 1) mv.addProperty("estado", 2);
        }
        return "True";
    }

    private static void finalizarViaje(JsonObject mv, long nro, double importe, double km, int espera, double peaje,
                                       double estacionamiento, double otros, String tipo, long fin, boolean enLinea) {
        JsonObject v = new JsonObject();
        JsonObject asignado = null;
        if (nro == 0 && asignados(mv).size() > 0) asignado = viaje(asignados(mv).remove(0).getAsString());
        else if (nro != 0) asignado = viaje(String.valueOf(nro));
        if (asignado != null) nro = asignado.get("nro").getAsLong();
        if (nro == 0) nro = 70001 + datos.getAsJsonArray("viajesRealizados").size();
        v.addProperty("nro", nro);
        v.addProperty("movil", id(mv));
        v.addProperty("chofer", mv.has("chofer") ? mv.get("chofer").getAsInt() : 0);
        v.addProperty("ts", enLinea && mv.has("ocupadoDesde") ? mv.get("ocupadoDesde").getAsLong() : fin);
        v.addProperty("tsFin", fin);
        v.addProperty("direccion", asignado == null ? "Ocupado en calle" : asignado.get("direccion").getAsString());
        v.addProperty("importe", importe);
        v.addProperty("km", km);
        v.addProperty("espera", espera);
        v.addProperty("peaje", peaje);
        v.addProperty("estacionamiento", estacionamiento);
        v.addProperty("otros", otros);
        v.addProperty("tipo", tipo);
        v.addProperty("liquidacion", 0);
        datos.getAsJsonArray("viajesRealizados").add(v);
        // Trips uploaded after working offline come with their state changes, which set the state.
        if (!enLinea) return;
        // The app also keeps a copy of each trip it ends, for its offline upload: this trip stands for one copy.
        v.addProperty("copiaPendiente", true);
        mv.remove("ocupadoDesde");
        mv.addProperty("estado", asignados(mv).size() > 0 ? 2 : 1);
    }

    private static boolean cargarSinConexion(Map<String, String> p) {
        JsonObject mv = movil(p.get("_nroMovil"));
        JsonArray ce, fv;
        try {
            ce = p.getOrDefault("_jsonCE", "").isBlank() ? new JsonArray() : JsonParser.parseString(p.get("_jsonCE")).getAsJsonArray();
            fv = p.getOrDefault("_jsonFV", "").isBlank() ? new JsonArray() : JsonParser.parseString(p.get("_jsonFV")).getAsJsonArray();
        } catch (RuntimeException e) {
            return false;
        }
        if (mv == null) return false;
        JsonObject carga = new JsonObject();
        carga.add("cambiosEstado", ce);
        carga.add("finesViaje", fv);
        cargasSinConexion.add(carga);
        for (JsonElement e : ce) {
            JsonObject c = e.getAsJsonObject();
            JsonObject m = movil(c.get("nroMovil").getAsString());
            if (m != null) aplicarEstado(m, m.has("estado") ? m.get("estado").getAsInt() : 0, c.get("idEstado").getAsInt());
        }
        for (JsonElement e : fv) {
            JsonObject f = e.getAsJsonObject();
            JsonObject m = movil(f.get("nroMovil").getAsString());
            long fin;
            try {
                fin = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.ROOT).parse(f.get("horaFinViaje").getAsString()).getTime();
            } catch (Exception ex) {
                fin = System.currentTimeMillis();
            }
            double importe = numero(f.get("importe").getAsString());
            if (m == null) continue;
            String tipo = f.get("pagoElectronico").getAsBoolean() ? "ELECTRONICO" : f.get("voucher").getAsString().isEmpty() ? "EFECTIVO" : "CTA_CTE";
            // The copy of a trip received online is a repeat: the first such trip of the vehicle with the
            // same values that no earlier copy matched.
            boolean repetido = false;
            for (JsonElement r : datos.getAsJsonArray("viajesRealizados")) {
                JsonObject v = r.getAsJsonObject();
                if (!repetido && v.has("copiaPendiente") && v.get("movil").getAsInt() == id(m) && mismosValores(v, f, tipo)) {
                    v.remove("copiaPendiente");
                    repetido = true;
                }
            }
            if (repetido) continue;
            finalizarViaje(m, f.get("nroViaje").getAsLong(), importe, f.get("recorrido").getAsDouble(), f.get("espera").getAsInt(),
                    f.get("peaje").getAsDouble(), f.get("estacionamiento").getAsDouble(), f.get("otros").getAsDouble(), tipo, fin, false);
        }
        return true;
    }

    /** A trip received online and an uploaded copy carry these values alike (the copy's numbers as floats); not the wait, which the copy takes as measured. */
    private static boolean mismosValores(JsonObject viaje, JsonObject copia, String tipo) {
        String[][] campos = {{"importe", "importe"}, {"km", "recorrido"}, {"peaje", "peaje"},
                {"estacionamiento", "estacionamiento"}, {"otros", "otros"}};
        for (String[] c : campos) if ((float) viaje.get(c[0]).getAsDouble() != (float) numero(copia.get(c[1]).getAsString())) return false;
        return viaje.get("tipo").getAsString().equals(tipo);
    }

    private static String marcadores(Map<String, String> p) {
        JsonObject propio = movil(p.get("_nroMovil"));
        JsonArray r = new JsonArray();
        for (JsonElement e : datos.getAsJsonArray("moviles")) {
            JsonObject m = e.getAsJsonObject();
            if (m == propio || !m.has("latitud") || !m.has("estado") || m.get("estado").getAsInt() == 0) continue;
            r.add(marcador(m.get("latitud").getAsDouble(), m.get("longitud").getAsDouble(), "0", m.get("nro").getAsInt(), "", "", 0, 0));
        }
        for (JsonElement e : datos.getAsJsonArray("viajes")) {
            JsonObject v = e.getAsJsonObject();
            if (v.has("movil")) continue;
            r.add(marcador(v.get("latitud").getAsDouble(), v.get("longitud").getAsDouble(), v.get("nro").getAsString(), 0,
                    v.get("direccion").getAsString(), v.get("comentarios").getAsString(), 0, 0));
        }
        // A free vehicle within a stop's radius is at the stop; within three radii, approaching it.
        for (JsonElement e : datos.getAsJsonArray("paradas")) {
            JsonObject s = e.getAsJsonObject();
            double lat = s.get("latitud").getAsDouble(), lon = s.get("longitud").getAsDouble(), radio = s.get("radio").getAsDouble();
            int cerca = 0, aprox = 0;
            for (JsonElement me : datos.getAsJsonArray("moviles")) {
                JsonObject m = me.getAsJsonObject();
                if (!m.has("latitud") || !m.has("estado") || m.get("estado").getAsInt() != 1) continue;
                double d = distancia(lat, lon, m.get("latitud").getAsDouble(), m.get("longitud").getAsDouble());
                if (d <= radio) cerca++;
                else if (d <= 3 * radio) aprox++;
            }
            r.add(marcador(lat, lon, "-" + s.get("id").getAsString(), 0, s.get("direccion").getAsString(), s.get("nombre").getAsString(), cerca, aprox));
        }
        return r.toString();
    }

    private static JsonObject marcador(double lat, double lon, String nroViaje, int nroMovil, String direccion, String comentarios, int cerca, int aprox) {
        JsonObject o = new JsonObject();
        o.addProperty("latitud", lat);
        o.addProperty("longitud", lon);
        o.addProperty("nroViaje", nroViaje);
        o.addProperty("nroMovil", nroMovil);
        o.addProperty("direccion", direccion);
        o.addProperty("comentarios", comentarios);
        o.addProperty("cantMovilCercano", cerca);
        o.addProperty("cantMovilAprox", aprox);
        return o;
    }

    /**
     * The trips and expenses of a driver on a vehicle: those of settlement _idLiquidacion, or with
     * no settlement and no dates the unsettled ones, else those between _desde and _hasta.
     */
    private static List<JsonObject> movimientos(Map<String, String> p) {
        JsonObject mv = movil(p.get("_nroMovil"));
        JsonObject ch = chofer(p.get("_nroChofer"));
        List<JsonObject> r = new ArrayList<>();
        if (mv == null || ch == null) return r;
        long liq = (long) numero(p.getOrDefault("_idLiquidacion", "0"));
        String desde = p.getOrDefault("_desde", ""), hasta = p.getOrDefault("_hasta", "");
        long d = 0, h = Long.MAX_VALUE;
        if (liq == 0 && !desde.isBlank()) {
            try {
                SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd HH:mm", Locale.ROOT);
                d = f.parse(desde).getTime();
                h = f.parse(hasta).getTime() + 59999;
            } catch (Exception e) {
                throw new IllegalArgumentException("fechas inválidas");
            }
        }
        for (String lista : new String[]{"viajesRealizados", "gastos"}) for (JsonElement e : datos.getAsJsonArray(lista)) {
            JsonObject v = e.getAsJsonObject();
            long ts = v.get("ts").getAsLong();
            if (v.get("movil").getAsInt() != id(mv) || v.get("chofer").getAsInt() != id(ch)) continue;
            if (liq > 0 ? v.get("liquidacion").getAsLong() == liq : desde.isBlank() ? v.get("liquidacion").getAsLong() == 0 : ts >= d && ts <= h) r.add(v);
        }
        r.sort((a, b) -> Long.compare(a.get("ts").getAsLong(), b.get("ts").getAsLong()));
        return r;
    }

    private static Object informe(Map<String, String> p) {
        List<JsonObject> lista = movimientos(p);
        int cantCtaCte = 0, cantEfectivo = 0, cantPgEl = 0, cantGastos = 0, cantViajes = 0, cantOtros = 0, cantComb = 0;
        double ctaCte = 0, efectivo = 0, pgEl = 0, gastos = 0, viajes = 0, otros = 0, comb = 0;
        JsonArray[] bloques = new JsonArray[10];
        for (int i = 0; i < 10; i++) bloques[i] = new JsonArray();
        for (int i = 0; i < lista.size() && i < 250; i++) {
            JsonObject v = lista.get(i);
            String tipo = v.get("tipo").getAsString();
            double importe = v.get("importe").getAsDouble();
            JsonObject o = new JsonObject();
            if (tipo.isEmpty()) {
                cantGastos++; gastos += importe;
                if (v.get("descripcion").getAsString().equals("COMBUSTIBLE")) { cantComb++; comb += importe; } else { cantOtros++; otros += importe; }
                o.addProperty("_nroViaje", v.get("id").getAsString());
                o.addProperty("_fecha", fecha("dd/MM/yyyy", v.get("ts").getAsLong()));
                o.addProperty("_horaInicio", fecha("HH:mm", v.get("ts").getAsLong()));
                o.addProperty("_horaFin", "");
                o.addProperty("_direccion", v.get("descripcion").getAsString());
                o.addProperty("_importe", monto(importe));
                for (String c : new String[]{"_distancia", "_espera", "_peaje", "_estacionamiento", "_gastos"}) o.addProperty(c, "");
            } else {
                cantViajes++; viajes += importe;
                if (tipo.equals("CTA_CTE")) { cantCtaCte++; ctaCte += importe; }
                else if (tipo.equals("ELECTRONICO")) { cantPgEl++; pgEl += importe; }
                else { cantEfectivo++; efectivo += importe; }
                o.addProperty("_nroViaje", v.get("nro").getAsString());
                o.addProperty("_fecha", fecha("dd/MM/yyyy", v.get("ts").getAsLong()));
                o.addProperty("_horaInicio", fecha("HH:mm", v.get("ts").getAsLong()));
                o.addProperty("_horaFin", fecha("HH:mm", v.get("tsFin").getAsLong()));
                o.addProperty("_direccion", v.get("direccion").getAsString());
                o.addProperty("_importe", monto(importe));
                o.addProperty("_distancia", monto(v.get("km").getAsDouble()));
                o.addProperty("_espera", v.get("espera").getAsString());
                o.addProperty("_peaje", monto(v.get("peaje").getAsDouble()));
                o.addProperty("_estacionamiento", monto(v.get("estacionamiento").getAsDouble()));
                o.addProperty("_gastos", monto(v.get("otros").getAsDouble()));
            }
            o.addProperty("_tipoViaje", tipo);
            bloques[i / 25].add(o);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        // An unused block is an empty element.
        for (int i = 0; i < 10; i++) r.put("_viajes" + (i + 1), bloques[i].size() == 0 ? "" : bloques[i].toString());
        r.put("_cantCtaCte", cantCtaCte);
        r.put("_cantEfectivo", cantEfectivo);
        r.put("_cantPgEl", cantPgEl);
        r.put("_cantGastos", cantGastos);
        r.put("_cantViajes", cantViajes);
        r.put("_cantOtrosGastos", cantOtros);
        r.put("_cantCombustible", cantComb);
        r.put("_importeCtaCte", monto(ctaCte));
        r.put("_importePgEl", monto(pgEl));
        r.put("_importeEfectivo", monto(efectivo));
        r.put("_importeGastos", monto(gastos));
        r.put("_importeViajes", monto(viajes));
        r.put("_importeOtrosGastos", monto(otros));
        r.put("_importeCombustible", monto(comb));
        return r;
    }

    private static String liquidar(Map<String, String> p) {
        Map<String, String> sinLiquidar = new LinkedHashMap<>(p);
        sinLiquidar.put("_idLiquidacion", "0");
        sinLiquidar.put("_desde", "");
        List<JsonObject> lista = movimientos(sinLiquidar);
        if (lista.isEmpty()) throw new IllegalStateException("no hay viajes para liquidar");
        int nueva = 1, cantViajes = 0;
        double viajes = 0, gastos = 0;
        for (JsonElement e : datos.getAsJsonArray("liquidaciones")) nueva = Math.max(nueva, e.getAsJsonObject().get("id").getAsInt() + 1);
        for (JsonObject v : lista) {
            v.addProperty("liquidacion", nueva);
            if (v.get("tipo").getAsString().isEmpty()) gastos += v.get("importe").getAsDouble();
            else { cantViajes++; viajes += v.get("importe").getAsDouble(); }
        }
        JsonObject l = new JsonObject();
        l.addProperty("id", nueva);
        l.addProperty("movil", lista.get(0).get("movil").getAsInt());
        l.addProperty("chofer", lista.get(0).get("chofer").getAsInt());
        l.addProperty("ts", System.currentTimeMillis());
        datos.getAsJsonArray("liquidaciones").add(l);
        return "Nro Liquidacion: " + nueva + ", Viajes liquidados: " + cantViajes + ", Importe viajes: $ " + monto(viajes) + ", Gastos: $ " + monto(gastos);
    }

    // ---------------------------------------------------------------- Pushy

    /** POST /register gives a new device its token and auth; POST /devices/auth checks a pair. */
    private static void atenderPushy(HttpExchange ex) throws java.io.IOException {
        JsonObject pedido;
        try {
            pedido = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            pedido = new JsonObject();
        }
        JsonObject r = new JsonObject();
        int codigo = 200;
        if (ex.getRequestURI().getPath().equals("/register")) {
            JsonObject reg = new JsonObject();
            reg.addProperty("token", UUID.randomUUID().toString().replace("-", "").substring(0, 22));
            reg.addProperty("auth", UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", ""));
            // Registrations are kept only in memory, and each start() clears them. A token issued
            // before a restart therefore fails /devices/auth here, while the Pushy service keeps
            // the devices registered with it.
            registrosPushy.add(reg);
            r.add("token", reg.get("token"));
            r.add("auth", reg.get("auth"));
        } else if (ex.getRequestURI().getPath().equals("/devices/auth")) {
            boolean valido = false;
            for (JsonObject reg : registrosPushy) {
                valido |= reg.get("token").equals(pedido.get("token")) && reg.get("auth").equals(pedido.get("auth"));
            }
            r.addProperty("success", valido);
            if (!valido) r.addProperty("error", "The provided device credentials are invalid.");
        } else {
            // Every path other than these two gets 404 here. This includes the topic subscribe and
            // unsubscribe calls that the Pushy service also answers.
            codigo = 404;
            r.addProperty("error", "Not found.");
        }
        enviar(ex, codigo, "application/json; charset=utf-8", r.toString());
    }

    private static SSLContext contextoSsl() throws Exception {
        if (ssl == null) {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(almacen(), "central".toCharArray());
            ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
        }
        return ssl;
    }

    /** central.p12: a self-signed key for 127.0.0.1 (made with keytool), password "central". */
    private static KeyStore almacen() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = DispatchCentral.class.getResourceAsStream("central.p12")) {
            ks.load(in, "central".toCharArray());
        }
        return ks;
    }

    // ---------------------------------------------------------------- helpers

    private static void enviar(HttpExchange ex, int codigo, String tipo, String cuerpo) throws java.io.IOException {
        byte[] b = cuerpo.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(codigo, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    private static Element primerElemento(Node n) {
        while (n != null && n.getNodeType() != Node.ELEMENT_NODE) n = n.getNextSibling();
        return (Element) n;
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static JsonObject buscar(String lista, String idONro) {
        if (datos == null || idONro == null) return null;
        for (JsonElement e : datos.getAsJsonArray(lista)) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("id").getAsString().equals(idONro.trim()) || o.get("nro").getAsString().equals(idONro.trim())) return o;
        }
        return null;
    }

    private static JsonObject viaje(String nro) {
        for (JsonElement e : datos.getAsJsonArray("viajes")) {
            if (e.getAsJsonObject().get("nro").getAsString().equals(String.valueOf(nro).trim())) return e.getAsJsonObject();
        }
        return null;
    }

    private static int id(JsonObject o) { return o.get("id").getAsInt(); }

    /** The trips the vehicle accepted and has not ended yet, oldest first. */
    private static JsonArray asignados(JsonObject mv) {
        if (!mv.has("viajesAsignados")) mv.add("viajesAsignados", new JsonArray());
        return mv.getAsJsonArray("viajesAsignados");
    }

    private static JsonObject configuracion(JsonObject mv) {
        JsonObject cfg = datos.getAsJsonObject("configuracion").deepCopy();
        if (mv.has("configuracion")) for (Map.Entry<String, JsonElement> e : mv.getAsJsonObject("configuracion").entrySet()) cfg.add(e.getKey(), e.getValue());
        return cfg;
    }

    private static JsonObject tarifa(JsonObject mv) {
        return datos.getAsJsonObject("tarifas").getAsJsonObject(mv.get("tarifa").getAsString());
    }

    /** The fare as the app's meter computes it: distance (d, metres), plus waiting (t, seconds), then rounding. */
    private static double costo(JsonObject t, double metros, int segundos) {
        double total = 0;
        double d = evaluar(t.get("funcionDistancia").getAsString(), "d", metros);
        if (!Double.isNaN(d)) total = d;
        double e = evaluar(t.get("funcionEspera").getAsString(), "t", segundos);
        if (!Double.isNaN(e)) total += e;
        double r = evaluar(t.get("funcionRedondeo").getAsString(), "r", total);
        return Double.isNaN(r) ? total : r;
    }

    private static double evaluar(String funcion, String arg, double valor) {
        if (funcion.isEmpty()) return Double.NaN;
        return new Expression("f(" + arg + ")", new Function(funcion), new Argument(arg, valor)).calculate();
    }

    private static double distancia(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static int compararVersion(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long u = i < x.length && x[i].matches("\\d+") ? Long.parseLong(x[i]) : 0;
            long v = i < y.length && y[i].matches("\\d+") ? Long.parseLong(y[i]) : 0;
            if (u != v) return Long.compare(u, v);
        }
        return 0;
    }

    private static boolean esVerdad(String s) { return s != null && (s.equalsIgnoreCase("true") || s.equals("1")); }

    /** A number sent as text, with a decimal comma or dot; empty or unreadable is 0. */
    private static double numero(String s) {
        try {
            return Double.parseDouble(s.trim().replace(',', '.'));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String monto(double v) { return String.format(Locale.ROOT, "%.2f", v); }

    private static String fecha(String formato, long ts) { return new SimpleDateFormat(formato, Locale.ROOT).format(new Date(ts)); }

    private static long haceDias(int dias, String hora) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -dias);
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hora.substring(0, 2)));
        c.set(Calendar.MINUTE, Integer.parseInt(hora.substring(3, 5)));
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}
