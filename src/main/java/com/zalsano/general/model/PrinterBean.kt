package com.zalsano.general.model

/**
 * One receipt element: [type] is print_header, print_content, print_table, print_split_line,
 * print_blank_line or print_bar_code; [text] is the line (or bar code data), [content] the table cells.
 */
class PrinterBean(
    val type: String,
    val text: String? = null,
    val content: Array<String>? = null,
    val weightList: IntArray? = null,
    val alignList: IntArray? = null,
    val textSize: Float = 24f,
    val lines: Int = 1
)
