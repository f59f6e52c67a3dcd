/*
 * Turns a StairPlan into a side view and dimension text for three targets: an on-screen Canvas, an
 * SVG file and a one-page A4 PDF. stairLines works in plan millimetres and maps the shape into a
 * box of any size, so the three outputs share one shape and differ only in box size and offsets.
 * stairDimensions supplies the text lines that the SVG and the PDF both print.
 */
package store.tastyplay.stairdesk

import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream
import java.util.Locale

/**
 * The side view to scale in a w×h box, y downwards, as segments (x1, y1, x2, y2): the lower floor,
 * the upper floor (the last level), then N risers of h and N−1 treads of b.
 */
fun StairPlan.stairLines(w: Float, h: Float): List<FloatArray> {
    val length = run.toFloat()
    val high = height.toFloat()
    // The margin is 10% of the larger dimension on every side. With L=3900 and H=2720 it is 390
    // mm.
    val margin = 0.1f * maxOf(length, high)
    // The smaller factor wins, so the aspect ratio is kept. For an 800×500 box,
    // 800/(3900+780)=0.171 and 500/(2720+780)=0.143, so the drawing is bound by height and leaves
    // spare width on the right.
    val scale = minOf(w / (length + 2 * margin), h / (high + 2 * margin))
    val b = going.toFloat()
    val r = rise.toFloat()
    fun line(x1: Float, y1: Float, x2: Float, y2: Float) =
        floatArrayOf((x1 + margin) * scale, h - (y1 + margin) * scale, (x2 + margin) * scale, h - (y2 + margin) * scale)
    // The lower floor spans the full width including both margins. The upper floor starts at x=L,
    // y=H and runs into the right margin. Riser i rises at x=i·b; tread i lies at height (i+1)·h.
    // With N=17 and b=243.75, the last riser stands at 16·243.75=3900=L and ends at H, meeting the
    // upper floor.
    return listOf(line(-margin, 0f, length + margin, 0f), line(length, high, length + margin, high)) +
        (0 until risers).map { line(it * b, it * r, it * b, (it + 1) * r) } +
        (0 until treads).map { line(it * b, (it + 1) * r, (it + 1) * b, (it + 1) * r) }
}

/**
 * Four text lines. levelDiagonal is converted to BigDecimal so stairMm can format it like the
 * other sizes.
 */
fun StairPlan.stairDimensions(): List<String> = listOf(
    "H=${stairMm(height)} мм · L=${stairMm(run)} мм · N=$risers подъёмов · $treads ступеней",
    "h=H/N=${stairMm(rise)} мм · b=L/(N−1)=${stairMm(going)} мм",
    "Угол arctg(h/b): ${"%.2f".format(Locale("ru"), stepAngle)}°",
    "Диагональ между уровнями ${stairMm(levelDiagonal.toBigDecimal())} мм — не размер косоура",
)

@Composable
fun StairPreview(plan: StairPlan) {
    // The theme color is read here, because the Canvas draw block is not composable.
    val color = MaterialTheme.colorScheme.primary
    // The content description lets screen readers announce the counts, since the drawing has no
    // text.
    Canvas(Modifier.fillMaxWidth().height(200.dp).semantics { contentDescription = "Схема: ${plan.risers} подъёмов, ${plan.treads} ступеней" }) {
        // Each segment is drawn 3 px wide in the theme's primary color.
        plan.stairLines(size.width, size.height).forEach { drawLine(color, Offset(it[0], it[1]), Offset(it[2], it[3]), 3f) }
    }
}

fun StairPlan.stairSvg(): ByteArray {
    // The drawing fills an 800×500 area at the top of the 640-high image.
    val lines = stairLines(800f, 500f).joinToString("\n") { "<line x1=\"${it[0]}\" y1=\"${it[1]}\" x2=\"${it[2]}\" y2=\"${it[3]}\"/>" }
    // The text starts at y=540 and steps 24, so the four lines end at 612, inside the 640 height.
    val text = stairDimensions().withIndex().joinToString("\n") { "<text x=\"20\" y=\"${540 + it.index * 24}\">${it.value}</text>" }
    // The stroke is set once on the group, so every line shares it.
    return """<?xml version="1.0" encoding="UTF-8"?>
<svg xmlns="http://www.w3.org/2000/svg" width="800" height="640" viewBox="0 0 800 640" font-family="sans-serif" font-size="16">
<g stroke="#333" stroke-width="2">
$lines
</g>
$text
</svg>
""".toByteArray()
}

/** One A4 page: title and date, the side view, the dimensions, the table of treads, volume, cost and the notes. */
fun StairPlan.stairPdf(): ByteArray {
    val document = PdfDocument()
    try {
        // 595×842 points is an A4 page at 72 points per inch.
        val page = document.startPage(PdfDocument.PageInfo.Builder(595, 842, 1).create())
        val canvas = page.canvas
        // The title uses a copy of this paint with a larger size, so the body text keeps 10.
        val text = Paint().apply { textSize = 10f }
        val stroke = Paint().apply { strokeWidth = 1.5f }
        canvas.drawText(title, 40f, 50f, Paint(text).apply { textSize = 16f })
        canvas.drawText("Дата: $date", 40f, 68f, text)
        // The drawing box is 515×220, offset by 40 and 80, so it covers x 40–555 and y 80–300
        // before the text starts at 320.
        stairLines(515f, 220f).forEach { canvas.drawLine(it[0] + 40, it[1] + 80, it[2] + 40, it[3] + 80, stroke) }
        var y = 320f
        val sizes = listOf(
            "Ступень W×b×T: ${stairMm(width)}×${stairMm(going)}×${stairMm(thickness)} мм · объём одной ${stairCubic(pieceVolume)} м³",
            "Объём $treads ступеней ${stairCubic(totalVolume)} м³ · по цене ${price.deskMoney()}/м³: ${cost.deskMoney()}",
        )
        (stairDimensions() + sizes).forEach { canvas.drawText(it, 40f, y, text); y += 14 }
        canvas.drawText("Ступень · верх над нижним полом, мм · передний край от первого подъёма, мм", 40f, y + 10, text)
        // Rows run in columns of 20, 12 points apart and 180 points wide. Tread 1 sits at (40,
        // y+24) and tread 21 at (220, y+24); the most treads, 59, need three columns, the last
        // starting at x=400.
        for (i in 1..treads) {
            // Tread i's top is i·h above the lower floor and its front edge is (i−1)·b from the
            // first riser. With h=160 and b=243.75, tread 2 reads 320 and 243.75.
            val row = "$i · ${stairMm(rise * i.toBigDecimal())} · ${stairMm(going * (i - 1).toBigDecimal())}"
            canvas.drawText(row, 40f + (i - 1) / 20 * 180, y + 24 + (i - 1) % 20 * 12, text)
        }
        // 280 points clears a full column of 20 rows, whose last one ends 252 below the header.
        y += 280
        // Each notice is split into pieces of up to 90 characters that end at whitespace or at the
        // end of the text, then trimmed.
        listOf(STAIR_CONVENTION, STAIR_SCOPE).flatMap { Regex(".{1,90}(\\s|$)").findAll(it).map { line -> line.value.trim() }.toList() }
            .forEach { canvas.drawText(it, 40f, y, text); y += 13 }
        document.finishPage(page)
        // The page must be finished before writeTo. The finally block closes the document even
        // when drawing throws.
        return ByteArrayOutputStream().also(document::writeTo).toByteArray()
    } finally {
        document.close()
    }
}
