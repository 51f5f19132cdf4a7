/*
 * Carries a flat set of settings, with flags, times, counts and text values, in one object.
 */
package com.ixtedex.geodac.conductores.objetos

import java.io.Serializable

/**
 * No property has a default, so every value must be given when it is built; being Serializable, it
 * can be written whole by Java serialization, which all its Boolean, Int and String fields
 * support.
 */
class Configuraciones(
    var IMPORTE_FV: Boolean,
    var TIEMPO_FV: Int,
    var TIEMPO_NOTIFICACION: Int,
    var TIEMPO_DIALOGO: Int,
    var VELOCIDAD_UMBRAL: Int,
    var MODO_ESPERA: Int,
    var MODO_TARIFA: Int,
    var DISTANCIA_PREOCUPADO: Int,
    var VE_DIRECCION: Boolean,
    var TICKET_FV: String,
    var TIEMPO_DIALOGO_TOKEN: Int,
    var TIEMPO_DIALOGO_TARIFA: Int,
    var TIEMPO_DIALOGO_IMPRESION: Int,
    var TIPO_DESPACHO: String,
    var MAPA_CANTIDAD_1: Int,
    var MAPA_CANTIDAD_2: Int,
    var MAPA_CANTIDAD_3: Int,
    var NO_DISPONIBLE_AL_OCUPAR: Boolean,
    var UTILIZA_POSTULACIONES: Int,
    var TIEMPO_PERMANENCIA_VIAJES_POSTULACIONES: Int,
    var TIEMPO_VENCIMIENTO_POSTULACION: Int,
    var VE_INFORME_VIAJES: Int
) :
    Serializable
