/*
 * Renders a registration consent control: a checkbox row whose sentence contains clickable links
 * to the terms and privacy documents, then an optional validation error and a fixed content-rules
 * note. TermsConsentRow gets a URL opener from rememberOpenLegal and passes it, with the LegalUrls
 * and link color, to consentText, which ties each link's click to opening the matching URL. The
 * caller owns the checked state: the row only reports toggles through onCheckedChange and redraws
 * from the checked value passed back in.
 */
package ru.garsario.garsario.feature.safety.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.feature.safety.data.LegalUrls
import ru.garsario.garsario.ui.motion.Checkbox

/**
 * EULA / UGC consent row: a checkbox plus a sentence with two **tappable
 * links** to «Пользовательское соглашение» and «Политику конфиденциальности»,
 * all inside ONE 48 dp row ([toggleable] covers the whole row, Role.Checkbox).
 */
@Composable
fun TermsConsentRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    linkColor: Color,
    mutedColor: Color,
    modifier: Modifier = Modifier,
    urls: LegalUrls = LegalUrls(),
    showError: Boolean = false,
) {
    // Callback that consentText's links call with a document URL.
    val open = rememberOpenLegal()
    Column(modifier.fillMaxWidth()) {
        // The toggleable modifier makes the whole row, text included, one Checkbox-role target at
        // least 48 dp tall that reports the flipped value through onCheckedChange.
        Row(
            Modifier.fillMaxWidth().heightIn(min = 48.dp)
                .toggleable(value = checked, role = Role.Checkbox, onValueChange = onCheckedChange),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With onCheckedChange null the checkbox only shows the state, so the row handles
            // toggling and there is no second clickable target.
            Checkbox(checked, onCheckedChange = null)
            Spacer(Modifier.width(12.dp))
            Text(
                consentText(urls, linkColor, open),
                Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        // The error needs both showError and an unchecked box, so checking the box hides it at
        // once even while showError stays true.
        if (showError && !checked) {
            Text(
                "Чтобы зарегистрироваться, отметьте согласие",
                Modifier.padding(start = 48.dp),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Spacer(Modifier.height(4.dp))
        // This content-rules note is shown every time, whatever the checked or error state.
        Text(
            "Недопустимый контент и оскорбления запрещены",
            Modifier.padding(start = 48.dp),
            color = mutedColor, style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** Builds the consent sentence with the two document links as real links. */
private fun consentText(
    urls: LegalUrls,
    linkColor: Color,
    open: (String) -> Unit,
): AnnotatedString {
    val linkStyle = SpanStyle(
        color = linkColor,
        fontWeight = FontWeight.SemiBold,
        textDecoration = TextDecoration.Underline,
    )
    val styles = TextLinkStyles(style = linkStyle)
    return buildAnnotatedString {
        append("Я принимаю ")
        // Each Clickable has its own tag and a lambda that opens the matching field of urls, and
        // both links share linkStyle so they look the same.
        withLink(LinkAnnotation.Clickable("terms", styles) { open(urls.terms) }) { append("Пользовательское соглашение") }
        append(" и ")
        withLink(LinkAnnotation.Clickable("privacy", styles) { open(urls.privacy) }) { append("Политику конфиденциальности") }
    }
}
