// Stand-in for the Printooth library (Bluetooth thermal printer): the paired printer is kept in
// SharedPreferences, and printing writes to a file (see utilities/Printing.kt). No Bluetooth.
package com.mazenrashed.printooth

import android.content.Context
import android.content.SharedPreferences
import com.mazenrashed.printooth.utilities.Printing

object Printooth {
    private const val KEY_NAME = "printer_name"
    private const val KEY_ADDRESS = "printer_address"
    private lateinit var context: Context
    private lateinit var preferences: SharedPreferences

    fun init(context: Context) {
        this.context = context.applicationContext
        preferences = this.context.getSharedPreferences("printooth", Context.MODE_PRIVATE)
    }

    // Called by ScanningActivity when it pairs a printer.
    fun setPrinter(name: String, address: String) {
        preferences.edit().putString(KEY_NAME, name).putString(KEY_ADDRESS, address).apply()
    }

    fun hasPairedPrinter(): Boolean = preferences.getString(KEY_ADDRESS, null) != null

    fun removeCurrentPrinter() {
        preferences.edit().remove(KEY_NAME).remove(KEY_ADDRESS).apply()
    }

    fun printer(): Printing = Printing(context)
}
