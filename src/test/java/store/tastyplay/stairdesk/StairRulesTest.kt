/*
 * Tests the plan and book rules directly, without the UI: JSON parsing and validation,
 * replace-or-append into a book, number parsing and millimetre formatting, and the CSV, SVG and
 * PDF exports. The tests run under the AndroidJUnit4 runner. The PDF checks read the text log that
 * ShadowPdfDocument writes instead of a real PDF.
 */
package store.tastyplay.stairdesk

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StairRulesTest {
    /**
     * With these sizes and 17 risers, h = 2720/17 = 160 and b = 3900/16 = 243.75. A new random id
     * on each call keeps plans distinct unless an id is passed in.
     */
    private fun plan(title: String = "Дача", risers: Int = 17, id: String = deskId()) = StairPlan(
        id, title, LocalDate.of(2026, 12, 16), "2720".toBigDecimal(), "3900".toBigDecimal(), risers,
        "900".toBigDecimal(), "40".toBigDecimal(), "15000".toBigDecimal(), "",
    )

    /**
     * Passes on any thrown error; it does not check which one.
     */
    private fun refused(block: () -> Unit) = assertTrue(runCatching(block).isFailure)

    private fun book(vararg plans: StairPlan) = stairSeed().put("variants", JSONArray(plans.map { it.json() }))

    @Test
    fun stairPlanRefusesBrokenFields() {
        val good = plan().json()
        // A plan survives the round trip to JSON and back when the same id is reused.
        assertEquals(plan(id = good.getString("id")), stairPlan(good))
        listOf<(JSONObject) -> Unit>(
            { it.put("id", it.getString("id").uppercase()) },
            { it.put("title", "  ") },
            { it.put("risers", 12.0) },
            { it.put("risers", "12") },
            { it.put("risers", 1) },
            { it.put("note", "a\u0007b") },
            { it.put("date", "2026-1-5") },
            { it.put("date", "2101-01-01") },
            { it.put("height", "99,999") },
        ).forEach { change -> refused { stairPlan(JSONObject(good.toString()).also(change)) } }
    }

    @Test
    fun stairBookValidRefusesOtherBooks() {
        val one = plan()
        stairBookValid(book(one))
        listOf<(JSONObject) -> Unit>(
            { it.put("schema", 2) },
            { it.put("schema", "1") },
            { it.put("package", "other.app") },
            { it.put("variants", JSONArray(listOf(one.json(), one.json()))) },
            { it.put("variants", JSONArray(List(201) { plan().json() })) },
            { it.put("variants", JSONArray().put(JSONObject())) },
        ).forEach { change -> refused { stairBookValid(book().also(change)) } }
    }

    @Test
    fun stairPutReplacesByIdAndStopsAppendingAt200() {
        val first = plan()
        // Putting the same id twice leaves one plan, holding the second version.
        val replaced = stairPut(stairPut(book(), first), first.copy(risers = 16))
        assertEquals(listOf(16), stairPlans(replaced).map { it.risers })
        val full = book(*Array(200) { plan() })
        refused { stairPut(full, plan()) }
        val last = stairPlans(full).last()
        // A full book still accepts a replacement under an existing id, and the plan keeps its
        // last position.
        assertEquals("Новое", stairPlans(stairPut(full, last.copy(title = "Новое"))).last().title)
    }

    @Test
    fun numbersAndMillimetres() {
        // A comma or a dot is accepted and surrounding spaces are trimmed; more than three
        // decimals, a sign, an exponent, an empty string or a value above the maximum are refused.
        assertEquals("0.5".toBigDecimal(), stairNumber("0,5", "0", "1"))
        assertEquals("100.125".toBigDecimal(), stairNumber(" 100.125 ", "100", "200"))
        listOf("1,2345", "-1", "1e3", "", "201").forEach { refused { stairNumber(it, "0", "200") } }
        assertEquals("176,471", stairMm("176.4705882".toBigDecimal()))
        assertEquals("250", stairMm("250.000".toBigDecimal()))
        // 0.0005 becomes 0,001, so halves round up; "250.000" loses its trailing zeros.
        assertEquals("0,001", stairMm("0.0005".toBigDecimal()))
    }

    @Test
    fun csvHasTheHeaderAndOneRowAPlan() {
        val rows = String(stairCsv(listOf(plan("Дача; старая"), plan("Гараж")))).trim().lines()
        assertEquals(3, rows.size)
        assertTrue(rows[0].startsWith("\uFEFFВариант;Дата;ВысотаHмм"))
        // The title containing ";" is quoted. The 17 risers give 16 treads, with b 243,75 and h
        // 160.
        assertTrue(rows[1].startsWith("\"Дача; старая\";2026-12-16;2720;3900;17;16;900;243,75;160;40;0,1404;15000;2106.00;"))
    }

    @Test
    fun svgDrawsTheTreadsWithTheDimensions() {
        val svg = String(plan(risers = 16).stairSvg())
        assertTrue(svg.startsWith("<?xml") && svg.trim().endsWith("</svg>"))
        // With 16 risers: h = 2720/16 = 170 and b = 3900/15 = 260, drawn as 2 + 16 + 15 lines.
        assertEquals(2 + 16 + 15, Regex("<line ").findAll(svg).count())
        assertTrue("h=H/N=170 мм · b=L/(N−1)=260 мм" in svg && "15 ступеней" in svg)
    }

    @Test
    fun pdfCarriesTheDimensionsAndATableRowATread() {
        val pdf = String(plan().stairPdf())
        assertTrue(pdf.startsWith("%PDF-"))
        assertTrue("h=H/N=160 мм · b=L/(N−1)=243,75 мм" in pdf && "0,1404 м³" in pdf && "2\u00A0106,00 ₽" in pdf)
        val rows = Regex("text [\\d.]+ [\\d.]+ (\\d+) · ([\\d,]+) · ([\\d,]+)\n").findAll(pdf).map { it.groupValues.drop(1) }.toList()
        assertEquals(16, rows.size)
        // Row i pairs i·h with (i−1)·b: 16·160 = 2560 and 15·243.75 = 3656.25.
        assertEquals(listOf("16", "2560", "3656,25"), rows.last())
        assertEquals(2 + 17 + 16, Regex("\nline ").findAll(pdf).count())
    }
}
