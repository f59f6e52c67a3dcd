/*
 * The single screen of the stair calculator, with three tabs over one DeskBook whose document
 * holds the saved plans. The plans are read from the document on every recomposition, so each
 * save, delete or import that replaces book.document flows straight into the list, the open plan
 * and the dialogs. Edits go through StairEditor and store. Deletes and imports wait in nullable
 * state (remove, pending) until the user confirms. PDF, SVG and CSV exports pass through paid,
 * which asks ProUi for a licence first; the JSON backup is free.
 */
package store.tastyplay.stairdesk

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.util.Locale
import org.json.JSONObject

@Composable
fun StairApp() {
    // The context is used for toasts, the content resolver and starting activities.
    val context = LocalContext.current
    // The cast throws unless this runs inside a ComponentActivity. ProUi.guard needs the activity
    // itself.
    val activity = context as ComponentActivity
    // rememberDeskBook keeps a single book for the composition, so these loaders run only when it
    // is first created.
    val book = rememberDeskBook(StairBook::load, StairBook::migrate)
    val export = rememberDeskExporter()
    // Recomputed from book.document on every recomposition, so the list, the counts and the open
    // plan follow each save.
    val plans = stairPlans(book.document)
    // Tab 0 is the plans list, 1 is the formulas and any other value is the backup tab.
    var tab by remember { mutableIntStateOf(0) }
    // Only the id is kept, not the plan, so after an edit the detail view shows the saved version.
    var openId by remember { mutableStateOf<String?>(null) }
    // This is looked up again on every recomposition. If the plan is deleted or an import replaces
    // the book, open becomes null and the list is shown.
    val open = plans.firstOrNull { it.id == openId }
    // The query is remembered at this level, so it survives opening a plan and going back.
    var query by remember { mutableStateOf("") }
    var editing by remember { mutableStateOf(false) }
    // Read together with editing: null means a new plan, and otherwise the plan whose id the saved
    // result keeps.
    var editable by remember { mutableStateOf<StairPlan?>(null) }
    // A non-null value shows the delete confirmation for that plan.
    var remove by remember { mutableStateOf<StairPlan?>(null) }
    // A checked imported book waits here for confirmation; a non-null value shows the replace
    // dialog.
    var pending by remember { mutableStateOf<JSONObject?>(null) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null || book.locked) return@rememberLauncherForActivityResult
        runCatching {
            // A null stream from the resolver becomes an error with its own message; use closes
            // the stream in both cases.
            val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    // The size check runs before each write, so nothing past the limit is
                    // buffered: a file of exactly 2_000_000 bytes passes, and one more byte fails
                    // the require and falls into onFailure.
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Backups larger than 2 MB are rejected
                    require(out.size() + read <= 2_000_000)
                    out.write(buffer, 0, read)
                }
                out.toByteArray()
            } ?: error("Копия недоступна")
            // Bytes are decoded as UTF-8, and malformed JSON throws into onFailure.
            val item = JSONObject(String(bytes, Charsets.UTF_8))
            // Validation runs before the result reaches pending, so the confirm dialog only
            // appears for a book that passed the check, and a bad file leaves the current plans
            // untouched.
            stairBookValid(item)
            // The parsed object itself becomes pending; it is not rebuilt.
            item
        }.onSuccess { pending = it }.onFailure {
            // Whatever the cause, the same message is shown, since the current book is unchanged.
            context.deskToast("Копия не прочитана. Текущие варианты сохранены.")
        }
    }

    // Returns false on failure, so callers keep the editor or dialog open. The exception's message
    // is shown when there is one.
    fun store(plan: StairPlan): Boolean =
        runCatching { book.save(stairPut(book.document, plan)) }
            .onFailure { context.deskToast(it.message ?: "Вариант не сохранён") }
            .getOrDefault(false)

    // The output lambda runs only after guard allows it, so no file is built without a licence.
    // export with false sends the file rather than viewing it.
    fun paid(feature: String, output: () -> DeskOutput) = ProUi.guard(activity, feature) {
        // The output lambda is evaluated inside runCatching, so a failure while building the PDF,
        // SVG or CSV ends in the toast instead of a crash.
        runCatching { export(output(), false) }.onFailure { context.deskToast(it.message ?: "Документ не создан; вариант сохранён") }
    }

    DeskLayout(
        title = "Лестница по размерам",
        subtitle = "Прямой марш · ступени и схема",
    ) {
        // The load error stays above the tabs whichever tab is open.
        if (book.error.isNotBlank()) DeskNotice(book.error)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            // Each button sets tab to its position, which the when below maps to content.
            listOf("Варианты", "Формулы", "Копия").forEachIndexed { index, title ->
                TextButton(onClick = { tab = index }) { Text(title) }
            }
        }
        // weight(1f) gives the scrolling area the remaining height, so the header and tab row stay
        // fixed.
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
            when (tab) {
                0 -> {
                    if (open == null) {
                        // Creation stops at 200 plans and while the book is locked. At 200 the
                        // button is disabled, but imported and existing plans remain.
                        DeskAction(
                            "Новый вариант",
                            enabled = !book.locked && plans.size < 200,
                        ) {
                            // A null editable tells the editor to start from the example values
                            // and a new id.
                            editable = null; editing = true
                        }
                        DeskField("Найти вариант", query, { query = it })
                        // The count covers all plans, not only those that match the query.
                        Text("Вариантов: ${plans.size} из 200", fontSize = 13.sp)
                        if (plans.isEmpty()) DeskNotice("Задайте высоту между уровнями, горизонтальную длину марша и число подъёмов. Расчёт и сохранение вариантов бесплатны.")
                        // Plans are listed in reverse document order. The search is
                        // case-insensitive over title and note, and an empty query matches every
                        // plan.
                        plans.asReversed().filter { (it.title + " " + it.note).contains(query, true) }.forEach { plan ->
                            Card(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
                                Column(Modifier.padding(12.dp)) {
                                    Text(plan.title, fontSize = 19.sp)
                                    Text("${plan.date} · H=${stairMm(plan.height)} мм · L=${stairMm(plan.run)} мм", fontSize = 13.sp)
                                    Text(
                                        "${plan.risers} подъёмов; ${plan.treads} ступеней · h=${stairMm(plan.rise)} мм; b=${stairMm(plan.going)} мм",
                                        fontSize = 13.sp,
                                    )
                                    // Only the id is stored; open is then looked up from the
                                    // current plans.
                                    DeskAction("Открыть расчёт", onClick = { openId = plan.id })
                                }
                            }
                        }
                        DeskNotice(STAIR_CONVENTION)
                        DeskNotice(STAIR_SCOPE)
                    } else {
                        // Going back clears only openId; the query and the list scroll position
                        // are kept in state.
                        TextButton(onClick = { openId = null }) { Text("← К вариантам") }
                        Text(open.title, Modifier.padding(vertical = 5.dp), fontSize = 21.sp)
                        // The preview shares stairLines with the SVG and PDF exports, so all three
                        // show the same shape.
                        StairPreview(open)
                        // The ru locale prints the angle with a decimal comma, matching the rest
                        // of the text.
                        DeskNotice("Подъём h=${stairMm(open.rise)} мм\nГлубина b=${stairMm(open.going)} мм\nШирина W=${stairMm(open.width)} мм\nУгол линии ступеней arctg(h/b): ${"%.2f".format(Locale("ru"), open.stepAngle)}°")
                        DeskNotice("Горизонтальные ступени: ${open.treads} шт.\nРазмер одной: ${stairMm(open.width)}×${stairMm(open.going)}×${stairMm(open.thickness)} мм\nОбъём всех: ${stairCubic(open.totalVolume)}м³\nПо вашей цене ${open.price.deskMoney()}/м³: ${open.cost.deskMoney()}")
                        // A zero price makes the cost line read as 0. This note explains that
                        // figure.
                        if (open.price.signum() == 0) Text("Цена не указана: оценка по цене равна 0.", fontSize = 13.sp)
                        // The note appears only when it has non-blank text.
                        open.note.takeIf(String::isNotBlank)?.let { Text(it, Modifier.padding(vertical = 6.dp), fontSize = 14.sp) }
                        DeskAction("Чертёж и ведомость PDF · PRO") {
                            paid("Чертёж PDF") {
                                // The file name uses at most the first 8 characters of the id.
                                DeskOutput("stair-${open.id.take(8)}.pdf", "application/pdf", open.stairPdf())
                            }
                        }
                        DeskAction("Векторный чертёж SVG · PRO") {
                            paid("Чертёж SVG") {
                                DeskOutput("stair-${open.id.take(8)}.svg", "image/svg+xml", open.stairSvg())
                            }
                        }
                        DeskAction("Ведомость CSV · PRO") {
                            paid("Ведомость CSV") {
                                // The single-plan sheet reuses stairCsv with a one-item list, so
                                // its columns match the export of all plans.
                                DeskOutput("stair-${open.id.take(8)}.csv", "text/csv", stairCsv(listOf(open)))
                            }
                        }
                        // Passing the open plan prefills the editor and keeps its id, so stairPut
                        // replaces that plan instead of adding one.
                        DeskAction("Изменить размеры", enabled = !book.locked) { editable = open; editing = true }
                        // This only opens the confirmation dialog; nothing is deleted until it is
                        // confirmed.
                        TextButton(onClick = { remove = open }, enabled = !book.locked) { Text("Удалить вариант") }
                        DeskNotice(STAIR_CONVENTION)
                        DeskNotice(STAIR_SCOPE)
                    }
                }
                // Static help text; no state is read except the shared notices.
                1 -> {
                    DeskNotice(STAIR_CONVENTION)
                    DeskNotice("H — общая высота между уровнями, L — горизонтальная длина марша, N — число одинаковых подъёмов. Верхний уровень — пол: отдельная верхняя ступень не добавляется.")
                    DeskNotice("Ведомость считает только N−1 одинаковых прямоугольных ступеней: ширина W, глубина b, толщина T. Общий объём=W×L×T/1 000 000 000м³, если размеры в мм. Оценка по цене=объём×введённая цена за м³.")
                    DeskNotice("h и b показаны с округлением до 0,001 мм; объём — до 0,000001 м³. Внутренний расчёт сохраняет большую точность. Угол arctg(h/b) относится к линии одинаковых точек ступеней. Диагональ между уровнями не выдаётся за размер косоура.")
                    DeskNotice(STAIR_SCOPE)
                    // These ranges repeat the bounds passed to stairNumber and the riser check in
                    // StairEditor; change them together.
                    DeskNotice("Поддерживаются H 100–20000 мм, L 100–60000 мм, N 2–60, W 100–5000 мм, T 1–200 мм. Цена — 0–100 млн ₽/м³. До200 вариантов и2МБ в книге; даты 1900–2100. Введённые числа не являются рекомендацией по размерам.")
                }
                else -> {
                    DeskNotice("Полная JSON-копия бесплатна: размеры, даты, названия, заметки и ваши цены всех вариантов. Файл не зашифрован; храните его в личной папке. Покупка PRO копируется отдельно в панели оплаты.")
                    DeskAction("Сохранить полную копию JSON") {
                        // backup reads the stored file even while the book is locked, so a damaged
                        // file can still be copied out as it is. A failure in reading or in the
                        // export shows the same toast.
                        runCatching { export(DeskOutput("stair-desk-book.json", "application/json", book.backup()), false) }
                            .onFailure { context.deskToast("Не удалось прочитать исходный файл") }
                    }
                    DeskAction("Импортировать копию", enabled = !book.locked) {
                        // Several MIME types are accepted, since document providers may label a
                        // JSON file as text or as generic bytes.
                        launcher.launch(arrayOf("application/json", "text/plain", "application/octet-stream"))
                    }
                    DeskNotice("Импорт заменяет все варианты после подтверждения. Сначала сохраните текущую копию. Максимальный размер 2 МБ. Импорт не открывает PRO.")
                    // All plans are exported regardless of the search query.
                    DeskAction("Все варианты в CSV · PRO", enabled = !book.locked) {
                        paid("Общая ведомость CSV") {
                            DeskOutput("all-stair-variants.csv", "text/csv", stairCsv(plans))
                        }
                    }
                    // A missing browser makes startActivity throw, and that becomes a toast.
                    DeskAction("Условия и конфиденциальность") {
                        runCatching {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.example/stair-desk-privacy")))
                        }.onFailure { context.deskToast("Не удалось открыть браузер") }
                    }
                    Text("Поддержка: support@apps.example\nAndroidX и Jetpack Compose: Apache License 2.0. Версия 1.0.0.", Modifier.padding(vertical = 12.dp), fontSize = 13.sp)
                }
            }
        }
    }

    // The editor dialog is composed after the layout, so it appears over it.
    if (editing) {
        // The editor receives the plan to edit or null, a dismiss callback and a save callback
        // that gets the parsed plan.
        StairEditor(editable, { editing = false }) { plan ->
            if (store(plan)) {
                // The editor closes and jumps to the plan only when the save succeeded. Otherwise
                // it stays open with the user's input.
                openId = plan.id; editing = false; tab = 0
            }
        }
    }
    // The dialog stays open if saving fails. On success openId is cleared, since the plan no
    // longer exists.
    remove?.let { plan ->
        AlertDialog(
            onDismissRequest = { remove = null },
            title = { Text("Удалить вариант?") },
            text = { Text("${plan.title}\nРазмеры и заметка будут удалены из приложения. Ранее экспортированные файлы сохранятся.") },
            confirmButton = { TextButton(onClick = { if (book.save(stairRemove(book.document, plan.id))) { remove = null; openId = null } }) { Text("Удалить") } },
            dismissButton = { TextButton(onClick = { remove = null }) { Text("Отмена") } },
        )
    }
    // Confirming saves the imported object as the whole book, replacing every current plan.
    pending?.let { item ->
        AlertDialog(
            onDismissRequest = { pending = null },
            title = { Text("Заменить все варианты?") },
            text = { Text("В копии ${stairPlans(item).size} вариантов; текущие ${plans.size} будут заменены. Сохраните свою копию перед продолжением.") },
            confirmButton = { TextButton(onClick = { if (book.save(item)) { pending = null; openId = null; tab = 0 } }) { Text("Импортировать") } },
            dismissButton = { TextButton(onClick = { pending = null }) { Text("Отмена") } },
        )
    }
}

/**
 * A form for a new plan or an edit. Every field is a string, so partial input can be typed, and
 * parsing happens only on submit. A successful parse hands the plan to save, which decides whether
 * to close the form; any failure shows its message as a toast and leaves the input as it was.
 */
@Composable
private fun StairEditor(plan: StairPlan?, dismiss: () -> Unit, save: (StairPlan) -> Unit) {
    val context = LocalContext.current
    // A new plan starts with a default title; an edit starts with the stored one.
    var title by remember { mutableStateOf(plan?.title ?: "Моя лестница") }
    // LocalDate.toString gives ISO yyyy-MM-dd, which is 10 characters, matching the cut applied by
    // the date field.
    var date by remember { mutableStateOf((plan?.date ?: LocalDate.now()).toString()) }
    // toPlainString keeps values such as 2.72E+3 from appearing in exponent form inside the field.
    var height by remember { mutableStateOf(plan?.height?.toPlainString() ?: "2720") }
    var run by remember { mutableStateOf(plan?.run?.toPlainString() ?: "3900") }
    // Defaults H=2720, L=3900, N=17 give h=2720/17=160 mm, 16 treads and b=3900/16=243.75 mm. With
    // W=900 and T=40 the volume is 900×3900×40 mm³ = 0.1404 m³.
    var risers by remember { mutableStateOf((plan?.risers ?: 17).toString()) }
    var width by remember { mutableStateOf(plan?.width?.toPlainString() ?: "900") }
    var thickness by remember { mutableStateOf(plan?.thickness?.toPlainString() ?: "40") }
    // A price of 0 is allowed; the detail view then explains that the cost is 0.
    var price by remember { mutableStateOf(plan?.price?.toPlainString() ?: "0") }
    var note by remember { mutableStateOf(plan?.note ?: "") }
    // Each bound check throws with a message, so the first invalid field stops the build and its
    // message becomes the toast.
    val submit: () -> Unit = {
        runCatching {
            // Risers must parse as an integer in 2..60. The field keeps only two characters, so
            // values above 99 cannot be typed at all.
            val count = risers.toIntOrNull()?.takeIf { it in 2..60 } ?: error("Подъёмов должно быть 2–60, целое число")
            // The new plan is turned into JSON and read back, so the saved plan is whatever its
            // JSON form parses to. Any parse error becomes the toast.
            StairPlan(
                plan?.id ?: deskId(),
                title.trim(),
                stairDate(date),
                stairNumber(height, "100", "20000"),
                stairNumber(run, "100", "60000"),
                count,
                stairNumber(width, "100", "5000"),
                stairNumber(thickness, "1", "200"),
                stairNumber(price, "0", "100000000"),
                note.trim(),
            ).json().let(::stairPlan)
        }.onSuccess(save).onFailure { context.deskToast(it.message ?: "Проверьте размеры") }
    }
    // The title depends only on whether a plan was passed in.
    DeskForm(if (plan == null) "Новый вариант" else "Изменить размеры", dismiss, submit) {
        if (plan == null) Text("Начальные числа — пример. Замените их размерами своего варианта.", fontSize = 12.sp)
        DeskField("Название (до 100 знаков)", title, { title = it })
        // Input is cut to 10 characters, the length of a yyyy-MM-dd date.
        DeskField("Дата: ГГГГ-ММ-ДД", date, { date = it.take(10) })
        DeskField("Высота между уровнями H, мм", height, { height = it }, true)
        DeskField("Горизонтальная длина L, мм", run, { run = it }, true)
        // Keeping two characters lets every valid count from 2 to 60 be typed.
        DeskField("Количество подъёмов N: 2–60", risers, { risers = it.take(2) }, true)
        Text("Верхний этаж — последний уровень; отдельных ступеней будет N−1.", fontSize = 12.sp)
        DeskField("Ширина ступеней W, мм", width, { width = it }, true)
        DeskField("Толщина ступеней T, мм", thickness, { thickness = it }, true)
        // The price is parsed later against 0 to 100000000 rubles per cubic metre.
        DeskField("Ваша цена материала, ₽/м³", price, { price = it }, true)
        // The only multi-line field: three lines, with text input.
        DeskField("Примечание", note, { note = it }, false, 3)
    }
}
