/*
 * Holds one state change for a numbered unit, with new and previous state ids and timestamps plus
 * coordinates.
 */
package com.ixtedex.geodac.conductores.objetos

data class CambioEstado(
    var nroMovil: Int = 0,
    var idEstado: Int = 0,
    var tsNuevo: String = "",
    var idEstadoAnt: Int = 0,
    var tsAnt: String = "",
    var tsCambiarEstado: String = "",
    var latitud: Double = 0.0,
    var longitud: Double = 0.0
)
