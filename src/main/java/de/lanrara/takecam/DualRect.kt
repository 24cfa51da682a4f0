/*
 * Centre and size of the overlay, all as fractions of the upright frame.
 */
package de.lanrara.takecam

data class DualRect(val cx: Float, val cy: Float, val wf: Float, val hf: Float)
