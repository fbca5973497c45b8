/*
 * Shared Compose building blocks for screens: icons, headings, dividers, empty-state cards, status
 * lines, a primary button, panels and titles, all drawn with Brand colours and MaterialTheme
 * typography. UiIcon is the base piece, and each other function that shows a glyph calls it with
 * its own size and tint, so glyphs are loaded through painterResource of UiGlyph.resource in one
 * place. PagePanel takes a ColumnScope content lambda so callers can stack children and use column
 * modifiers such as weight. None of these functions holds state; each draws only from its
 * arguments.
 */
package com.fenlarel.byeolil.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * Size is an Int taken as dp, so the default 24 gives a 24.dp square; a null description leaves
 * the icon without an accessibility label.
 */
@Composable
fun UiIcon(icon: UiGlyph, color: Color = Brand.ink, size: Int = 24, description: String? = null, modifier: Modifier = Modifier) {
    Icon(
        painter = painterResource(icon.resource),
        contentDescription = description,
        modifier = modifier.size(size.dp),
        tint = color,
    )
}

/**
 * The page flag switches the title between headlineSmall and titleMedium, so one heading serves
 * both page tops and sections.
 */
@Composable
fun SectionHeading(
    title: String,
    detail: String? = null,
    action: String? = null,
    onAction: (() -> Unit)? = null,
    page: Boolean = false,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all the width left after the button, which pushes the
        // action to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                title,
                style = if (page) MaterialTheme.typography.headlineSmall else MaterialTheme.typography.titleMedium,
            )
            detail?.let { Text(it, color = Brand.muted, style = MaterialTheme.typography.bodySmall) }
        }
        // The action shows only when both the label and the callback are non-null; passing just
        // one of them draws no button.
        if (action != null && onAction != null) {
            TextButton(onClick = onAction) {
                Text(action)
            }
        }
    }
}

@Composable
fun QuietDivider() {
    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), color = Brand.edge)
}

@Composable
fun EmptyState(icon: UiGlyph, title: String, detail: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes before background and padding, so any outer padding it adds sits
    // outside the tinted rounded card.
    Column(
        modifier
            .fillMaxWidth()
            .background(Brand.subtle, RoundedCornerShape(16.dp))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // A white 44 dp tile around a 24 dp icon leaves (44 - 24) / 2 = 10 dp on every side.
        Surface(shape = RoundedCornerShape(12.dp), color = Color.White) {
            Box(
                Modifier.size(44.dp),
                contentAlignment = Alignment.Center,
            ) {
                UiIcon(icon = icon, color = Brand.accent, size = 24)
            }
        }
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text(detail, color = Brand.muted, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * One colour tints both the 16 dp icon and the text, so a status line is always a single colour.
 */
@Composable
fun StatusLine(icon: UiGlyph, text: String, color: Color = Brand.muted) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
        UiIcon(icon = icon, color = color, size = 16)
        Text(
            text = text,
            color = color,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
fun BrandButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: UiGlyph? = null,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 52.dp),
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Brand.primary,
            contentColor = Brand.onPrimary,
        ),
    ) {
        // The spacer is added only with an icon, so text-only buttons get no leading gap.
        if (icon != null) {
            UiIcon(icon = icon, color = Brand.onPrimary, size = 21)
            Spacer(Modifier.width(9.dp))
        }
        Text(text, style = MaterialTheme.typography.labelLarge)
    }
}

/**
 * Padding is an Int in dp applied to all four sides. The Surface's contentColor makes Brand.ink
 * the default for any Text inside that sets no colour.
 */
@Composable
fun PagePanel(padding: Int = 14, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = Brand.ground,
        contentColor = Brand.ink,
        border = BorderStroke(1.dp, Brand.edge),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(padding.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            content()
        }
    }
}

/**
 * Uses the same headlineSmall style as SectionHeading with page set to true, but has no action
 * slot.
 */
@Composable
fun PageTitle(title: String, subtitle: String? = null) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 2.dp, bottom = 4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, color = Brand.ink, style = MaterialTheme.typography.headlineSmall)
        subtitle?.let { Text(it, color = Brand.muted, style = MaterialTheme.typography.bodySmall) }
    }
}

@Composable
fun GroupTitle(title: String, icon: UiGlyph? = null) {
    // spacedBy puts space only between children, so the 7 dp gap appears only when an icon is
    // present.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
        icon?.let { UiIcon(icon = it, color = Brand.accent, size = 18) }
        Text(title, color = Brand.ink, style = MaterialTheme.typography.titleSmall)
    }
}
