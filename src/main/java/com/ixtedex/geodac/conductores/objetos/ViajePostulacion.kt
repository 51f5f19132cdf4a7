/*
 * Mutable, serializable record of one trip's number, coordinates, address, comments, delay,
 * company and payment flags.
 */
package com.ixtedex.geodac.conductores.objetos

import java.io.Serializable
import java.math.BigInteger

/**
 * Every property has a default, so an empty instance can be built and filled later; distancia is
 * display text such as "0 km", not a number.
 */
data class ViajePostulacion(var nroViaje:BigInteger = BigInteger.valueOf(0),
                            var latitud:Float=0f,
                            var longitud:Float=0f,
                            var direccion:String = "",
                            var comentarios:String = "",
                            var demora:Int = 0,
                            var esCtaCte:Boolean=false,
                            var empresa:String="",
                            var pagoElectronico:Boolean=false,
                            var distancia:String="0 km") : Serializable
