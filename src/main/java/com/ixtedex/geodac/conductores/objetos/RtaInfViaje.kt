/*
 * Mutable holder of InfViaje entries with totals; each category pairs an Int count with a String
 * amount.
 */
package com.ixtedex.geodac.conductores.objetos

import java.util.ArrayList

/**
 * Amounts are Strings, so arithmetic on them needs parsing first.
 */
data class RtaInfViaje (

    var viajes: ArrayList<InfViaje>,
    var cantCtaCte: Int,
    var cantPgEl: Int,
    var cantEfectivo: Int,
    var cantViajes: Int,
    var cantGastos: Int,
    var cantCombustible: Int,
    var cantOtrosGastos: Int,
    var importeCtaTe: String,
    var importePgEl: String,
    var importeEfectivo: String,
    var importeViajes: String,
    var importeGastos: String,
    var importeOtrosGastos: String,
    var importeCombustible: String

)
