/*
 * Immutable record of one map marker: coordinates, nroViaje, nroMovil, address, comments and two
 * counts.
 */
package com.ixtedex.geodac.conductores.objetos

data class MarcadorMapa(
    val latitud: Double,
    val longitud: Double,
    val nroViaje: String,
    val nroMovil: Int,
    val direccion: String,
    val comentarios: String,
    val cantCercano: Int, /*Cant aproximales cercanos*/
    val cantAprox: Int
)
