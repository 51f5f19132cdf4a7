// Stand-in for Printooth's printer scanning screen: it pairs the stand-in printer at once and
// finishes with RESULT_OK.
package com.mazenrashed.printooth.ui

import android.app.Activity
import android.os.Bundle
import com.mazenrashed.printooth.Printooth

class ScanningActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Printooth.init(this)
        Printooth.setPrinter("Stand-in printer", "00:00:00:00:00:00")
        setResult(RESULT_OK)
        finish()
    }
}
