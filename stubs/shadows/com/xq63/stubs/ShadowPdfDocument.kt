// Stand-in for Android's PDF writer (android.graphics.pdf.PdfDocument), which Robolectric cannot run:
// each page's canvas draws into a bitmap of the page's size, so the app's own layout runs unchanged,
// and writeTo writes a minimal valid PDF of blank pages, one of each recorded size. Tests and runs only.
package com.xq63.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import dalvik.system.CloseGuard
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    @RealObject private lateinit var real: PdfDocument
    private val pages = mutableListOf<PdfDocument.PageInfo>()

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val canvas = Canvas(Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888))
        return ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas), ClassParameter.from(PdfDocument.PageInfo::class.java, info),
        )
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        pages += page.info
    }

    /** Header, catalog, page tree, one page object a page, cross-reference table and trailer. */
    @Implementation
    fun writeTo(out: OutputStream) {
        val pdf = StringBuilder("%PDF-1.4\n")
        val offsets = mutableListOf<Int>()
        fun obj(dict: String) {
            offsets += pdf.length
            pdf.append("${offsets.size} 0 obj\n$dict\nendobj\n")
        }
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        obj("<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${it + 3} 0 R" }}] /Count ${pages.size} >>")
        for (p in pages) obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${p.pageWidth} ${p.pageHeight}] /Resources << >> >>")
        val xref = pdf.length
        pdf.append("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n")
        for (o in offsets) pdf.append(o.toString().padStart(10, '0')).append(" 00000 n \n")
        pdf.append("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        out.write(pdf.toString().toByteArray(Charsets.US_ASCII))
    }

    @Implementation
    fun close() {
        ReflectionHelpers.getField<CloseGuard>(real, "mCloseGuard").close()
    }
}
