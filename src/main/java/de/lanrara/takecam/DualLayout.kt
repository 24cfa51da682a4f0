/*
 * Stores the overlay as fractions of the upright frame and derives a clamped rect for a frame
 * aspect w/h. Shape 0 keeps the frame's aspect, and other shapes become a pixel square. resized
 * and withShape keep the top-left corner fixed and return normalized copies.
 */
package de.lanrara.takecam

data class DualLayout(
    val cx: Float = 0.78f,
    val cy: Float = 0.20f,
    val w: Float = 0.30f,    // Anteil der Breite
    val h: Float = 0.30f,    // Anteil der Höhe
    val shape: Int = 0
) {
    companion object {
        const val MIN_SIZE = 0.15f
        const val MAX_SIZE = 0.60f
    }

    /**
     * For square shapes hf = wf*ratio, so these bounds also hold hf within 0.15..0.9; ratio 0.5625
     * allows wf 0.267..0.6, which gives hf 0.15..0.3375.
     */
    private fun minW(ratio: Float) = if (shape == 0) MIN_SIZE else maxOf(MIN_SIZE, MIN_SIZE / ratio)
    private fun maxW(ratio: Float) = if (shape == 0) MAX_SIZE else minOf(MAX_SIZE, 0.9f / ratio)

    private fun heightFrac(wf: Float, ratio: Float) = if (shape == 0) wf else wf * ratio

    fun rect(ratio: Float): DualRect {
        // The lower bound is min(minW, maxW) so coerceIn never gets a minimum above its maximum,
        // which happens for square shapes below ratio 0.25.
        val wf = w.coerceIn(minOf(minW(ratio), maxW(ratio)), maxW(ratio))
        val hf = heightFrac(wf, ratio)
        val halfW = wf / 2f
        val halfH = hf / 2f
        return DualRect(
            cx = cx.coerceIn(halfW, 1f - halfW),
            cy = cy.coerceIn(halfH, 1f - halfH),
            wf = wf,
            hf = hf
        )
    }

    fun normalized(ratio: Float): DualLayout {
        val r = rect(ratio)
        // Stores the clamped width in both w and h; rect reads only w.
        return copy(cx = r.cx, cy = r.cy, w = r.wf, h = r.wf)
    }

    /** Skaliere so, dass die linke obere Ecke fix bleibt. */
    fun resized(newW: Float, ratio: Float): DualLayout {
        val r0 = rect(ratio)
        val left = r0.cx - r0.wf / 2f
        val top  = r0.cy - r0.hf / 2f
        val wf = newW.coerceIn(minOf(minW(ratio), maxW(ratio)), maxW(ratio))
        val copy = copy(
            cx = left + wf / 2f,
            cy = top  + heightFrac(wf, ratio) / 2f,
            w = wf,
            h = wf
        )
        return copy.normalized(ratio)
    }

    fun withShape(newShape: Int, ratio: Float): DualLayout {
        val r0 = rect(ratio)
        val left = r0.cx - r0.wf / 2f
        val top  = r0.cy - r0.hf / 2f
        val copy = copy(shape = newShape)
        val wf = r0.wf.coerceIn(minOf(copy.minW(ratio), copy.maxW(ratio)), copy.maxW(ratio))
        return copy.copy(
            cx = left + wf / 2f,
            cy = top  + copy.heightFrac(wf, ratio) / 2f,
            w = wf, h = wf
        ).normalized(ratio)
    }

    /**
     * Ignores shape and ratio: it clamps the width to 0.15..0.6 and keeps the centre half a width
     * from every edge on both axes.
     */
    fun clamped(): DualLayout {
        val wf = w.coerceIn(MIN_SIZE, MAX_SIZE)
        val half = wf / 2f
        val ccx = cx.coerceIn(half, 1f - half)
        val ccy = cy.coerceIn(half, 1f - half)
        return copy(cx = ccx, cy = ccy, w = wf, h = wf)
    }
}
