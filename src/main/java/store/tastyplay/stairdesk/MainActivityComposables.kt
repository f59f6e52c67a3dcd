/*
 * Holds composable lambdas as single object fields: the app root, the shell that wraps it, and the
 * button and title contents of the delete and replace confirmations, all in Russian.
 */
package store.tastyplay.stairdesk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda is created once and shared, so callers pass the same argument on every
 * recomposition.
 */
object MainActivityComposables {
    internal val stairApp: @Composable () -> Unit = { StairApp() }

    /**
     * Reuses the StairApp lambda above as ProShell content rather than allocating a new one per
     * call.
     */
    internal val proShell: @Composable () -> Unit = {
        ProShell(stairApp)
    }

    /**
     * The button labels take a RowScope receiver to fit TextButton's content slot. The titles take
     * none, to fit AlertDialog's title slot.
     */
    internal val allVariantsLabel: @Composable RowScope.() -> Unit = {
        Text("Все варианты")
    }

    internal val deleteVariantLabel: @Composable RowScope.() -> Unit = {
        Text("Удалить вариант")
    }

    internal val deleteLabel: @Composable RowScope.() -> Unit = {
        Text("Удалить")
    }

    internal val deleteCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    internal val deleteTitle: @Composable () -> Unit = {
        Text("Удалить вариант?")
    }

    internal val replaceLabel: @Composable RowScope.() -> Unit = {
        Text("Заменить")
    }

    internal val replaceCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    internal val replaceTitle: @Composable () -> Unit = {
        Text("Заменить все варианты?")
    }
}
