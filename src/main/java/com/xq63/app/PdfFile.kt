/*
 * Turns a FileSpec into PDF bytes: an optional bold title, then each block in order as heading,
 * bullet, table or paragraph, stacked down fixed-size pages. The local helpers share the open
 * page, its canvas and the vertical cursor y. Both drawing helpers call beginPage whenever the
 * next line or row would pass the bottom margin, and the last page is finished before the document
 * is written out and closed.
 */
package com.xq63.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import java.io.ByteArrayOutputStream
import java.io.IOException

/** Builds a PDF with the platform PdfDocument. RTL-aware via StaticLayout;
 *  supports headings, bullets, paragraphs and tables. */
object PdfFile {

    /**
     * Page size in PDF points; the usable width is 595 minus two 42-point margins, 511.
     */
    private const val PAGE_W = 595
    private const val PAGE_H = 842
    private const val MARGIN = 42f
    private const val CONTENT_W = PAGE_W - 2 * MARGIN.toInt()

    @Throws(IOException::class)
    fun build(spec: FileSpec): ByteArray {
        val doc = PdfDocument()
        val rtl = spec.rtl
        var pageNum = 0
        var page: PdfDocument.Page? = null
        var canvas: Canvas? = null
        var y = MARGIN

        fun beginPage() {
            page?.let { doc.finishPage(it) }
            pageNum += 1
            page = doc.startPage(PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, pageNum).create())
            canvas = page!!.canvas
            y = MARGIN
        }
        // Must run before any drawing, because canvas stays null until a page is started.
        beginPage()

        fun bottomLimit() = PAGE_H - MARGIN

        // Text paragraph that paginates across pages.
        fun drawText(text: String, paint: TextPaint, gapAfter: Float) {
            val layout = buildLayout(rtl, text, paint, CONTENT_W)
            var i = 0
            // Draws the paragraph in slices of whole lines. For example, with y at 780, a bottom
            // limit of 800 and 16-point lines, one line fits (796) and the next would reach 812,
            // so take is 1 and the rest goes to a new page.
            while (i < layout.lineCount) {
                val lineH = (layout.getLineBottom(i) - layout.getLineTop(i)).toFloat()
                if (y + lineH > bottomLimit()) beginPage()
                // how many lines fit on this page
                var take = 0
                var used = 0f
                var j = i
                while (j < layout.lineCount) {
                    val h = (layout.getLineBottom(j) - layout.getLineTop(j)).toFloat()
                    if (y + used + h > bottomLimit()) break
                    used += h; take++; j++
                }
                // Taking at least one line keeps the loop moving when a line is taller than a
                // whole page.
                if (take == 0) take = 1
                canvas!!.save()
                // Shifting by y minus the top of line i puts that line at the cursor, and the clip
                // hides lines that belong to other pages.
                val shift = y - layout.getLineTop(i)
                canvas!!.translate(MARGIN, shift)
                canvas!!.clipRect(0f, layout.getLineTop(i).toFloat(), CONTENT_W.toFloat(), layout.getLineTop(i) + used.coerceAtLeast(1f))
                layout.draw(canvas!!)
                canvas!!.restore()
                y += used
                i += take
            }
            y += gapAfter
        }

        fun drawTable(rows: List<List<String>>) {
            // Column count is the longest row's length, at least 1. Shorter rows are padded with
            // empty cells.
            val ncols = rows.maxOfOrNull { it.size }?.coerceAtLeast(1) ?: return
            // Integer division: for 3 columns each cell is 170 points wide, and the leftover point
            // stays blank.
            val cellW = CONTENT_W / ncols
            val border = Paint().apply { color = Color.rgb(150, 150, 160); style = Paint.Style.STROKE; strokeWidth = 0.7f }
            val headFill = Paint().apply { color = Color.rgb(230, 232, 245); style = Paint.Style.FILL }
            rows.forEachIndexed { ri, row ->
                val isHead = ri == 0
                val paint = buildPaint(10f, isHead)
                val cellPad = 4f
                val cells = (0 until ncols).map { ci ->
                    val txt = if (ci < row.size) row[ci] else ""
                    buildLayout(rtl, txt, paint, (cellW - cellPad * 2).toInt())
                }
                // Capped at the page's content height (758), so a row always fits on a fresh page
                // and any taller text is clipped.
                val rowH = (cells.maxOf { it.height } + cellPad * 2).coerceAtMost(bottomLimit() - MARGIN)
                if (y + rowH > bottomLimit()) beginPage()
                for (ci in 0 until ncols) {
                    // In RTL mode the columns are mirrored, so column 0 sits at the right edge.
                    val xLeft = if (rtl) (MARGIN + CONTENT_W - (ci + 1) * cellW) else (MARGIN + ci * cellW)
                    if (isHead) canvas!!.drawRect(xLeft, y, xLeft + cellW, y + rowH, headFill)
                    canvas!!.drawRect(xLeft, y, xLeft + cellW, y + rowH, border)
                    canvas!!.save()
                    canvas!!.translate(xLeft + cellPad, y + cellPad)
                    canvas!!.clipRect(0f, 0f, (cellW - cellPad * 2), (rowH - cellPad * 2))
                    cells[ci].draw(canvas!!)
                    canvas!!.restore()
                }
                y += rowH
            }
            y += 12f
        }

        // Title
        if (spec.title.isNotBlank()) drawText(spec.title, buildPaint(20f, true), 14f)

        // Block types not listed here are drawn as plain paragraphs. A table with no rows draws
        // nothing.
        for (b in spec.blocks) when (b.type) {
            "heading" -> { y += 6f; drawText(b.text, buildPaint(15f, true), 6f) }
            "bullet" -> drawText("\u2022 ${b.text}", buildPaint(11.5f, false), 4f)
            "table" -> if (b.rows.isNotEmpty()) drawTable(b.rows)
            else -> drawText(b.text, buildPaint(11.5f, false), 8f)
        }

        // Only the last page is still open here, and it must be finished before writeTo.
        page?.let { doc.finishPage(it) }
        val out = ByteArrayOutputStream()
        doc.writeTo(out)
        doc.close()
        return out.toByteArray()
    }

    private fun buildPaint(sizePx: Float, bold: Boolean) = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = sizePx
        color = Color.rgb(25, 25, 35)
        typeface = Typeface.create(Typeface.DEFAULT, if (bold) Typeface.BOLD else Typeface.NORMAL)
    }

    /**
     * Width is at least 10, so very narrow cells still get a valid layout. ALIGN_NORMAL follows
     * the text direction, so RTL text lines up on the right.
     */
    private fun buildLayout(rtl: Boolean, text: String, p: TextPaint, width: Int): StaticLayout =
        StaticLayout.Builder.obtain(text, 0, text.length, p, width.coerceAtLeast(10))
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setTextDirection(if (rtl) TextDirectionHeuristics.RTL else TextDirectionHeuristics.LTR)
            .setLineSpacing(2f, 1.15f)
            .build()
}
