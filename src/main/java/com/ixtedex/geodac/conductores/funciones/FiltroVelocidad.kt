/*
 * Turns consecutive GPS fixes into speed in km/h and acceleration, and rejects any fix whose
 * acceleration is too large. Accepted speeds are kept in a window of at most five. When the
 * current speed and the two stored before it are all above VEL_UMBRAL, or all below it, a local
 * broadcast on MOV_ACTION carries true or false in "mov_det_gps". The previous fix, timestamp and
 * speed are carried from one procesar call to the next, and the constructor seeds the first fix.
 */
package com.ixtedex.geodac.conductores.funciones

import android.content.Context
import android.content.Intent
import android.location.Location
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import kotlin.math.abs

class FiltroVelocidad(private val context: Context,
                      private var prevCoords:Location,
                      private var tsMillisPrev:Long) {

    /**
     * Last accepted speed, or 0.0 before any fix is accepted; velInst holds the latest computed
     * speed even when it was rejected.
     */
    val velInstReal get() = vectorVelocidades.lastOrNull() ?: 0.0
    var velInst = 0.0
        private set
    private var accelInst = 0.0
    val accel get() = accelInst
    private var velInstPrev = 0.0
    private val vectorVelocidades = ArrayList<Double>(5)
    var movimiento = EST_DET
        private set

    /**
     * Example: 100 m in 10000 ms is 10 m/s, or 36 km/h; with a previous speed of 30, accelInst =
     * (36-30)/10 = 0.6 km/h per second, which is under 15, so the fix is accepted.
     */
    fun procesar(coords:Location, tsMillis: Long):Boolean{
        val dist = coords.distanceTo(prevCoords).toDouble()
        val tiempoMillis = tsMillis - tsMillisPrev

        // m/s a km/h
        velInst = (dist/(tiempoMillis.toDouble()/1000.0))*3.6
        accelInst = (velInst-velInstPrev)/(tiempoMillis.toDouble()/1000.0)

        // The comparison is strict, so an acceleration of exactly 15 is rejected.
        val validado = abs(accelInst)<ACCEL_UMBRAL
        if(validado) {
                if(vectorVelocidades.size >= 2){
                    // All three tests are strict, so any speed of exactly 17.0 sends neither
                    // broadcast.
                    if(velInst > VEL_UMBRAL && vectorVelocidades.last()>VEL_UMBRAL && vectorVelocidades[vectorVelocidades.lastIndex-1]>VEL_UMBRAL) {
                        val intent = Intent()
                        intent.action = MOV_ACTION
                        intent.putExtra("mov_det_gps", true)
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                        Log.d("gpsfix", "send broadcast mov")
                    }else if(velInst < VEL_UMBRAL && vectorVelocidades.last()<VEL_UMBRAL && vectorVelocidades[vectorVelocidades.lastIndex-1]<VEL_UMBRAL){
                        val intent = Intent()
                        intent.action = MOV_ACTION
                        intent.putExtra("mov_det_gps", false)
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                        Log.d("gpsfix", "send broadcast det")
                    }
                }
            // The speed is added only after the check, so the current speed is compared with the
            // two accepted before it.
            vectorVelocidades.add(velInst)
            if(vectorVelocidades.size>5) vectorVelocidades.removeAt(0)
        }
        // These are updated even for rejected fixes, so the next speed is measured from this fix.
        velInstPrev = velInst
        tsMillisPrev = tsMillis
        prevCoords = coords

        Log.d("GPS", "validado: $validado")
        return validado
    }

    companion object{
        val EST_DET = 0
        val EST_EN_MOV = 1
        val VEL_UMBRAL = 17.0
        val ACCEL_UMBRAL = 15.0
        val MOV_ACTION = "com.ixtedex.geodac.conductores.deteccionmovimiento"
    }

}
