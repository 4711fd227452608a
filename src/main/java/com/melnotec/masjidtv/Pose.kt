/*
 * Bundles seven landmark arrays of one figure; all() returns those same arrays in a fixed order,
 * head first, hand last.
 */
package com.melnotec.masjidtv

/** Landmark points of one figure. */
class Pose(
    val head: FloatArray, val shoulder: FloatArray, val hip: FloatArray,
    val knee: FloatArray, val ankle: FloatArray, val elbow: FloatArray, val hand: FloatArray,
) {
    fun all(): Array<FloatArray> = arrayOf(head, shoulder, hip, knee, ankle, elbow, hand)
}
