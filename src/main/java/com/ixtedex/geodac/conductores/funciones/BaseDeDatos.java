/*
 * Keeps a local SQLite store of chat messages and alerts exchanged with a central, all in the
 * MENSAJES table. Each public method opens the writable database, runs one statement or query and
 * closes it again, keeping the handle in the shared dbName field. Insert statements come from
 * string resources in which a placeholder token is replaced by a value list, with text values
 * bound as arguments and numeric ids spliced in. Reads and sent-message inserts use the vehicle
 * and driver ids held in the "Preferencias" shared preferences.
 */
package com.ixtedex.geodac.conductores.funciones;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ixtedex.geodac.conductores.R;
import com.ixtedex.geodac.conductores.objetos.Mensaje;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BaseDeDatos extends SQLiteOpenHelper {
    /**
     * Reassigned by every method to the handle it just opened, and closed by that same method
     * before it returns.
     */
    SQLiteDatabase dbName;
    Context contexto;
    String _insertDatos;

    public BaseDeDatos(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        contexto = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh install builds the table from the DDL kept in resources.
        db.execSQL(contexto.getString(R.string.DB_crear_tabla_mensajes));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // From version 1 to 3 the table is dropped and recreated, losing stored rows. From 1 to
        // any other higher version a resource statement updates it in place. Every other upgrade,
        // such as 2 to 3, drops and recreates it.
        if (newVersion > oldVersion && oldVersion == 1) {
            if (newVersion == 3 ){
                db.execSQL("DROP TABLE MENSAJES");
                db.execSQL(contexto.getString(R.string.DB_crear_tabla_mensajes));

            }else{
                db.execSQL(contexto.getString(R.string.DB_actualizar_mensajes_1_a_2));
            }

        } else{
            db.execSQL("DROP TABLE MENSAJES");
            db.execSQL(contexto.getString(R.string.DB_crear_tabla_mensajes));
        }
    }

    public void cambiarEstadoViaje(String id){
        String sql;

        dbName = getWritableDatabase();

        // Moves every message of the trip to state 2; the id is spliced in as a bare value.
        sql = "UPDATE MENSAJES SET ID_ESTADO = 2 where ID_VIAJE = " + id;

        dbName.execSQL(sql);
        dbName.close();
    }

    /**
     * Either records a read receipt or stores a new message or alert received from the central.
     */
    public void guardarMensajeDeCentral(String mensaje, String fecha_recibido, String id_en_central, String id_viaje, String operador, String tipo, String nro_movil, String nro_chofer){
        String sql;
        dbName = getWritableDatabase();

        // A text equal to "Actualizar Leido" is a receipt: it sets LEIDO and the received time on
        // the row with that central id instead of inserting a row.
        if( mensaje.equals("Actualizar Leido") ){
            ContentValues parametros = new ContentValues();

            parametros.put("FECHA_HORA_RECIBIDO", fecha_recibido);
            parametros.put("LEIDO", "TRUE");
            dbName.update("MENSAJES", parametros, "ID_EN_CENTRAL = ?"  , new String[]{ String.valueOf(id_en_central) });

        } else{

            // Any text containing "flota" is stored with type 1, overriding the type passed in.
            if( mensaje.contains("flota") )tipo = "1";

            // Local time in yyyyMMdd HH:mm:ss form, which generarFechaHora reformats when reading.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.getDefault());
            Date fecha = Calendar.getInstance().getTime();
            String fecha_actual = formatter.format(fecha);

            Object[] argumentos = null;

            // A non-empty operator marks a chat message and is bound as the fourth argument.
            // Otherwise the alert insert is used, which binds no operator.
            if( operador != null && !operador.isEmpty() ){
                sql = contexto.getString(R.string.DB_crear_insert_mensajes);
                // An empty trip id would leave a gap in the spliced value list, so 0 is used.
                if(id_viaje.isEmpty()) id_viaje = "0";

                sql = sql.replace(  "martinSql", "?, 'true', 'false', ?, ?, " + id_en_central + ", " + id_viaje + ", ?, "
                        + tipo + " , " + nro_movil + ", " + nro_chofer );
                argumentos = new Object[]{ mensaje, String.valueOf(fecha_recibido), fecha_actual, operador };
            } else{

                sql = contexto.getString(R.string.DB_crear_insert_alertas);
                sql = sql.replace(  "martinSql", "?, 'true', 'false', ?, ?, " + id_en_central + ", " + id_viaje + ", " + nro_movil + ", " + nro_chofer );
                argumentos = new Object[]{ mensaje, String.valueOf(fecha_recibido), fecha_actual };

            }
            if( argumentos != null )
                dbName.execSQL(sql, argumentos);
            else
                dbName.execSQL(sql);
        }

        dbName.close();
    }

    public List<Mensaje> obtenerMensajes(String filtro){

        Mensaje mensaje;
        List<Mensaje> lstMensajes = new ArrayList<>();

        dbName = getWritableDatabase();

        SharedPreferences settings =  contexto.getSharedPreferences("Preferencias", 0);
        String idMovil = settings.getString("pIdMovil", "");
        String idChofer = settings.getString("pIdChofer", "");

        Cursor c;
        // "msj" selects chat messages, oldest first by ID_LOCAL. Any other filter selects alerts
        // with no operator, newest first. Both lists are limited to the stored vehicle and driver
        // ids.
        if( filtro.equals("msj")) {
            c = dbName.rawQuery("SELECT * FROM MENSAJES WHERE NOMBRE_OPERADOR <> 'null' AND NRO_MOVIL =" + idMovil + " AND NRO_CHOFER = " + idChofer + " ORDER BY ID_LOCAL ASC", null);
        }else {
            c = dbName.rawQuery("SELECT * FROM MENSAJES WHERE NOMBRE_OPERADOR IS NULL AND NRO_MOVIL =" + idMovil + " AND NRO_CHOFER = " + idChofer + "  ORDER BY ID_LOCAL DESC", null);
        }


        if (c.moveToFirst()) {
            //Recorremos el cursor hasta que no haya más registros
            while(!c.isAfterLast()) {

                mensaje = new Mensaje();

                mensaje.setId( Integer.parseInt(c.getString(c.getColumnIndex("ID_LOCAL"))) );
                mensaje.setMensaje(c.getString(c.getColumnIndex("MENSAJE")));
                // Flags are stored as 'true'/'false' text, and Boolean.parseBoolean reads any
                // other text as false.
                mensaje.setDesdeCentral(Boolean.parseBoolean(c.getString(c.getColumnIndex("DESDE_CENTRAL")).toString()));
                mensaje.setLeido(Boolean.parseBoolean(c.getString(c.getColumnIndex("LEIDO")).toString()));
                mensaje.setFechaHora(generarFechaHora(c.getString(c.getColumnIndex("FECHA_HORA"))));
                mensaje.setIdViaje( Integer.parseInt(c.getString(c.getColumnIndex("ID_VIAJE"))) );
                mensaje.setEstado(c.getInt(c.getColumnIndex("ID_ESTADO")));
                mensaje.setNombreOperador(c.getString(c.getColumnIndex("NOMBRE_OPERADOR")));
                mensaje.setTipo( Integer.parseInt(c.getString(c.getColumnIndex("TIPO"))) );

                // Rows without a central id are given 0.
                if ( c.getString(c.getColumnIndex("ID_EN_CENTRAL")) != null )
                    mensaje.setIdEnCentral( Integer.parseInt(c.getString(c.getColumnIndex("ID_EN_CENTRAL"))) );
                else
                    mensaje.setIdEnCentral( 0 );

                lstMensajes.add(mensaje);

                c.moveToNext();
            }
        }
        c.close();
        dbName.close();

        Log.d("mensajes","lei");
        return lstMensajes;
    }


    /**
     * Stored stamps of the form yyyyMMdd HH:mm:ss become yyyy/MM/dd HH:mm:ss. Characters 0-3, 4-5
     * and 6-7 are split with slashes, the space at index 8 is replaced, and the time is taken from
     * index 9. Values that already contain a slash are returned unchanged, and null becomes an
     * empty string.
     */
    private String generarFechaHora(String dato){
        if( dato != null ){
            if( ! dato.contains("/") )
                dato = dato.substring(0,4) + "/" + dato.substring(4, 6) + "/" + dato.substring(6,8)+ " " + dato.substring(9);
        }else
            dato = "";

        return dato;
    }

    public void eliminarMensaje(Integer id){
        String sql;
        dbName = getWritableDatabase();

        // The id replaces the placeholder token in the resource delete statement.
        sql = contexto.getString(R.string.DB_borrar_mensaje_xId).replace("martinSql", id.toString());

        dbName.execSQL(sql);
        dbName.close();
    }

    public void guardarMensajeEnviado(String msj, String id_en_central){
        String sql;

        SharedPreferences settings =  contexto.getSharedPreferences("Preferencias", 0);
        String idMovil = settings.getString("pIdMovil", "");
        String idChofer = settings.getString("pIdChofer", "");

        // Sent messages are stamped directly in dd/MM/yyyy form, so their slash makes
        // generarFechaHora return them as they are.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
        Date fecha = Calendar.getInstance().getTime();
        String fecha_actual = formatter.format(fecha);

        sql = contexto.getString(R.string.DB_insert_mensajes_enviados);
        // Sent rows get fixed flags and the operator name 'Yo', which places them under the "msj"
        // filter. The bound order is message, time, central id, vehicle id and driver id.
        sql = sql.replace(  "martinSql", "?, 'false', ?, 'false', 'Yo', ?, ?, ?");

        dbName = getWritableDatabase();
        dbName.execSQL(sql, new Object[]{ String.valueOf(msj), fecha_actual, String.valueOf(id_en_central), idMovil, idChofer });
        dbName.close();
    }

    public void eliminarAlertas(){
        String sql;
        // Runs the resource statement that clears alerts.
        sql = contexto.getString(R.string.DB_borrar_alertas);
        dbName = getWritableDatabase();
        dbName.execSQL(sql);
        dbName.close();
    }

    public void eliminarMensajes(){
        String sql;
        // Runs the resource statement that clears messages.
        sql = contexto.getString(R.string.DB_borrar_mensajes);
        dbName = getWritableDatabase();
        dbName.execSQL(sql);
        dbName.close();
    }
}
