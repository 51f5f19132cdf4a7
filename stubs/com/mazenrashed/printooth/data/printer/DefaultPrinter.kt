// Stand-in for Printooth's default printer settings (ESC/POS code page and alignment values).
package com.mazenrashed.printooth.data.printer

object DefaultPrinter {
    const val CHARCODE_PC1252 = 16
    const val ALIGNMENT_LEFT = 0
    const val ALIGNMENT_CENTER = 1
}
