/*
 * Holds the Save and Cancel labels of DeskForm's buttons as fixed RowScope lambdas, so the buttons
 * get the same content instance on every composition.
 */
package store.tastyplay.stairdesk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared label lambdas: one instance each, reused on every composition.
 */
object DeskKitComposables {
    internal val saveLabel: @Composable RowScope.() -> Unit = { Text("Сохранить") }

    internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }
}
