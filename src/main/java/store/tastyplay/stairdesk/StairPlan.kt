/*
 * Models a stair flight, deriving step sizes, timber volume, cost and geometry from the stored
 * fields on each access, and serialises only the stored fields to JSON.
 */
package store.tastyplay.stairdesk

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.time.LocalDate
import kotlin.math.atan2
import kotlin.math.hypot
import org.json.JSONObject

data class StairPlan(
    val id: String,
    val title: String,
    val date: LocalDate,
    val height: BigDecimal,
    val run: BigDecimal,
    val risers: Int,
    val width: BigDecimal,
    val thickness: BigDecimal,
    val price: BigDecimal,
    val note: String
) {
    /**
     * One fewer tread than risers; risers of 1 gives 0, and going and pieceVolume then throw
     * ArithmeticException on division by zero.
     */
    val treads: Int get() = risers - 1
    val rise: BigDecimal get() = height.divide(BigDecimal(risers), MathContext.DECIMAL128)
    val going: BigDecimal get() = run.divide(BigDecimal(treads), MathContext.DECIMAL128)
    // Cubic millimetres to cubic metres
    val totalVolume: BigDecimal get() = width.multiply(run).multiply(thickness).divide(BigDecimal("1000000000"))
    val pieceVolume: BigDecimal get() = totalVolume.divide(BigDecimal(treads), MathContext.DECIMAL128)
    /**
     * Example: 1000 × 2500 × 40 mm is 0.1 m³, and at price 850 that is 85.00 after rounding half
     * up.
     */
    val cost: BigDecimal get() = totalVolume.multiply(price).setScale(2, RoundingMode.HALF_UP)
    /**
     * Pitch in degrees, from rise over going.
     */
    val stepAngle: Double get() = Math.toDegrees(atan2(rise.toDouble(), going.toDouble()))
    /**
     * Straight-line length from height and run.
     */
    val levelDiagonal: Double get() = hypot(height.toDouble(), run.toDouble())

    /**
     * Decimals are written with toPlainString, so no exponent notation appears in the JSON.
     */
    fun json(): JSONObject = JSONObject()
        .put("id", id)
        .put("title", title)
        .put("date", date.toString())
        .put("height", height.toPlainString())
        .put("run", run.toPlainString())
        .put("risers", risers)
        .put("width", width.toPlainString())
        .put("thickness", thickness.toPlainString())
        .put("price", price.toPlainString())
        .put("note", note)
}
