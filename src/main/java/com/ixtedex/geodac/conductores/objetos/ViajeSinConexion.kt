/*
 * Mutable record of a trip's charges (amount, distance, waiting, tolls, parking, other), with
 * voucher, end time, coordinates and electronic-payment flag.
 */
package com.ixtedex.geodac.conductores.objetos

import java.math.BigInteger

/**
 * Unlike ViajePostulacion, this is not Serializable; importe and horaFinViaje are strings while
 * the other charges are Float.
 */
data class ViajeSinConexion(var nroMovil:Int=0,
                             var nroViaje:BigInteger=BigInteger.valueOf(0),
                             var importe:String="0",
                             var recorrido:Float=0f,
                             var espera:Int=0,
                             var peaje:Float=0f,
                             var estacionamiento:Float=0f,
                             var otros:Float=0f,
                             var voucher:String="",
                             var horaFinViaje:String="",
                             var latitud:Float=0f,
                             var longitud:Float=0f,
                             var pagoElectronico:Boolean=false)
