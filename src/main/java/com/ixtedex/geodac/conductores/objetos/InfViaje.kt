/*
 * Holds one trip's details as text, including amount, distance and costs, each defaulting to
 * empty.
 */
package com.ixtedex.geodac.conductores.objetos

/**
 * As a plain class rather than a data class, two instances compare equal only if they are the same
 * object.
 */
class InfViaje(
    var _nroViaje: String = "",
    var _fecha: String = "",
    var _horaInicio: String = "",
    var _horaFin: String = "",
    var _direccion: String = "",
    var _importe: String = "",
    var _distancia: String = "",
    var _espera: String = "",
    var _peaje: String = "",
    var _estacionamiento: String = "",
    var _gastos: String = "",
    var _tipoViaje: String = ""
)
