// Stand-in for Printooth's text printable.
package com.mazenrashed.printooth.data.printable

import com.mazenrashed.printooth.data.printer.DefaultPrinter

/**
 * Only keeps the values; Printooth's TextPrintable also turns them into the bytes sent to the
 * printer.
 */
class TextPrintable private constructor(
    val text: String,
    val characterCode: Int,
    val lineSpacing: Byte,
    val alignment: Int,
    val newLinesAfter: Int
) : Printable {
    class Builder {
        private var text = ""
        private var characterCode = DefaultPrinter.CHARCODE_PC1252
        private var lineSpacing: Byte = 0
        private var alignment = DefaultPrinter.ALIGNMENT_LEFT
        private var newLinesAfter = 0

        fun setText(text: String) = apply { this.text = text }
        fun setCharacterCode(characterCode: Int) = apply { this.characterCode = characterCode }
        fun setLineSpacing(lineSpacing: Byte) = apply { this.lineSpacing = lineSpacing }
        fun setAlignment(alignment: Int) = apply { this.alignment = alignment }
        fun setNewLinesAfter(lines: Int) = apply { this.newLinesAfter = lines }
        fun build() = TextPrintable(text, characterCode, lineSpacing, alignment, newLinesAfter)
    }
}
