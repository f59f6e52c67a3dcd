/*
 * Drives MainActivity under Robolectric through its Russian on-screen labels, then checks the
 * outcome in three places: the book file the app saves, the latest toast, and the intents the
 * activity starts. The helpers do the shared work. node scrolls to a text where it can, addPlan
 * fills the new-plan form, plans parses the saved file, exported unwraps a share chooser and reads
 * the shared bytes, and restart optionally rewrites the file before recreating the activity. Each
 * test starts with a freshly launched activity, and no book file exists until the first save.
 */
package store.tastyplay.stairdesk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.core.content.FileProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class StairAppTest {
    /** FileProvider caches its roots statically, while each test gets a new cache dir. */
    @get:Rule(order = 0)
    val fileProviderReset = object : ExternalResource() {
        // The reset must run before the compose rule launches the activity, which is why it has
        // order 0. It reaches a private field by reflection, so if that field is renamed,
        // getDeclaredField throws and every test fails in setup.
        override fun before() {
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        }
    }

    /**
     * Launches MainActivity before each test; tests reach it through rule.activity, and restart
     * reaches it through rule.activityRule.scenario.
     */
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * This is where the app keeps its book; tests read it to check saves and write it to seed
     * state before a restart.
     */
    private val bookFile get() = File(rule.activity.filesDir, "desk-book.json")

    /**
     * When the text is absent, the swallowed scroll failure leaves the returned interaction to
     * fail at the caller's click or assert, so the error points at the real step.
     */
    private fun node(text: String, substring: Boolean = false) =
        rule.onNodeWithText(text, substring).also { runCatching { it.performScrollTo() } } // not every screen scrolls

    private fun click(text: String) = node(text).performClick()

    /**
     * performTextReplacement overwrites the whole field, so any prefilled default is replaced, not
     * appended to.
     */
    private fun type(label: String, value: String) = node(label).performTextReplacement(value)

    /**
     * Returns null when no toast has been shown in this test.
     */
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /**
     * Fields other than title and N keep the form's defaults, which give h = 2720/17 = 160 mm with
     * 17 risers. Saving lands on the calculation screen, so callers click "← К вариантам" to get
     * back to the list.
     */
    private fun addPlan(title: String, risers: String = "17") {
        click("Новый вариант")
        type("Название (до 100 знаков)", title)
        type("Количество подъёмов N: 2–60", risers)
        click("Сохранить")
    }

    /**
     * Re-reads the file on every call, so it reflects the latest save; it throws if nothing has
     * been saved yet.
     */
    private fun plans() = stairPlans(JSONObject(bookFile.readText()))

    /** The intent inside the chooser that the exporter started, and the bytes behind its EXTRA_STREAM. */
    private fun exported(): Pair<Intent, ByteArray> {
        // Takes the next started activity off the shadow's queue, so each export is consumed
        // exactly once.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", uri.scheme)
        // Reading through contentResolver requires the FileProvider URI to resolve against this
        // test's directories, which is what the cache reset ensures.
        return send to rule.activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    }

    private fun restart(book: String? = null) {
        // The file is written before recreate so that the new activity loads it on start; with
        // null, the test only checks that saved state is reloaded from disk.
        book?.let(bookFile::writeText)
        rule.activityRule.scenario.recreate()
    }

    @Test
    fun startShowsTheEmptyBook() {
        listOf("Лестница по размерам", "Прямой марш · ступени и схема", "Варианты", "Формулы", "Копия", "Вариантов: 0 из 200")
            .forEach { rule.onNodeWithText(it).assertIsDisplayed() }
        rule.onNodeWithText("Задайте высоту", substring = true).assertIsDisplayed()
        // Prints the semantics tree for debugging; it asserts nothing.
        println(rule.onRoot().printToString())
    }

    @Test
    fun newVariantRefusesMistakesThenSavesAndOpens() {
        click("Новый вариант")
        type("Количество подъёмов N: 2–60", "1")
        click("Сохранить")
        // A riser count of 1 falls below the 2–60 range.
        assertEquals("Подъёмов должно быть 2–60, целое число", toast())
        type("Количество подъёмов N: 2–60", "17")
        // A lone space counts as an empty title.
        type("Название (до 100 знаков)", " ")
        click("Сохранить")
        assertEquals("Название: 1–100 знаков", toast())
        // H = 50 is below the 100 mm minimum.
        type("Высота между уровнями H, мм", "50")
        type("Название (до 100 знаков)", "Дача")
        click("Сохранить")
        assertEquals("Число должно быть от 100 до 20000, до 3 знаков после запятой", toast())
        type("Высота между уровнями H, мм", "2720")
        type("Дата: ГГГГ-ММ-ДД", "16.12.2026")
        click("Сохранить")
        assertEquals("Дата нужна в формате ГГГГ-ММ-ДД", toast())
        // None of the refused saves has written a file.
        assertTrue(!bookFile.exists())
        type("Дата: ГГГГ-ММ-ДД", "2026-12-16")
        click("Сохранить")
        rule.onNodeWithText("← К вариантам").assertIsDisplayed()
        assertEquals(listOf("Дача"), plans().map { it.title })
        click("← К вариантам")
        click("Новый вариант")
        // Cancel leaves the form without saving anything.
        click("Отмена")
        rule.onNodeWithText("Сохранить").assertDoesNotExist()
    }

    @Test
    fun listIsNewestFirstFiltersAndSurvivesRestart() {
        // Дача gets 16 risers and Гараж gets the default 17, so the riser count tells the two
        // cards apart.
        addPlan("Дача", "16")
        click("← К вариантам")
        addPlan("Гараж")
        click("← К вариантам")
        restart()
        rule.onNodeWithText("Вариантов: 2 из 200").assertIsDisplayed()
        // Cards are found by the "мм" in their text; their semantics strings are compared by
        // position.
        val cards = rule.onAllNodesWithText("мм", substring = true).fetchSemanticsNodes().map { it.config.toString() }
        // Гараж (17 risers) was added later and must come first, even after the restart.
        assertTrue(cards.indexOfFirst { "17 подъёмов" in it } < cards.indexOfFirst { "16 подъёмов" in it })
        // Upper-case "ДАЧ" still finds "Дача", so the search ignores case.
        type("Найти вариант", "ДАЧ")
        rule.onNodeWithText("Дача").assertIsDisplayed()
        rule.onNodeWithText("Гараж").assertDoesNotExist()
    }

    @Test
    fun limitOf200DisablesNew() {
        var book = stairSeed()
        // Builds 200 plans directly through stairPut, which is the book's cap, and loads them
        // through restart rather than through the UI.
        repeat(200) { book = stairPut(book, StairPlan(deskId(), "В$it", java.time.LocalDate.of(2026, 1, 1), 2720.toBigDecimal(), 3900.toBigDecimal(), 17, 900.toBigDecimal(), 40.toBigDecimal(), 0.toBigDecimal(), "")) }
        restart(book.toString())
        rule.onNodeWithText("Вариантов: 200 из 200").assertIsDisplayed()
        rule.onNodeWithText("Новый вариант").assertIsNotEnabled()
    }

    @Test
    fun calculationShowsDrawingAndNumbers() {
        addPlan("Дача")
        rule.onNodeWithContentDescription("Схема: 17 подъёмов, 16 ступеней").assertIsDisplayed()
        // With H 2720, L 3900 and N 17: h = 2720/17 = 160, b = 3900/16 = 243.75, and
        // arctg(160/243.75) ≈ 33.28°. The screen shows decimal commas.
        node("Подъём h=160 мм\nГлубина b=243,75 мм\nШирина W=900 мм\nУгол линии ступеней arctg(h/b): 33,28°").assertIsDisplayed()
        node("Объём всех: 0,1404м³", substring = true)
        click("← К вариантам")
        rule.onNodeWithText("Открыть расчёт").assertIsDisplayed()
    }

    @Test
    fun editReplacesThePlanUnderItsId() {
        addPlan("Дача")
        val id = plans().single().id
        click("Изменить размеры")
        type("Количество подъёмов N: 2–60", "16")
        click("Сохранить")
        // Still exactly one plan, with the same id and the new riser count, so editing replaced
        // the plan instead of adding one.
        assertEquals(listOf(id to 16), plans().map { it.id to it.risers })
    }

    @Test
    fun deleteAsksAndCancelKeeps() {
        addPlan("Дача")
        click("Удалить вариант")
        // Cancelling the confirmation leaves the plan in the file.
        click("Отмена")
        assertEquals(1, plans().size)
        click("Удалить вариант")
        click("Удалить")
        assertEquals(0, plans().size)
        rule.onNodeWithText("Вариантов: 0 из 200").assertIsDisplayed()
    }

    @Test
    fun formulasTabShowsItsNotices() {
        click("Формулы")
        node("H — общая высота между уровнями", substring = true).assertIsDisplayed()
        node("Поддерживаются H 100–20000 мм", substring = true).assertIsDisplayed()
    }

    @Test
    fun fullCopyHandsOnTheBook() {
        addPlan("Дача")
        click("Копия")
        click("Сохранить полную копию JSON")
        val (send, bytes) = exported()
        assertEquals("application/json", send.type)
        // The full copy is the stored file byte for byte.
        assertArrayEquals(bookFile.readBytes(), bytes)
    }

    private fun pick(text: String) {
        click("Импортировать копию")
        val picker = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        val file = File(rule.activity.cacheDir, "picked.json").apply { writeText(text) }
        shadowOf(rule.activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        rule.waitForIdle()
    }

    @Test
    fun importRefusesABadFileThenReplacesTheBook() {
        addPlan("Дача")
        // A valid book whose single plan has a new id and title, so a replaced book can be told
        // apart from the current one.
        val copy = stairSeed().put("variants", org.json.JSONArray().put(plans().single().json().put("id", deskId()).put("title", "Из копии")))
        click("← К вариантам")
        click("Копия")
        // Has a schema but no package or variants, so the copy is refused and the current plan
        // stays.
        pick("{\"schema\": 1}")
        assertEquals("Копия не прочитана. Текущие варианты сохранены.", toast())
        pick(copy.toString())
        // A valid copy still needs this confirmation before it replaces the book.
        click("Импортировать")
        assertEquals(listOf("Из копии"), plans().map { it.title })
        rule.onNodeWithText("Из копии").assertIsDisplayed()
    }

    @Test
    fun proExportShowsThePanelAndRefusesAMadeUpCode() {
        addPlan("Дача")
        // Each per-plan PRO export opens the PRO panel instead of exporting.
        listOf("Чертёж и ведомость PDF · PRO", "Векторный чертёж SVG · PRO", "Ведомость CSV · PRO").forEach {
            click(it)
            rule.onNodeWithText(BuildConfig.PRO_NAME).assertIsDisplayed()
            click("Закрыть")
        }
        click("← К вариантам")
        click("Копия")
        click("Все варианты в CSV · PRO")
        node(BuildConfig.PRO_VALUE_LONG).assertIsDisplayed()
        node("Цена: 399 ₽").assertIsDisplayed()
        // Nothing was exported or opened by showing the panel.
        assertNull(shadowOf(rule.activity).nextStartedActivity)
        // An arbitrary Base64 string is rejected as a license code.
        type("Код лицензии", "bm90IGEgc2lnbmF0dXJl")
        click("Проверить код")
        assertEquals("Код лицензии не принят", toast())
        click("Купить в магазине")
        val shop = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, shop.action)
        // The store link carries the product id in its "product" query parameter.
        assertEquals(BuildConfig.PRO_PRODUCT, shop.data!!.getQueryParameter("product"))
        assertTrue(shop.dataString!!.startsWith(BuildConfig.COMMERCE_URL))
        click("Закрыть")
        click("Все варианты в CSV · PRO")
        // Reopening the panel still asks for a code and starts nothing, so the refused code
        // unlocked nothing.
        node("Код лицензии").assertIsDisplayed()
        assertNull(shadowOf(rule.activity).nextStartedActivity)
    }

    @Test
    fun termsOpenTheBrowserOrToast() {
        click("Копия")
        click("Условия и конфиденциальность")
        assertEquals("https://apps.example/stair-desk-privacy", shadowOf(rule.activity).nextStartedActivity.dataString)
        // From here on, starting an activity that nothing resolves fails, which sends the second
        // click down the app's failure branch and shows the toast.
        shadowOf(rule.activity.application).checkActivities(true)
        click("Условия и конфиденциальность")
        assertEquals("Не удалось открыть браузер", toast())
    }

    @Test
    fun damagedBookOpensLockedAndCopiesTheStoredFile() {
        // The schema and package are right, but the one variant is empty, so the book counts as
        // damaged.
        restart("{\"schema\": 1, \"package\": \"store.tastyplay.stairdesk\", \"variants\": [{}]}")
        rule.onNodeWithText("Файл вариантов повреждён", substring = true).assertIsDisplayed()
        // A damaged book blocks new plans and imports but still allows exporting the raw file.
        rule.onNodeWithText("Новый вариант").assertIsNotEnabled()
        click("Копия")
        node("Импортировать копию").assertIsNotEnabled()
        val stored = bookFile.readBytes()
        click("Сохранить полную копию JSON")
        assertArrayEquals(stored, exported().second)
    }
}
