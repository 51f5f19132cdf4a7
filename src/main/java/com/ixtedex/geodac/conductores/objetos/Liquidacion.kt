/*
 * Pairs a settlement id with a date and gives it a readable label.
 */
package com.ixtedex.geodac.conductores.objetos

data class Liquidacion(
    val idLiquidacion: Int = 0,
    val fecha: String = ""
) {
    /**
     * With idLiquidacion 0 or less, only the date is returned, for example just fecha.
     */
    override fun toString(): String {
        return if (idLiquidacion > 0) "Nro Liquidacion: $idLiquidacion - Fecha: $fecha" else fecha
    }
}
