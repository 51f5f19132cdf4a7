/*
 * Rejects any edit whose resulting text would not match the pattern: the text is rebuilt as dest
 * before dstart, the new source slice, then dest after dend; returning "" drops the edit, null
 * keeps it. With 3 and 2, "12.34" passes, "12.345" fails.
 */
package com.ixtedex.geodac.conductores.dialog

import android.text.InputFilter
import android.text.Spanned

import java.util.regex.Matcher
import java.util.regex.Pattern

class DecimalDigitsInputFilter(digitsBeforeDecimal : Int, digitsAfterDecimal : Int): InputFilter {

    var mPattern: Pattern = Pattern.compile("[0-9]{0," +
            (digitsBeforeDecimal) + "}+((\\.[0-9]{0,"
            + (digitsAfterDecimal) + "})?)||(\\.)?")

    override fun filter(source: CharSequence?, start: Int, end: Int,
                        dest: Spanned?, dstart: Int, dend: Int): CharSequence? {
        val matcher: Matcher = mPattern.matcher(dest?.subSequence(0, dstart)
                .toString() + source?.subSequence(start, end) +
                dest?.subSequence(dend, dest.length))

        return if (!matcher.matches()) "" else null
    }

}
