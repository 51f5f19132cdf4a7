/*
 * Sends the driver's answer to a trip offer to the web service on a background thread, then on the
 * main thread records the outcome in shared preferences, the local database and the static state
 * on PrincipalActivity. doInBackground stamps the moment of the answer into PrincipalActivity's
 * intermediate-time bytes and its previous and new timestamps before calling the service.
 * onPostExecute branches on the returned string and on the driver's current state, and needs
 * contexto to be non-null by then.
 */
package com.ixtedex.geodac.conductores.tasks

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.AsyncTask
import android.os.Build
import android.widget.Toast
import com.ixtedex.geodac.conductores.R
import com.ixtedex.geodac.conductores.funciones.BaseDeDatos
import com.ixtedex.geodac.conductores.soap.WebService
import com.ixtedex.geodac.conductores.userinterface.PrincipalActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class RespuestaOfrecimiento(
    var acepta: String, var idViaje: String, var idMovil: String?, var dir: String?, var coment: String?,
    var lat: String?, var longd: String?, var contexto: Context?
): AsyncTask<Void, Void, String>(){

    override fun doInBackground(vararg params: Void?): String {

        val web = WebService(contexto)

        //ARMO EL ARRAY DE TIEMPO INTERMEDIO
        val c = Calendar.getInstance()
        val hora = c.time
        // Holds hour, minute and second as bytes in local time, so 14:05:09 gives [14, 5, 9].
        PrincipalActivity.estIntermedio = ByteArray(3)//reseteo el vector de tiempo intermedio
        PrincipalActivity.estIntermedio[0] = hora.hours.toByte()
        PrincipalActivity.estIntermedio[1] = hora.minutes.toByte()
        PrincipalActivity.estIntermedio[2] = hora.seconds.toByte()

        // The old new-stamp must move to tsEstadoAnterior before it is overwritten; swapping these
        // lines would send two identical timestamps.
        PrincipalActivity.tsEstadoAnterior = PrincipalActivity.tsEstadoNuevo
        val fecha = SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.getDefault()).format(hora)
        PrincipalActivity.tsEstadoNuevo = fecha

        val result: String = web.enviarRespuestaViaje(acepta, idViaje, idMovil,
            PrincipalActivity.tsEstadoAnterior, PrincipalActivity.tsEstadoNuevo)
        return result
    }

    override fun onPostExecute(viajeObtenido: String) {

        PrincipalActivity.ofreciendoViaje = false
        val pref = contexto!!.getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
        //Y EN SHARED PREFERENCES TAMBIEN
        val editor = pref.edit()
        // The current state and desdeVerViaje=false are written first as defaults that any branch
        // can override; idEstadoActual must be non-null here or the !! throws.
        editor.putInt("estado", PrincipalActivity.idEstadoActual!!)
        editor.putBoolean("desdeVerViaje", false)

        // Failures are found by exact string match, either the server error text or "False"; any
        // other result, rejections included, goes on to the database update.
        if(viajeObtenido == "Ha ocurrido un error en el servidor, reintente por favor."){
            editor.putInt("estado", PrincipalActivity.idEstadoActual!!)//queda en el estado actual: no se actualizaron los datos
            editor.apply()
            Toast.makeText(contexto, R.string._error, Toast.LENGTH_LONG).show()
        }else if(viajeObtenido == "False"){
            editor.putInt("estado", PrincipalActivity.idEstadoActual!!)//queda en el estado actual: no se actualizaron los datos
            editor.apply()
            Toast.makeText(contexto, R.string._via_noActualizaDatos, Toast.LENGTH_LONG).show()
        }else{
            //cambio el estado del viaje de decisión pendiente a que el conductor lo acepto
            val dbName = contexto!!.resources.getString(R.string.DB_nombre)
            val dbVersion = contexto!!.resources.getString(R.string.DB_version).toInt()
            // Runs for every non-failure answer, both acceptances and rejections.
            BaseDeDatos(contexto, dbName, null, dbVersion).cambiarEstadoViaje(idViaje)

            // Acceptance while free switches the driver to EST_CON_VIAJE and saves the trip's
            // address, comments and coordinates under the plain keys.
            if(acepta == "true" && PrincipalActivity.idEstadoActual != null && PrincipalActivity.idEstadoActual == PrincipalActivity.EST_LIBRE){
                PrincipalActivity.idEstadoActual = PrincipalActivity.EST_CON_VIAJE //cambio a con viaje
                editor.putInt("estado", PrincipalActivity.EST_CON_VIAJE)
                editor.putBoolean("desdeVerViaje", true)//lleva directo a ver el viaje
                editor.putString("direccion", dir)
                editor.putString("comentarios", coment)
                editor.putString("latviaje", lat)
                editor.putString("longviaje", longd)
                editor.apply()

                Toast.makeText(contexto, R.string._via_aceptado, Toast.LENGTH_LONG).show()

                //paso a ver el viaje
                val verViajes = Intent(contexto, PrincipalActivity::class.java)
                // NEW_TASK lets the start work from a context that is not an activity; CLEAR_TOP
                // reuses an existing PrincipalActivity and drops anything above it.
                verViajes.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                contexto!!.startActivity(verViajes)
            }else if(acepta == "true" && PrincipalActivity.idEstadoActual != null && PrincipalActivity.idEstadoActual == PrincipalActivity.EST_OCUPADO){
                PrincipalActivity.tieneSegundoViaje = true
                editor.putString("direccion2", dir)
                editor.putString("comentarios2", coment)
                editor.putString("latviaje2", lat)
                editor.putString("longviaje2", longd)
                editor.apply()

                Toast.makeText(contexto, "Segundo viaje aceptado", Toast.LENGTH_LONG).show()

                // The status-bar restyling runs only on API 23 and up; below that, only the flag,
                // preferences and toast change.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PrincipalActivity.btnLibre!!.setTextColor(contexto!!.resources.getColor(R.color.amarillo))
                    PrincipalActivity.btnLibre!!.background = contexto!!.resources.getDrawable(R.drawable.barra_estado_2do_viaje)
                    PrincipalActivity.lblNoDisponible2Viaje!!.text = contexto!!.getString(R.string._ap_2_viaje_aceptado)
                    PrincipalActivity.btnDerecho!!.backgroundTintList = ColorStateList.valueOf(contexto!!.getColor(R.color.maker_grisoscuro))
                    PrincipalActivity.btnDerecho!!.isEnabled = false
                }
            }else {
                // Reached for a rejection, or for an acceptance while neither free nor occupied;
                // both end with the rejected toast.
                editor.putInt("estado", PrincipalActivity.idEstadoActual!!)
                editor.apply()

                Toast.makeText(contexto, R.string._via_rechazado, Toast.LENGTH_LONG).show()
            }
        }



        super.onPostExecute(viajeObtenido)
    }
}
