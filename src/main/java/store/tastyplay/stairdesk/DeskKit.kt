/*
 * Shared building blocks for the app's screens: Compose wrappers that fix padding, sizes and
 * dialog buttons, plus money formatting, ids, number parsing and CSV encoding. The book keeps its
 * whole JSON document in one file and exposes it as Compose state, so a screen recomposes whenever
 * save replaces it. The exporter writes bytes to the cache and hands them to another app. Screens
 * get one book and one export lambda through rememberDeskBook and rememberDeskExporter, build a
 * DeskOutput and pass it to that lambda.
 */
package store.tastyplay.stairdesk

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File
import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

/**
 * name is both the file name under the cache's exports folder and the chooser title; mime becomes
 * the intent's type.
 */
class DeskOutput(val name: String, val mime: String, val bytes: ByteArray)

@Composable
fun DeskLayout(title: String, subtitle: String, content: @Composable ColumnScope.() -> Unit) {
    /**
     * The column fills the screen and passes its ColumnScope on, so content can use weight to take
     * the height left under the title lines.
     */
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Text(title, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text(subtitle, Modifier.padding(bottom = 8.dp), fontSize = 14.sp)
        content()
    }
}

@Composable
fun DeskNotice(text: String) {
    // The shape and color are positional arguments of Surface.
    Surface(Modifier.fillMaxWidth().padding(vertical = 5.dp), MaterialTheme.shapes.small, MaterialTheme.colorScheme.secondaryContainer) {
        Text(text, Modifier.padding(10.dp), fontSize = 14.sp)
    }
}

@Composable
fun DeskAction(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    // enabled is passed positionally as Button's third parameter, so a disabled action keeps its
    // label but ignores taps.
    Button(onClick, Modifier.fillMaxWidth().padding(vertical = 3.dp), enabled) { Text(label) }
}

@Composable
fun DeskField(label: String, value: String, onChange: (String) -> Unit, number: Boolean = false, lines: Int = 1) {
    // Number mode only changes the keyboard; text is not filtered, so callers must parse it
    // themselves. A field is single-line only when lines is 1.
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(),
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = if (number) KeyboardType.Decimal else KeyboardType.Text),
        singleLine = lines == 1,
        minLines = lines,
    )
}

@Composable
fun DeskForm(title: String, dismiss: () -> Unit, submit: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Submitting does not close the dialog itself: the caller closes it by changing its own state,
    // so a failed submit leaves the form and its input open. The text slot scrolls, so long forms
    // fit on small screens.
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text(title) },
        text = { Column(Modifier.verticalScroll(rememberScrollState()), content = content) },
        confirmButton = { TextButton(submit, content = DeskKitComposables.saveLabel) },
        dismissButton = { TextButton(dismiss, content = DeskKitComposables.cancelLabel) },
    )
}

fun Context.deskToast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

/**
 * For example, 1234.5 formats as 1 234,50 ₽, with the ru locale's grouping separator and decimal
 * comma. Extra decimals are rounded in DecimalFormat's default half-even mode.
 */
fun BigDecimal.deskMoney(): String = DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale("ru"))).format(this) + " ₽"

/**
 * Random UUID strings are 36 characters long; export file names use only their first 8.
 */
fun deskId(): String = UUID.randomUUID().toString()

/** A plain non-negative number with up to 3 decimals after a comma or a dot; null for anything else. */
fun deskNumber(text: String): BigDecimal? =
    text.trim().replace(',', '.').takeIf { it.matches(Regex("\\d+(\\.\\d{1,3})?")) }?.toBigDecimal()

/** A table for a Russian spreadsheet: `;` between fields (numbers carry decimal commas), UTF-8 with its mark. */
fun deskCsv(rows: List<List<String>>): ByteArray =
    rows.joinToString("\r\n", "\uFEFF", "\r\n") { row ->
        row.joinToString(";") { if (it.any { c -> c in ";\"\r\n" }) "\"" + it.replace("\"", "\"\"") + "\"" else it }
    }.toByteArray()

/**
 * The whole book as JSON in one file of the app's files dir. A stored file that can't be read or
 * fails the check leaves the book locked, the file untouched and the document empty.
 */
class DeskBook(private val context: Context, load: (JSONObject?) -> JSONObject, migrate: (JSONObject) -> JSONObject) {
    // The book lives in the app's private files dir; save writes a sibling file with a .tmp suffix
    // first.
    private val file = File(context.filesDir, "desk-book.json")
    // The document starts as load(null), the empty book, so it always has a value, even before
    // init reads the file or after reading fails.
    var document by mutableStateOf(load(null)); private set
    // Set only by init and never cleared, so a damaged file keeps edits closed for the life of
    // this instance.
    var locked by mutableStateOf(false); private set
    // Stays empty unless loading failed; the screen shows it whenever it is not blank.
    var error by mutableStateOf(""); private set

    init {
        // A missing file gives load(null); an existing one is parsed, migrated and then loaded. An
        // exception at any of these steps lands in onFailure.
        runCatching { load(file.takeIf(File::exists)?.let { migrate(JSONObject(it.readText())) }) }
            .onSuccess { document = it }
            .onFailure { locked = true; error = "Файл вариантов повреждён; изменения закрыты. Сохраните копию файла." }
    }

    /** Writes a temporary file and renames it over the book, so a failed write leaves the old book. */
    fun save(next: JSONObject): Boolean = runCatching {
        // Kotlin's writeText encodes as UTF-8.
        val temp = File(file.path + ".tmp").apply { writeText(next.toString()) }
        // renameTo reports failure by returning false; check turns that into an exception whose
        // message reaches the toast.
        check(temp.renameTo(file)) { "Файл вариантов не записан" }
        // The state changes only after the rename succeeds, so the document on screen matches what
        // is on disk.
        document = next
    }.onFailure { context.deskToast(it.message ?: "Файл вариантов не записан") }.isSuccess

    /** The stored file's bytes as they are; the document while nothing is stored. */
    fun backup(): ByteArray = if (file.exists()) file.readBytes() else document.toString().toByteArray()
}

@Composable
fun rememberDeskBook(load: (JSONObject?) -> JSONObject, migrate: (JSONObject) -> JSONObject): DeskBook {
    val context = LocalContext.current
    // The application context keeps the book from holding the activity. remember without keys
    // creates one book per composition, so load and migrate from the first call are the only ones
    // used.
    return remember { DeskBook(context.applicationContext, load, migrate) }
}

/** Writes the output under the cache and hands it on through the FileProvider: viewed when `view`, else sent. */
@Composable
fun rememberDeskExporter(): (DeskOutput, Boolean) -> Unit {
    val context = LocalContext.current
    // remember without keys keeps one lambda instance, so callers get the same function on every
    // recomposition.
    return remember {
        { output, view ->
            val file = File(context.cacheDir, "exports/" + output.name).apply { parentFile!!.mkdirs(); writeBytes(output.bytes) }
            // getUriForFile throws when this authority or the cache path is not configured for a
            // FileProvider; callers catch that.
            val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
            // setDataAndType sets both at once, because setData and setType each clear the other.
            // A send puts the URI in EXTRA_STREAM instead.
            val intent = if (view) Intent(Intent.ACTION_VIEW).setDataAndType(uri, output.mime) else Intent(Intent.ACTION_SEND).setType(output.mime).putExtra(Intent.EXTRA_STREAM, uri)
            // The read grant lets the chosen app open the content URI. startActivity throws when
            // no app can handle the intent, which callers also catch.
            context.startActivity(Intent.createChooser(intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), output.name))
        }
    }
}
