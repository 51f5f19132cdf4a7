package com.ixtedex.geodac.conductores.dialog

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import java.util.Calendar

class DatePickerFragment : DialogFragment() {

    companion object {
        /**
         * The listener is kept only in a field, not in the fragment arguments, so a picker the
         * system recreates has none and closes instead of showing.
         */
        fun newInstance(listener: DatePickerDialog.OnDateSetListener): DatePickerFragment {
            val df = DatePickerFragment()
            df.dpflist = listener
            return df
        }
    }

    private var dpflist: DatePickerDialog.OnDateSetListener? = null


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, which is the same convention DatePickerDialog takes.
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        if (dpflist == null) { showsDialog = false; dismissAllowingStateLoss() }
        return DatePickerDialog(requireActivity(), dpflist, year, month, day)
    }
}
