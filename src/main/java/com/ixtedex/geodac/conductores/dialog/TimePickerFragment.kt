package com.ixtedex.geodac.conductores.dialog

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import java.util.Calendar

class TimePickerFragment : DialogFragment() {

    /**
     * Kept only in this field, so a fragment recreated by the system has no listener and closes
     * instead of showing.
     */
    private var tpflist: TimePickerDialog.OnTimeSetListener? = null

    companion object {
        fun newInstance(listener: TimePickerDialog.OnTimeSetListener): TimePickerFragment {
            val frag = TimePickerFragment()
            frag.tpflist = listener

            return frag
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the current time as the default values for the picker
        val c = Calendar.getInstance()
        // HOUR_OF_DAY is 0–23, matching the picker's 24-hour mode.
        val hour = c.get(Calendar.HOUR_OF_DAY)
        val minute = c.get(Calendar.MINUTE)

        if (tpflist == null) { showsDialog = false; dismissAllowingStateLoss() }
        // Create a new instance of TimePickerDialog and return it
        return TimePickerDialog(requireActivity(), tpflist, hour, minute, true)
    }
}
