package store.tastyplay.stairdesk

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for PdfDocument's native PDF writer, which can't run under Robolectric ("document is
 * closed!"); robolectric.properties registers it for every run. Each page's canvas records what is
 * drawn, and writeTo writes it out as text behind a `%PDF-` header: `page W×H`, then
 * `text x y …` and `line x1 y1 x2 y2` in drawing order. It is no PDF a viewer reads.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val out = StringBuilder("%PDF-1.4 stand-in\n")

    private class Recorder(val log: StringBuilder) : Canvas() {
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            log.append("text $x $y $text\n")
        }

        override fun drawLine(startX: Float, startY: Float, stopX: Float, stopY: Float, paint: Paint) {
            log.append("line $startX $startY $stopX $stopY\n")
        }
    }

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        out.append("page ${info.pageWidth}×${info.pageHeight}\n")
        return PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }.newInstance(Recorder(out), info)
    }

    /**
     * finishPage and close do nothing here, whereas the real PdfDocument checks that a page is
     * current and unfinished, and throws on any use after close.
     */
    @Implementation
    fun finishPage(page: PdfDocument.Page) = Unit

    @Implementation
    fun writeTo(stream: OutputStream) = stream.write(out.toString().toByteArray())

    @Implementation
    fun close() = Unit
}
