/*
 * Collects the app's Material 3 theme parts: named colours, a three-weight font family, a
 * typography scale, corner shapes and a light colour scheme. Each text style is built by type from
 * Fonts, and Scheme assigns most colours to Material roles. All values are fixed when the object
 * is first used.
 */
package com.fenlarel.byeolil.mobile

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object Brand {
    /**
     * Also feeds Observation and the scheme's primary role.
     */
    val primary = Color(0xFF4B7F2F)
    val onPrimary = Color.White
    /**
     * Highlight, Yellow, Coral, Success and Warning have no Scheme role and only reach the UI
     * through direct use of Brand.
     */
    val Highlight = Color(0xFF8ED462)
    /**
     * Alias of primary, so changing primary recolours observation elements too.
     */
    val Observation = primary
    val accent = Color(0xFF3B6625)
    val Soft = Color(0xFFEDF5E7)
    val ink = Color(0xFF20282C)
    val muted = Color(0xFF50554C)
    val ground = Color.White
    val subtle = Color(0xFFF5F1E4)
    val edge = Color(0xFFDFE3D8)
    val Blue = Color(0xFF176BA6)
    val Yellow = Color(0xFFF5E211)
    val Coral = Color(0xFFFF705D)
    val Success = Color(0xFF237259)
    val Warning = Color(0xFF925B17)
    val Danger = Color(0xFFB42332)

    /**
     * Binds each bundled Pretendard file to one weight; Type requests only Normal, SemiBold and
     * Bold, matching these three.
     */
    val Fonts = FontFamily(
        Font(R.font.pretendard_gov_regular, FontWeight.Normal),
        Font(R.font.pretendard_gov_semibold, FontWeight.SemiBold),
        Font(R.font.pretendard_gov_bold, FontWeight.Bold),
    )

    /**
     * Both numbers are in sp, e.g. type(16, 25) gives 16 sp text on a 25 sp line in the Normal
     * weight.
     */
    private fun type(size: Int, line: Int, weight: FontWeight = FontWeight.Normal) = TextStyle(
        fontFamily = Fonts,
        fontWeight = weight,
        fontSize = size.sp,
        lineHeight = line.sp,
    )

    /**
     * Body styles and labelSmall keep the Normal default; headings and other labels set their
     * weight explicitly.
     */
    val Type = Typography(
        displaySmall = type(36, 42, FontWeight.Bold),
        headlineLarge = type(30, 38, FontWeight.Bold),
        headlineMedium = type(26, 34, FontWeight.Bold),
        headlineSmall = type(23, 31, FontWeight.Bold),
        titleLarge = type(21, 29, FontWeight.SemiBold),
        titleMedium = type(17, 25, FontWeight.SemiBold),
        titleSmall = type(15, 22, FontWeight.SemiBold),
        bodyLarge = type(16, 25),
        bodyMedium = type(14, 22),
        bodySmall = type(12, 19),
        labelLarge = type(15, 22, FontWeight.SemiBold),
        labelMedium = type(12, 18, FontWeight.SemiBold),
        labelSmall = type(11, 16),
    )
    /**
     * Radii grow 12, 16, 20 and 24 dp; extraSmall is not given, so it keeps the Material default.
     */
    val Shapes = Shapes(small = RoundedCornerShape(12.dp), medium = RoundedCornerShape(16.dp), large = RoundedCornerShape(20.dp), extraLarge = RoundedCornerShape(24.dp))

    /**
     * A transparent surfaceTint removes Material 3's tonal tint on elevated surfaces;
     * surfaceContainerHigh is white while surfaceContainer is the beige subtle, and unlisted roles
     * keep the library defaults.
     */
    val Scheme = lightColorScheme(
        primary = primary, onPrimary = onPrimary, primaryContainer = Soft, onPrimaryContainer = accent,
        secondary = accent, onSecondary = Color.White, secondaryContainer = Soft, onSecondaryContainer = accent,
        tertiary = Blue, onTertiary = Color.White, tertiaryContainer = Color(0xFFEAF4FC), onTertiaryContainer = Blue,
        background = ground, onBackground = ink, surface = ground, onSurface = ink,
        surfaceVariant = subtle, onSurfaceVariant = muted, surfaceTint = Color.Transparent,
        error = Danger, onError = Color.White, errorContainer = Color(0xFFFFEDF0), onErrorContainer = Danger,
        outline = muted, outlineVariant = edge,
        surfaceContainer = subtle, surfaceContainerHigh = ground, surfaceContainerHighest = Soft,
    )
}
