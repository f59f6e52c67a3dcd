package store.tastyplay.stairdesk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda is created once and shared, so callers pass the same argument on every
 * recomposition.
 */
object `ComposableSingletons$MainActivityKt` {
    internal val `lambda$_1372369342`: @Composable () -> Unit = { StairApp() }

    /**
     * Reuses the StairApp lambda above as ProShell content rather than allocating a new one per
     * call.
     */
    internal val `lambda$_1838730414`: @Composable () -> Unit = {
        ProShell(`lambda$_1372369342`)
    }

    internal val `lambda$1740412669`: @Composable RowScope.() -> Unit = {
        Text("Все варианты")
    }

    internal val `lambda$2013142516`: @Composable RowScope.() -> Unit = {
        Text("Удалить вариант")
    }

    internal val `lambda$118201524`: @Composable RowScope.() -> Unit = {
        Text("Удалить")
    }

    internal val `lambda$456489074`: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    internal val `lambda$_1237835443`: @Composable () -> Unit = {
        Text("Удалить вариант?")
    }

    internal val `lambda$_447372352`: @Composable RowScope.() -> Unit = {
        Text("Заменить")
    }

    internal val `lambda$1483753282`: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    internal val `lambda$317729927`: @Composable () -> Unit = {
        Text("Заменить все варианты?")
    }
}
