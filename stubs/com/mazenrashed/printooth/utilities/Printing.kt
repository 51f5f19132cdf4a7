// Stand-in for Printooth's printer connection: print renders the printables to text and appends
// it to <files dir>/printooth-printed.txt, where a run reads what was printed.
package com.mazenrashed.printooth.utilities

import android.content.Context
import com.mazenrashed.printooth.Printooth
import com.mazenrashed.printooth.data.printable.Printable
import com.mazenrashed.printooth.data.printable.RawPrintable
import com.mazenrashed.printooth.data.printable.TextPrintable
import java.io.File

class Printing(private val context: Context) {
    var printingCallback: PrintingCallback? = null

    fun print(printables: List<Printable>) {
        if (!Printooth.hasPairedPrinter()) {
            printingCallback?.connectionFailed("No paired printer")
            return
        }
        printingCallback?.connectingWithPrinter()
        val text = StringBuilder()
        for (p in printables) {
            // Printooth sends raw bytes as they are, but here a raw printable with any control
            // byte or byte of 0x80 and up is dropped whole.
            when (p) {
                is TextPrintable -> text.append(p.text).append("\n".repeat(p.newLinesAfter))
                is RawPrintable -> if (p.bytes.all { it >= 0x20 || it == '\n'.code.toByte() || it == '\r'.code.toByte() || it == '\t'.code.toByte() })
                    text.append(String(p.bytes, Charsets.ISO_8859_1))
            }
        }
        File(context.filesDir, "printooth-printed.txt").appendText(text.toString())
        printingCallback?.printingOrderSentSuccessfully()
    }
}
