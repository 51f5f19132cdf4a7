package com.ixtedex.geodac.conductores.objetos

import java.math.BigInteger

/**
 * Not Serializable, unlike ViajePostulacion. importe is a String defaulting to "0", while
 * recorrido, peaje, estacionamiento and otros are Floats defaulting to zero.
 */
data class ViajeSinConexion(var nroMovil:Int=0,
                             var nroViaje:BigInteger=BigInteger.valueOf(0),
                             var importe:String="0",
                             var recorrido:Float=0.0.toFloat(),
                             var espera:Int=0,
                             var peaje:Float=0.0.toFloat(),
                             var estacionamiento:Float=0.0.toFloat(),
                             var otros:Float=0.0.toFloat(),
                             var voucher:String="",
                             var horaFinViaje:String="",
                             var latitud:Float=0.0.toFloat(),
                             var longitud:Float=0.0.toFloat(),
                             var pagoElectronico:Boolean=false)
