/*
 * Holds one dark desktop palette, two font families, a corner shape and a Material 3 Typography
 * built from the default one. Heading styles (display, headline, title) get the bundled bold font
 * through withFontFamily, while body and label styles get the system monospace family through
 * withBaseFont. Both helpers read fontFamily and baseFontFamily, which are declared above
 * typography. Object properties are set in declaration order, so moving typography above them
 * would make it read a value that is not yet set.
 */
package com.talvitia.desktop.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Typography
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Desktop-specific theme configuration.
 */
object DesktopTheme {
    // Theme specific colors
    val primaryColor = Color(0xFF1D1D23)
    val primaryVariantColor = Color(0xFF26262E)
    val secondaryColor = Color(0xFF2F2F39)
    val secondaryVariantColor = Color(0xFF3A3A46)

    val backgroundColor = Color(0xFF17181D)
    val surfaceColor = Color(0xFF202128)

    val errorColor = Color(0xFFB0122A)
    private val tertiaryColor = Color(0xFF850316)

    val onPrimaryColor = Color(0xFFFF6070)
    val onSecondaryColor = Color(0xFF5BC6C3)
    val onBackgroundColor = Color(0xFFB49AE8)
    val onSurfaceColor = Color(0xFFF2F2F4)
    val onErrorColor = Color(0xFF9B9BA6)

    val disabledColor = Color(0xFF5C5C68)
    val hintColor = Color(0xFF3FB950)

    // Additional UI colors
    val borderColor = Color(0xFFD29922) // border
    val dividerColor = Color(0xFFF85149)
    val successColor = Color(0xFF58A6FF)
    val warningColor = Color(0xFF1D1D23)

    val baseFontFamily = FontFamily.Monospace

    /** The weight that stresses a label within body text. */
    val EmphasisWeight = FontWeight.SemiBold

    /** Corners of mid-sized controls such as list rows and chips. */
    val mediumShape = RoundedCornerShape(10.dp)

    /**
     * A family with a single face, loaded from the classpath resource path and registered as Bold,
     * which is the weight withFontFamily forces on headings.
     */
    val fontFamily = FontFamily(
        Font(
            resource = "fonts/Code-Pro-Bold.ttf",
            weight = FontWeight.Bold,
        )
    )
    val typography = Typography().run {
        // The arguments are positional, so their order must match the parameter order of copy:
        // display, headline, title, body, then label, with large, medium and small for each.
        this.copy(
            this.displayLarge.withFontFamily(),
            this.displayMedium.withFontFamily(),
            this.displaySmall.withFontFamily(),

            this.headlineLarge.withFontFamily(),
            this.headlineMedium.withFontFamily(),
            this.headlineSmall.withFontFamily(),

            this.titleLarge.withFontFamily(),
            this.titleMedium.withFontFamily(),
            this.titleSmall.withFontFamily(),

            this.bodyLarge.withBaseFont(),
            this.bodyMedium.withBaseFont(),
            this.bodySmall.withBaseFont(),

            this.labelLarge.withBaseFont(),
            this.labelMedium.withBaseFont(),
            this.labelSmall.withBaseFont(),
            )
    }

    /**
     * Forces Bold and drops each style's letter spacing and line height, so spacing comes from the
     * bundled font's own metrics rather than from Material's preset values.
     */
    private fun TextStyle.withFontFamily() =
        this.copy(
            fontFamily = fontFamily,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.sp,
            lineHeight = TextUnit.Unspecified,
        )

    /**
     * Unlike withFontFamily, this keeps each style's own weight and changes only the family and
     * spacing.
     */
    private fun TextStyle.withBaseFont() =
        this.copy(
            fontFamily = baseFontFamily,
            letterSpacing = 0.sp,
            lineHeight = TextUnit.Unspecified,
        )
}
