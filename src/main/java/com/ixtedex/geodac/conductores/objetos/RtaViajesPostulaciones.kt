/*
 * Mutable wrapper carrying a single list of ViajePostulacion entries.
 */
package com.ixtedex.geodac.conductores.objetos

import java.util.ArrayList

data class RtaViajesPostulaciones(
    var viajesPostulaciones: ArrayList<ViajePostulacion>
)
