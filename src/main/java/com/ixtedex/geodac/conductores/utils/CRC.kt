/*
 * Computes a 16-bit CRC bit by bit, high bit first, with polynomial 0x1021 and start value 0xFFFF.
 */
package com.ixtedex.geodac.conductores.utils

fun CalcularCRC(bytes: Array<Byte>): Int {
    var crc = 0xFFFF
    for (b in bytes) {
        for (i in 7 downTo 0) {
            val bit = ((b.toInt() ushr i) and 0x01) == 1
            val c15 = ((crc ushr 15) and 1) == 1
            // Bits shifted above 16 are never read and get masked off on return.
            crc = crc shl 1
            if (bit xor c15)
                crc = crc xor 0x1021
        }
    }
    return crc and 0xFFFF
}
