package store.tastyplay.stairdesk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared label lambdas: one instance each, reused on every composition.
 */
object `ComposableSingletons$DeskKitKt` {
    internal val `lambda$767934238`: @Composable RowScope.() -> Unit = { Text("Сохранить") }

    internal val `lambda$_180117728`: @Composable RowScope.() -> Unit = { Text("Отмена") }
}
