/*
 * Gates paid features behind a licence code that is checked against an RSA public key from
 * BuildConfig. guard runs the action when the stored code verifies; otherwise it sets the panel's
 * feature. ProShell observes that state and shows a dialog with the offer, an optional shop link
 * and a field to check a code. The panel is a ViewModel scoped to the activity, so guard and
 * ProShell share one instance, and an open panel survives configuration changes.
 */
package store.tastyplay.stairdesk

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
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
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/** The payment panel of one activity: open for `feature` while that is not null. */
class ProPanel : ViewModel() {
    /**
     * Doubles as the open flag and as the feature named in the panel's heading; setting it to null
     * closes the panel.
     */
    var feature by mutableStateOf<String?>(null)
}

object ProUi {
    /**
     * A private preferences file that holds the code under the key licence.
     */
    private fun prefs(context: Context) = context.getSharedPreferences("pro", Context.MODE_PRIVATE)

    /**
     * For a given activity ViewModelProvider returns the same ProPanel on every call, which is how
     * guard reaches the panel ProShell shows.
     */
    fun panel(activity: ComponentActivity) = ViewModelProvider(activity)[ProPanel::class.java]

    /**
     * getString falls back to the default when nothing is stored, and the elvis covers a null
     * result.
     */
    fun storedCode(context: Context): String = prefs(context).getString("licence", "") ?: ""

    /** A licence code is a Base64 SHA256withRSA signature of PRO_PRODUCT; any failure to verify means no. */
    fun verify(code: String): Boolean = runCatching {
        // The public key is decoded from Base64 X.509 on every call and nothing is cached, so each
        // owned check verifies the signature again.
        val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(BuildConfig.LICENCE_PUBLIC_KEY)))
        Signature.getInstance("SHA256withRSA").run {
            initVerify(key)
            // The signed message is the product string's bytes, which Kotlin's toByteArray encodes
            // as UTF-8.
            update(BuildConfig.PRO_PRODUCT.toByteArray())
            // Trimming drops spaces and line breaks around a pasted code. Bad Base64 throws and so
            // counts as false.
            verify(Base64.getDecoder().decode(code.trim()))
        }
    }.getOrDefault(false)

    fun owned(context: Context): Boolean = verify(storedCode(context))

    /** Runs the action when PRO is owned; otherwise opens the payment panel for the feature. */
    fun guard(activity: ComponentActivity, feature: String, action: () -> Unit) {
        // After a successful purchase the action is not run automatically; the user taps the
        // feature again, and then owned passes.
        if (owned(activity)) action() else panel(activity).feature = feature
    }

    /** Stores the code only when it verifies. */
    fun accept(context: Context, code: String): Boolean =
        verify(code).also { if (it) prefs(context).edit().putString("licence", code.trim()).apply() }
}

/** The app's theme around the content, and the payment panel while one is open. */
@Composable
fun ProShell(content: @Composable () -> Unit) {
    MaterialTheme {
        // The Surface fills the screen; the dialog composed after it appears above the content.
        Surface(Modifier.fillMaxSize()) { content() }
        // The cast throws outside a ComponentActivity, which the ViewModel lookup requires.
        val activity = LocalContext.current as ComponentActivity
        // The lookup runs once per composition and always returns the activity's same ViewModel.
        val panel = remember { ProUi.panel(activity) }
        panel.feature?.let { feature ->
            var code by remember { mutableStateOf(ProUi.storedCode(activity)) }
            AlertDialog(
                onDismissRequest = { panel.feature = null },
                title = { Text(BuildConfig.PRO_NAME) },
                text = {
                    Column(Modifier.verticalScroll(rememberScrollState())) {
                        Text("$feature — в PRO", fontWeight = FontWeight.Bold)
                        Text(BuildConfig.PRO_VALUE)
                        Text(BuildConfig.PRO_VALUE_LONG)
                        Text("Цена: ${BuildConfig.PRO_PRICE_RUB} ₽", fontWeight = FontWeight.Bold)
                        // The shop button appears only when the build marks commerce as ready.
                        if (BuildConfig.COMMERCE_READY) DeskAction("Купить в магазине") {
                            // The product id goes into the shop link as the product query
                            // parameter.
                            val shop = Uri.parse(BuildConfig.COMMERCE_URL).buildUpon().appendQueryParameter("product", BuildConfig.PRO_PRODUCT).build()
                            // Opening a link throws when no app handles ACTION_VIEW; the failure
                            // becomes a toast.
                            runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, shop)) }
                                .onFailure { activity.deskToast("Не удалось открыть браузер") }
                        }
                        // A three-line text field, since a Base64 signature is long.
                        DeskField("Код лицензии", code, { code = it }, false, 3)
                        DeskAction("Проверить код") {
                            // accept saves the trimmed code only when it verifies. On success the
                            // panel closes but the guarded action is not run.
                            if (ProUi.accept(activity, code)) {
                                activity.deskToast("PRO открыт")
                                panel.feature = null
                            } else {
                                activity.deskToast("Код лицензии не принят")
                            }
                        }
                    }
                },
                confirmButton = { TextButton({ panel.feature = null }) { Text("Закрыть") } },
            )
        }
    }
}
