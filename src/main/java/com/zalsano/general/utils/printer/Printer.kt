/*
 * Turns PrinterBean rows into one ESC/POS byte stream: a reset, then commands chosen per row type,
 * then feed and cut. init keeps the application context and prepares the USB link, and print needs
 * it first. print reads the paper width from the saved receipt settings, builds the bytes on the
 * caller's thread and hands them to one daemon thread. table and fit measure text in GBK bytes, so
 * a CJK character takes two columns.
 */
package com.zalsano.general.utils.printer

import android.content.Context
import com.tencent.mmkv.MMKV
import com.zalsano.general.model.PrinterBean
import com.zalsano.general.model.ReceiptBean
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Formats a receipt (a list of [PrinterBean]) as ESC/POS bytes in GBK and sends them to the USB printer
 * on a background thread, in order, so the caller never waits on the device.
 */
object Printer {
    private val GBK: Charset = Charset.forName("GBK")
    private var app: Context? = null
    /**
     * Replaced in init when the context changes; shutdownNow drops any jobs still queued for the
     * old one.
     */
    private var worker: ExecutorService = newWorker()

    private fun newWorker() = Executors.newSingleThreadExecutor { Thread(it, "printer").apply { isDaemon = true } }

    fun init(context: Context) {
        val ctx = context.applicationContext ?: context
        // Only a different application context restarts the worker, so repeated init with the same
        // app keeps queued jobs.
        if (app !== ctx) {
            worker.shutdownNow()
            worker = newWorker()
            app = ctx
        }
        // Runs on every init, so a printer whose permission was granted since the last call can
        // now be opened.
        USBPrintUtil.getInstance(ctx).init()
    }

    /** Queues [list] for printing and returns the bytes queued (empty when [init] was never called). */
    fun print(list: List<PrinterBean>): ByteArray {
        val context = app ?: return ByteArray(0)
        val spec = runCatching { MMKV.defaultMMKV().decodeParcelable("receipt", ReceiptBean::class.java)?.spec }.getOrNull()
        // A spec of 0 or none, including a failed MMKV read, gives 32 columns; any other value
        // gives 48.
        val cols = if (spec == null || spec == 0) 32 else 48
        val out = ByteArrayOutputStream()
        fun cmd(vararg b: Int) = b.forEach { out.write(it) }
        fun line(text: String) = out.write((text + "\n").toByteArray(GBK))
        // ESC @ resets the printer so styles left by an earlier job do not carry over.
        cmd(0x1B, 0x40)
        list.forEach { bean ->
            when (bean.type) {
                "print_header" -> {
                    // Size 30 or more prints double width and height, so only half the columns
                    // fit: 16 of 32.
                    val big = bean.textSize >= 30f
                    cmd(0x1B, 0x61, 1)
                    if (big) cmd(0x1D, 0x21, 0x11)
                    line(fit(bean.text.orEmpty(), if (big) cols / 2 else cols))
                    // Restores normal size and left alignment so later rows are unaffected.
                    cmd(0x1D, 0x21, 0x00, 0x1B, 0x61, 0)
                }
                "print_content" -> line(bean.text.orEmpty())
                "print_table" -> line(table(bean.content.orEmpty(), bean.weightList, bean.alignList, cols))
                "print_split_line" -> line("-".repeat(cols))
                "print_blank_line" -> repeat(bean.lines) { cmd(0x0A) }
                "print_bar_code" -> {
                    // {B selects Code 128 set B for GS k 73, and the length byte below counts
                    // these two prefix bytes too.
                    val data = "{B${bean.text.orEmpty()}".toByteArray(GBK)
                    // Centres, sets bar height 80 dots, module width 1 on narrow paper or 2 on
                    // wide, and prints the text below the bars.
                    cmd(0x1B, 0x61, 1, 0x1D, 0x68, 80, 0x1D, 0x77, if (cols == 32) 1 else 2, 0x1D, 0x48, 2)
                    cmd(0x1D, 0x6B, 73, data.size)
                    out.write(data)
                    cmd(0x0A, 0x1B, 0x61, 0)
                }
            }
        }
        // ESC d 4 feeds four lines, then GS V 1 cuts the paper.
        cmd(0x1B, 0x64, 4, 0x1D, 0x56, 1)
        val bytes = out.toByteArray()
        // send's result is not checked, so the returned bytes do not mean the receipt was printed.
        worker.execute { USBPrintUtil.getInstance(context).send(bytes) }
        return bytes
    }

    /** Columns sized by weight, aligned 0 left / 1 centre / 2 right, one space between columns. */
    private fun table(cells: Array<out String>, weights: IntArray?, aligns: IntArray?, cols: Int): String {
        val w = IntArray(cells.size) { weights?.getOrNull(it) ?: 1 }
        val sum = w.sum().coerceAtLeast(1)
        var used = 0
        return cells.indices.joinToString("") { i ->
            val last = i == cells.lastIndex
            // Each column gets its share rounded down and the last takes the rest, so the row
            // fills exactly cols: weights 2, 1, 1 on 32 give 16, 8 and 8.
            val size = if (last) cols - used else cols * w[i] / sum
            used += size
            // Every column but the last keeps one place for the separating space.
            val room = if (last) size else size - 1
            val text = fit(cells[i], room)
            val pad = room - widthOf(text)
            // Centring puts the odd space on the right: pad 5 gives 2 left and 3 right.
            val left = when (aligns?.getOrNull(i) ?: 0) { 1 -> pad / 2; 2 -> pad; else -> 0 }
            " ".repeat(left) + text + " ".repeat(pad - left) + if (last) "" else " "
        }
    }

    /** Display width: GBK bytes, so a CJK character counts 2 columns. */
    private fun widthOf(s: String) = s.toByteArray(GBK).size

    private fun fit(s: String, max: Int): String {
        var t = s
        // Drops trailing characters until the GBK width fits; a max of 0 or less yields an empty
        // string.
        while (t.isNotEmpty() && widthOf(t) > max) t = t.dropLast(1)
        return t
    }
}
