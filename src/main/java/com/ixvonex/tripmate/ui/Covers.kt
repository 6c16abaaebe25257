/*
 * Paints illustrated trip cover scenes on a Canvas, placing everything by fractions of the canvas
 * width and height so the picture scales with whatever size the modifier gives. Cover hands a kind
 * key to drawCover, which fills a sky, places a sun disc, then branches on kind to draw layered
 * shapes with the poly and wave helpers plus direct rects and paths. Shapes are painted in order,
 * so each later layer covers the earlier ones. COVERS pairs each kind key with a display label.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

// Cover kinds with their display labels.
val COVERS = listOf(
    "road" to "Road trip",
    "hills" to "Hills",
    "lake" to "Lakes",
    "beach" to "Beach",
    "city" to "City",
    "temple" to "Temples",
)

/**
 * A null kind becomes "road", and any key without its own branch in drawCover, "road" included, is
 * drawn by the else branch.
 */
@Composable
fun Cover(kind: String?, modifier: Modifier) {
    Canvas(modifier) { drawCover(kind ?: "road") }
}

// Filled polygon through the given relative points, closed along the bottom edge.
private fun DrawScope.poly(pts: FloatArray, color: Color) {
    // pts holds x,y pairs as fractions of the canvas; an odd count would make pts[i + 1] read past
    // the end.
    val w = size.width; val h = size.height
    val p = Path().apply {
        moveTo(pts[0] * w, pts[1] * h)
        var i = 2
        while (i < pts.size) { lineTo(pts[i] * w, pts[i + 1] * h); i += 2 }
        // Dropping to the bottom-right and bottom-left corners makes the fill reach the canvas
        // bottom wherever the outline ends.
        lineTo(w, h); lineTo(0f, h); close()
    }
    drawPath(p, color)
}

/**
 * Draws a cubic from the left edge at y0 to the right edge 3% of the height higher, bending toward
 * y1 and y2 at 30% and 60% width; wave(0.75, 0.7, 0.8) runs from 0.75h to 0.72h.
 */
private fun DrawScope.wave(y0: Float, y1: Float, y2: Float, color: Color) {
    val w = size.width; val h = size.height
    drawPath(Path().apply {
        moveTo(0f, h * y0)
        cubicTo(w * 0.3f, h * y1, w * 0.6f, h * y2, w, h * y0 - h * 0.03f)
        lineTo(w, h); lineTo(0f, h); close()
    }, color)
}

private fun DrawScope.drawCover(kind: String) {
    val w = size.width; val h = size.height
    // hills and road take the else colour, which is the same as lake's.
    val sky = when (kind) {
        "city" -> 0xFFF3D8C4; "lake" -> 0xFFF7D9B5; "beach" -> 0xFFCDE6F2
        "temple" -> 0xFFF8DDB0; else -> 0xFFF7D9B5
    }
    drawRect(Color(sky), size = Size(w, h))
    // Sun radius is 15% of the height; it sits 30% down, at 22% width for city and 77% otherwise.
    drawCircle(
        Color(0xFFEE6A3C), h * 0.15f,
        center = Offset((if (kind == "city") w * 0.22f else w * 0.77f), h * 0.3f),
    )
    when (kind) {
        "lake" -> {
            poly(floatArrayOf(0f, 0.56f, 0.17f, 0.37f, 0.31f, 0.52f, 0.48f, 0.3f, 0.66f, 0.5f, 0.84f, 0.36f, 1f, 0.5f), Color(0xFF7FB38E))
            poly(floatArrayOf(0f, 0.68f, 0.23f, 0.5f, 0.43f, 0.67f, 0.6f, 0.54f, 0.82f, 0.68f, 1f, 0.6f), Color(0xFF2F7A57))
            wave(0.75f, 0.7f, 0.8f, Color(0xFF3E86C5))
            // Thin translucent white strip across the water as a glint.
            drawRect(Color(0x33FFFFFF), Offset(w * 0.2f, h * 0.84f),
                Size(w * 0.25f, h * 0.012f))
        }
        "hills" -> {
            poly(floatArrayOf(0f, 0.56f, 0.16f, 0.34f, 0.3f, 0.5f, 0.47f, 0.24f, 0.66f, 0.48f, 0.82f, 0.3f, 1f, 0.46f), Color(0xFF8A7FB0))
            poly(floatArrayOf(0f, 0.66f, 0.22f, 0.48f, 0.42f, 0.64f, 0.62f, 0.46f, 0.84f, 0.66f, 1f, 0.56f), Color(0xFF7FB38E))
            wave(0.82f, 0.74f, 0.9f, Color(0xFF2F7A57))
        }
        "beach" -> {
            wave(0.58f, 0.55f, 0.6f, Color(0xFF3E86C5))
            wave(0.72f, 0.66f, 0.76f, Color(0xFF6FB1DD))
            wave(0.84f, 0.8f, 0.88f, Color(0xFFF1D29B))
            // Palm trunk curving from near the bottom at 0.2w up to the crown at (0.25w, 0.42h).
            val base = Path().apply { moveTo(w * 0.2f, h * 0.9f); quadraticTo(w * 0.17f, h * 0.6f, w * 0.25f, h * 0.42f) }
            drawPath(base, Color(0xFF6B4A2B), style = Stroke(h * 0.035f, cap = StrokeCap.Round))
            // Each pair offsets a frond tip from the crown, with the control point at half the x
            // offset; (-0.1, 0.02) ends at (0.15w, 0.46h) via (0.2w, 0.38h).
            listOf(-0.1f to 0.02f, 0.1f to 0f, -0.05f to -0.08f, 0.07f to -0.07f, 0f to 0.06f).forEach { (dx, dy) ->
                val f = Path().apply { moveTo(w * 0.25f, h * 0.42f); quadraticTo(w * (0.25f + dx * 0.5f), h * (0.36f + dy), w * (0.25f + dx), h * (0.44f + dy)) }
                drawPath(f, Color(0xFF2F7A57), style = Stroke(h * 0.03f, cap = StrokeCap.Round))
            }
        }
        "city" -> {
            // Each pair is a building's left x and roof y; every building is 10% wide, reaches the
            // bottom, and alternates colour by index.
            listOf(0.04f to 0.5f, 0.14f to 0.36f, 0.24f to 0.56f, 0.33f to 0.3f, 0.45f to 0.46f,
                0.56f to 0.26f, 0.67f to 0.52f, 0.77f to 0.38f, 0.88f to 0.5f).forEachIndexed { i, (x, yy) ->
                drawRect(Color(if (i % 2 == 0) 0xFF4B5C8F else 0xFF2E3F72),
                    Offset(w * x, h * yy), Size(w * 0.1f, h * (1 - yy)))
                // Windows start 6% below the roof and repeat every 9% while below 0.8h; a roof at
                // 0.3 gets windows at 0.36 through 0.72, five in all.
                var wy = yy + 0.06f
                while (wy < 0.8f) {
                    drawRect(Color(0x66F7D9B5), Offset(w * (x + 0.025f), h * wy), Size(w * 0.02f, h * 0.03f))
                    wy += 0.09f
                }
            }
            // Dark ground band drawn last, so it covers the building bases.
            wave(0.86f, 0.84f, 0.88f, Color(0xFF1B2A55))
        }
        "temple" -> {
            // Sandy ground ridge behind the temple.
            poly(floatArrayOf(0f, 0.7f, 0.3f, 0.6f, 0.6f, 0.66f, 1f, 0.58f), Color(0xFFD9A86A))
            val cx = w * 0.5f
            // Each tier is a trapezoid 14% of the height tall whose top edge is 82% as wide as its
            // base; the first spans 0.22w to 0.78w at 0.30h.
            listOf(0.28f to 0.16f, 0.23f to 0.3f, 0.18f to 0.43f, 0.13f to 0.55f).forEach { (hw, top) ->
                drawPath(Path().apply {
                    moveTo(cx - w * hw, h * (top + 0.14f)); lineTo(cx - w * hw * 0.82f, h * top)
                    lineTo(cx + w * hw * 0.82f, h * top); lineTo(cx + w * hw, h * (top + 0.14f)); close()
                }, Color(0xFFB5652E))
            }
            // Main block, 60% wide, from 66% of the height to the bottom.
            drawRect(Color(0xFFB5652E), Offset(cx - w * 0.3f, h * 0.66f),
                Size(w * 0.6f, h * 0.34f))
            // Dark doorway centred on the block, drawn after it so it shows on top.
            drawRect(Color(0xFF5A2E14), Offset(cx - w * 0.05f, h * 0.76f),
                Size(w * 0.1f, h * 0.24f))
            // Small disc capping the temple at top centre.
            drawCircle(Color(0xFFEE6A3C), h * 0.025f, center = Offset(cx, h * 0.09f))
        }
        else -> {
            // Default road scene: two ridges, a road narrowing toward the horizon, then a dashed
            // centre line.
            poly(floatArrayOf(0f, 0.55f, 0.18f, 0.38f, 0.34f, 0.52f, 0.52f, 0.3f, 0.72f, 0.5f, 0.88f, 0.36f, 1f, 0.46f), Color(0xFF7FB38E))
            poly(floatArrayOf(0f, 0.68f, 0.25f, 0.52f, 0.48f, 0.66f, 0.7f, 0.54f, 1f, 0.66f), Color(0xFF2F7A57))
            // Road runs from 0.42w–0.78w at the bottom to 0.56w–0.6w at 0.62h.
            drawPath(Path().apply {
                moveTo(w * 0.42f, h); lineTo(w * 0.56f, h * 0.62f); lineTo(w * 0.6f, h * 0.62f)
                lineTo(w * 0.78f, h); close()
            }, Color(0xFF3A4052))
            // Centre line uses dashes of 6% and gaps of 5% of the height, so the dash count stays
            // the same at any canvas size.
            drawLine(
                Color(0xFFF4F2ED),
                Offset(w * 0.6f, h),
                Offset(w * 0.58f, h * 0.63f),
                h * 0.015f,
                pathEffect = PathEffect
                    .dashPathEffect(floatArrayOf(h * 0.06f, h * 0.05f)),
            )
        }
    }
}
