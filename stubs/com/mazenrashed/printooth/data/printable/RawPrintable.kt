// Stand-in for Printooth's raw-bytes printable.
package com.mazenrashed.printooth.data.printable

class RawPrintable private constructor(val bytes: ByteArray) : Printable {
    class Builder(private val bytes: ByteArray) {
        fun build() = RawPrintable(bytes)
    }
}
