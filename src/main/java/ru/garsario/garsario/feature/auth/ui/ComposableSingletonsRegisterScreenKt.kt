/*
 * Holds composable lambdas for the registration screen: a title, a back icon, a check icon for
 * filter chips, icon-and-label contents for the date and year buttons, and preview renders of
 * RegisterScreen. Each value is created once when the object initializes, so every reference
 * yields the same lambda instance.
 */
package ru.garsario.garsario.feature.auth.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.ui.icons.XionIcons

object ComposableSingletonsRegisterScreenKt {
    internal val registerTitle: @Composable () -> Unit = {
        Text("Регистрация")
    }

    internal val backIcon: @Composable () -> Unit = {
        Icon(XionIcons.ArrowBack, "Назад")
    }

    /**
     * The null content description marks the icon as decorative, and FilterChipDefaults.IconSize
     * keeps it the size a filter chip expects.
     */
    internal val selectedCheckIcon: @Composable () -> Unit = {
        Icon(
            XionIcons.Check,
            null,
            Modifier.size(FilterChipDefaults.IconSize)
        )
    }

    /**
     * The RowScope receiver means this must be placed in a Row-based slot such as a button's
     * content; an 18dp icon and an 8dp spacer come before the label.
     */
    internal val dateButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            XionIcons.Event,
            null,
            Modifier.size(18.dp)
        )
        Spacer(Modifier.width(8.dp))
        Text(
            "Дата",
            style = MaterialTheme.typography.titleMedium
        )
    }

    /**
     * Same layout as dateButtonContent; only the icon and label differ.
     */
    internal val yearButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            XionIcons.CalendarViewMonth,
            null,
            Modifier.size(18.dp)
        )
        Spacer(Modifier.width(8.dp))
        Text(
            "Год",
            style = MaterialTheme.typography.titleMedium
        )
    }

    /**
     * Renders RegisterScreen with a default RegisterUiState, two no-op callbacks and null as the
     * last argument.
     */
    internal val registerScreenPreview: @Composable () -> Unit = {
        RegisterScreen(
            RegisterUiState(),
            { _: RegisterForm -> },
            {},
            null
        )
    }

    /**
     * Passes exactly the same arguments as registerScreenPreview.
     */
    internal val registerScreenPreviewSecond: @Composable () -> Unit = {
        RegisterScreen(
            RegisterUiState(),
            { _: RegisterForm -> },
            {},
            null
        )
    }

    // Preview in the loading state
    internal val registerScreenLoadingPreview: @Composable () -> Unit = {
        RegisterScreen(
            RegisterUiState(true),
            { _: RegisterForm -> },
            {},
            null
        )
    }
}
