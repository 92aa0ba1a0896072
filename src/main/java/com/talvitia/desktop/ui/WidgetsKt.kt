package com.talvitia.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.theme.DesktopTheme

/**
 * Draws a 10dp circle, because a corner size of 50 percent rounds each side fully.
 */
@Composable
fun StatusDot(color: Color) {
    Spacer(Modifier.size(10.dp).background(color, RoundedCornerShape(50)))
}

@Composable
fun SectionTitle(text: String) {
    Text(
        text = text,
        color = DesktopTheme.onBackgroundColor,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
fun MonoText(text: String, size: Int, color: Color, weight: FontWeight = FontWeight.Normal) {
    Text(
        text = text,
        color = color,
        fontSize = size.sp,
        fontWeight = weight,
        fontFamily = DesktopTheme.fontFamily,
    )
}

@Composable
fun BetaBadge(modifier: Modifier = Modifier) {
    // Modifiers apply in order: background and border are laid down before the padding, so the 6dp
    // by 1dp inset stays inside both.
    Text(
        text = "BETA",
        modifier = modifier
            .background(DesktopTheme.primaryColor.copy(alpha = 0.12f), RoundedCornerShape(6.dp))
            .border(1.dp, DesktopTheme.primaryColor.copy(alpha = 0.35f), RoundedCornerShape(6.dp))
            .padding(horizontal = 6.dp, vertical = 1.dp),
        color = DesktopTheme.primaryColor,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.8.sp,
        lineHeight = 12.sp,
    )
}
