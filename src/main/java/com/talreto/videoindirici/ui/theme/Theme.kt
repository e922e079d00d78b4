/*
 * Defines a fixed light green palette, maps part of it onto a Material 3 light colour scheme, and
 * pairs that scheme with bold sans-serif text styles. D54Theme hands both to MaterialTheme for
 * whatever content it wraps. The colour values are public, so screens can also use them directly.
 */
package com.talreto.videoindirici.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// ── Yeşil tema ───────────────────────────────────────────────────────────────
val PrimaryGreen       = Color(0xFF15803D)          // ana yeşil
val PrimaryGreenDark   = Color(0xFF166534)          // koyu yeşil
val PrimaryGreenLight  = Color(0xFFECFDF5)          // çok açık yeşil
val BackgroundLight    = Color(0xFFF4F7FB)          // açık arka plan
val SurfaceWhite       = Color(0xFFFFFFFF)
val BorderGray         = Color(0xFFE2E8F0)
/**
 * AccentAmber and AccentBlue are not placed in the colour scheme, so they appear only where code
 * names them directly.
 */
val AccentAmber        = Color(0xFFD97706)
val AccentBlue         = Color(0xFF0284C7)
/**
 * AccentRed becomes the scheme's error colour, with white text set on it.
 */
val AccentRed          = Color(0xFFDC2626)
/**
 * TextPrimary is used both as onBackground/onSurface and as the colour fixed into the title and
 * body styles, so changing it affects both.
 */
val TextPrimary        = Color(0xFF0F172A)
val TextSecondary      = Color(0xFF475569)

/**
 * Roles not listed here, such as secondary and tertiary, keep lightColorScheme's defaults.
 */
private val LightColorScheme: ColorScheme = lightColorScheme(
    primary              = PrimaryGreen,
    onPrimary            = Color.White,
    primaryContainer     = PrimaryGreenLight,
    onPrimaryContainer   = PrimaryGreenDark,
    background           = BackgroundLight,
    onBackground         = TextPrimary,
    surface              = SurfaceWhite,
    onSurface            = TextPrimary,
    error                = AccentRed,
    onError              = Color.White,
    outline              = BorderGray
)

// Kalın, sans-serif yazı stilleri
val BoldTypography = Typography(
    titleLarge  = TextStyle(
        color      = TextPrimary,
        fontSize   = 20.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.SansSerif
    ),
    titleMedium = TextStyle(
        color      = TextPrimary,
        fontSize   = 16.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.SansSerif
    ),
    bodyLarge   = TextStyle(
        color      = TextPrimary,
        fontSize   = 14.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.SansSerif
    ),
    bodyMedium  = TextStyle(
        color      = TextSecondary,
        fontSize   = 13.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.SansSerif
    ),
    labelLarge  = TextStyle(
        fontSize   = 14.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.SansSerif
    )
)

/**
 * Only composables placed inside D54Theme see these colours and styles through MaterialTheme
 * lookups. Anything outside it gets the library defaults.
 */
@Composable
fun D54Theme(content: @Composable () -> Unit) {
    // Text styles carry fixed colours, except labelLarge, which Material buttons use: it takes each
    // button's content colour, white on the coloured containers and grey while disabled.
    MaterialTheme(
        colorScheme = LightColorScheme,
        typography  = BoldTypography,
        content     = content
    )
}
