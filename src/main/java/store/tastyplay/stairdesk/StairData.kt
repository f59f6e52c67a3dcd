/*
 * Keeps a book of straight-stair variants as a JSON object holding schema 1, a fixed package
 * string and a "variants" array of at most 200 plans with distinct ids. stairPlan reads and
 * range-checks one entry field by field, stairPlans maps the whole array through it, and
 * stairBookValid checks the book around that. StairBook.load checks either a stored book or a
 * fresh stairSeed. stairPut and stairRemove rebuild the array on a copy of the book, and stairCsv
 * turns plans into rows with comma decimals for deskCsv.
 */
package store.tastyplay.stairdesk

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

const val STAIR_SCOPE = "Только геометрия прямого марша. Носик, пропил, подступенки, косоуры и площадки в ведомость не входят. Нагрузки и строительные нормы не проверяются."

const val STAIR_CONVENTION = "Верхний этаж — последний уровень: N подъёмов и N−1 отдельных ступеней. h=H/N; b=L/(N−1)."

/**
 * The pattern is checked first so parse only sees four-digit years; an impossible day such as
 * 2024-02-30 still throws inside LocalDate.parse.
 */
fun stairDate(text: String): LocalDate {
    require(text.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) { "Дата нужна в формате ГГГГ-ММ-ДД" }
    return LocalDate.parse(text).also {
        require(it.year in 1900..2100) { "Даты поддерживаются в 1900–2100 годах" }
    }
}

/**
 * The bounds arrive as strings and become BigDecimal, so the comparison is exact; a null from
 * deskNumber fails the same check.
 */
fun stairNumber(text: String, low: String, high: String): BigDecimal {
    val value = deskNumber(text)
    check(value != null && value >= BigDecimal(low) && value <= BigDecimal(high)) {
        "Число должно быть от $low до $high, до 3 знаков после запятой"
    }
    return value
}

fun stairPlan(json: JSONObject): StairPlan {
    val id = json.getString("id")
    // The round trip refuses non-canonical ids, such as ones with uppercase hex letters, because
    // UUID.toString prints lowercase.
    require(UUID.fromString(id).toString() == id)
    val title = json.getString("title")
    // Checks run before trim, so a title of only spaces fails isNotBlank, and the stored title is
    // trimmed.
    require(title.isNotBlank() && title.length <= 100 && title.none(Char::isISOControl)) { "Название: 1–100 знаков" }
    // Going through toString refuses fractions: 12 gives "12", but 12.5 gives "12.5" and then
    // null. A quoted "12" fails the cast.
    val risers = (json.get("risers") as? Number)?.toString()?.toIntOrNull()
        ?: error("Подъёмы — целое число")
    require(risers in 2..60) { "Количество подъёмов: 2–60" }
    val note = json.getString("note")
    // Newline and tab are the only control characters allowed, and the length limit applies before
    // trimming.
    require(note.length <= 1200 && note.none { it.isISOControl() && it != '\n' && it != '\t' })
    return StairPlan(
        id,
        title.trim(),
        stairDate(json.getString("date")),
        stairNumber(json.getString("height"), "100", "20000"),
        stairNumber(json.getString("run"), "100", "60000"),
        risers,
        stairNumber(json.getString("width"), "100", "5000"),
        stairNumber(json.getString("thickness"), "1", "200"),
        stairNumber(json.getString("price"), "0", "100000000"),
        note.trim(),
    )
}

fun stairSeed(): JSONObject =
    JSONObject().put("schema", 1).put("package", "store.tastyplay.stairdesk").put("variants", JSONArray())

fun stairPlans(root: JSONObject): List<StairPlan> =
    root.getJSONArray("variants").let { array -> (0 until array.length()).map { stairPlan(array.getJSONObject(it)) } }

fun stairBookValid(root: JSONObject) {
    // Uses the same Number-to-int path as risers, so a schema of 1.0 becomes "1.0" and is refused.
    require((root.get("schema") as? Number)?.toString()?.toIntOrNull() == 1 && root.getString("package") == "store.tastyplay.stairdesk")
    val items = root.getJSONArray("variants")
    // The count limit is checked before every entry is parsed.
    require(items.length() <= 200)
    val list = stairPlans(root)
    require(list.map { it.id }.distinct().size == list.size)
}

fun stairPut(root: JSONObject, plan: StairPlan): JSONObject {
    val old = stairPlans(root)
    // A plan with an existing id replaces that entry; otherwise it is appended.
    val replace = old.any { it.id == plan.id }
    // Replacing an entry is still allowed when the book already holds 200.
    require(replace || old.size < 200) { "Достигнут лимит 200 вариантов" }
    val next = if (replace) old.map { if (it.id == plan.id) plan else it } else old + plan
    // Parsing the string form leaves the caller's root untouched and keeps its other keys; the
    // result is checked again before it is returned.
    return JSONObject(root.toString()).put("variants", JSONArray().apply { next.forEach { put(it.json()) } })
        .also(::stairBookValid)
}

fun stairRemove(root: JSONObject, id: String): JSONObject =
    JSONObject(root.toString()).put("variants", JSONArray().apply { stairPlans(root).filter { it.id != id }.forEach { put(it.json()) } })

/**
 * Rounds to three places, then drops trailing zeros: 266.66666 gives "266,667" and 250.000 gives
 * "250".
 */
fun stairMm(value: BigDecimal): String = value.setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString().replace('.', ',')

fun stairCubic(value: BigDecimal): String = value.setScale(6, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString().replace('.', ',')

fun stairCsv(plans: List<StairPlan>): ByteArray {
    val rows = mutableListOf<List<String>>()
    rows += listOf("Вариант", "Дата", "ВысотаHмм", "ДлинаLмм", "ПодъёмыN", "СтупениN-1", "Ширинамм", "Глубинамм", "Высота подъемамм", "Толщинамм", "Объем ступенейм3", "Цена за м3руб", "Оценка по цене руб", "Примечание")
    plans.forEach {
        rows += listOf(
            it.title, it.date.toString(), it.height.toPlainString(), it.run.toPlainString(), it.risers.toString(), it.treads.toString(),
            it.width.toPlainString(), stairMm(it.going), stairMm(it.rise), it.thickness.toPlainString(), stairCubic(it.totalVolume),
            it.price.toPlainString(), it.cost.toPlainString(), it.note,
        )
    }
    return deskCsv(rows)
}

/** Handed to rememberDeskBook: the stored book brought to schema 1 and checked, or stairSeed() while nothing is stored. */
object StairBook {
    /**
     * A stored book that breaks any rule throws here instead of being loaded.
     */
    fun load(stored: JSONObject?): JSONObject = (stored ?: stairSeed()).also(::stairBookValid)

    /** Schema 1 is the only schema so far: a stored book is already current, and stairBookValid refuses any other. */
    fun migrate(stored: JSONObject): JSONObject = stored
}
