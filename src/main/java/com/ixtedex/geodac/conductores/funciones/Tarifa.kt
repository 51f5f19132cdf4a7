/*
 * Builds a trip fare from distance, waiting time and a rounding step, each given as an mXparser
 * function string. Distance comes either from GPS fixes through CalcDistGps or from odometer
 * pulses through getDistanciaRecorrida. Odometer mode shares state with static fields of
 * PrincipalActivity and AudioDataHandler. A caller picks the mode in the constructor, feeds fixes
 * or pulses, and calls calcularTarifa to recompute totalcost.
 */
package com.ixtedex.geodac.conductores.funciones

import android.location.Location
import android.util.Log
import com.ixtedex.geodac.conductores.audiodata.AudioDataHandler
import com.ixtedex.geodac.conductores.tasks.EnvioEventoPersistente
import com.ixtedex.geodac.conductores.tasks.GrabarEvento
import com.ixtedex.geodac.conductores.userinterface.PrincipalActivity
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.mariuszgromada.math.mxparser.Argument
import org.mariuszgromada.math.mxparser.Expression
import org.mariuszgromada.math.mxparser.Function

class Tarifa {

    @JvmField var prevloc:Location? = null
    @JvmField var totalcost = 0.0
    @JvmField var totaldist = 0.0
    @JvmField var prevTotalDist = 0.0
    /**
     * Distance passed to the resume constructor; it is added on top of the pulse distance until a
     * state change or pulse reset clears it.
     */
    @JvmField var distRecuperada = 0.0
    /**
     * Each string must define a function named f, because it is evaluated as f(d), f(t) or f(r).
     * An empty string skips that stage.
     */
    var funcionDistancia = ""
    var funcionRedondeo = ""
    var funcionEspera = ""
    var esVisible = NO_VISIBLE
    var calcRecorrido = TARIFA_GPS
    var unidadAcumulacion = 1

    companion object{
        const val NO_VISIBLE = 0
        const val MUESTRA_COSTO = 1
        const val MUESTRA_RECORRIDO = 2
        const val TARIFA_GPS = 0
        const val TARIFA_ODOMETRO = 1
        const val MAX_ODOM = 4294967295L
    }

    /**
     * In GPS mode with verProtMC of 1 or more, this records an EV_VIAJE_TARIFA_GPS event stamped
     * with the local time.
     */
    constructor(modoRec:Int){
        calcRecorrido = modoRec

        if(PrincipalActivity.verProtMC >= 1 && calcRecorrido == TARIFA_GPS){
            val formatter: DateFormat = SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.getDefault())
            val fechaLocal = formatter.format(Calendar.getInstance().time)
            GrabarEvento(EnvioEventoPersistente.idChofer.toString(),
                EnvioEventoPersistente.idMovil.toString(),GrabarEvento.EV_VIAJE_TARIFA_GPS, fechaLocal,
                EnvioEventoPersistente.context, null).execute()
        }
    }

    /**
     * Resumes a trip with totaldist starting from the recovered distance, and records no event.
     */
    constructor(distrec:Double, modoRec: Int){
        calcRecorrido = modoRec
        totaldist = distrec
        distRecuperada = distrec
    }

    fun SetInitialLoc(loc: Location) {
        Log.i("location", "original_loc: $loc")
        prevloc = loc
    }

    /**
     * When prevloc is null, the call returns null and only sets the reference fix. prevloc
     * advances in both modes, but only GPS mode adds to totaldist.
     */
    fun CalcDistGps(actloc:Location):Double?{
        val dist = if(prevloc == null) null else actloc.distanceTo(prevloc!!).toDouble()
        prevloc = actloc
        if(calcRecorrido == TARIFA_GPS && dist != null) totaldist+=dist
        return dist
    }

    fun getDistanciaRecorrida(pulsosOcupado:Long, pulsosActuales:Long, encendidos:Int){

        var cambioEstadoTaximetro = false

        // A different count of encendidos means the taximeter changed state, so the current total
        // becomes the new base.
        if(PrincipalActivity.encendidos_ocupado != encendidos){
            cambioEstadoTaximetro = true
            prevTotalDist = totaldist
            PrincipalActivity.encendidos_ocupado = encendidos
            distRecuperada = 0.0
        }

        // If the pulses went backwards or the state changed, the reference pulse count resets to
        // the current one and the difference is 0, so the total does not jump.
        val diferenciaPulsos: Long = if (pulsosActuales >= pulsosOcupado && !cambioEstadoTaximetro) (pulsosActuales - pulsosOcupado) else {
            PrincipalActivity.odometro_ocupado = pulsosActuales
            prevTotalDist = totaldist
            distRecuperada = 0.0
            0
        }

        // Example: 2500 pulses with cteOdometro 5000 give 2500*1000/5000 = 500.0, added to
        // prevTotalDist and distRecuperada.
        totaldist = (((diferenciaPulsos*1000).toDouble() / PrincipalActivity.cteOdometro.toDouble())+prevTotalDist+distRecuperada)

    }

    fun calcularTarifa(segundos:Int){

        // Odometer distance is refreshed only once a nonzero reference pulse count has been set.
        if(calcRecorrido == TARIFA_ODOMETRO && PrincipalActivity.odometro_ocupado != 0L){
            getDistanciaRecorrida(PrincipalActivity.odometro_ocupado,
            AudioDataHandler.odometro_pulsos,
            AudioDataHandler.encendidos_placa)
        }

        if(funcionDistancia != ""){
            val distancia = Function(funcionDistancia)
            val argdist = Argument("d =$totaldist")
            val costoDistancia = Expression("f(d)", distancia, argdist)
            // The distance cost replaces totalcost, so each call recomputes the fare from scratch;
            // a NaN result keeps the previous cost.
            if(!costoDistancia.calculate().isNaN()) totalcost = costoDistancia.calculate()
        }

        if(funcionEspera != ""){
            val espera = Function(funcionEspera)
            val argespera = Argument("t =$segundos")
            val costoEspera = Expression("f(t)", espera, argespera)
            // The waiting cost for the elapsed seconds is added to the distance cost.
            if(!costoEspera.calculate().isNaN()) totalcost = totalcost.plus(costoEspera.calculate())
        }

        if(funcionRedondeo != ""){
            val costoRedondeado = Function(funcionRedondeo)
            val argcostoRedondeado = Argument("r =$totalcost")
            val costoFinal = Expression("f(r)", costoRedondeado, argcostoRedondeado)
            // Rounding is applied to the sum of the distance and waiting costs.
            if(!costoFinal.calculate().isNaN()) totalcost = costoFinal.calculate()
        }


    }


}
