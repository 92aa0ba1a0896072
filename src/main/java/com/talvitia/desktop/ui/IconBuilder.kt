/*
 * Turns path commands into a 24dp icon: the lambda runs on a new PathBuilder, and its nodes become
 * the only path of an ImageVector that is then built. Viewport and size are both 24, so one path
 * unit equals one dp.
 */
package com.talvitia.desktop.ui

import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

// Builds a 24dp monochrome stroke icon from the given path commands.
internal fun builder(
    baseName: String,
    pathData: PathBuilder.() -> Unit,
): ImageVector {
    // Stroke only, with no fill: black, 1.8 wide, with round caps and joins, which is what lets
    // 0.1-long strokes show as dots.
    val sharedBuilder = androidx.compose.ui.graphics.vector.ImageVector.Builder(
        name = baseName,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).addPath(
        pathData = PathBuilder().apply(pathData).nodes,
        pathFillType = DefaultFillType,
        name = "",
        fill = null,
        fillAlpha = 1f,
        stroke = SolidColor(androidx.compose.ui.graphics.Color.Black),
        strokeAlpha = 1f,
        strokeLineWidth = 1.8f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
        strokeLineMiter = 4f,
    )
    return sharedBuilder.build()
}
