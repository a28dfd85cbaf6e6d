/*
 * Represents a 3D vector of doubles with componentwise arithmetic, dot and cross products, angles,
 * unit vectors and averaging; these operations return new instances and leave their operands
 * unchanged. Rotation matrices are flat nine-element lists in row-major order, built by
 * getRotationMatrixY or getCalibrationMatrix and applied with applyRotationMatrix.
 * getCalibrationMatrix derives an orthonormal basis from a standing-still sample and a
 * forward-motion sample. A caller calibrates once and then rotates later samples with the result.
 */
package co.ixdarix.core.data.entity

import java.text.DecimalFormat
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

data class Axises3D(var x: Double, var y: Double, var z: Double) {

    /**
     * Declared in the body, so isCalibrated and timestamp are left out of the data-class equals,
     * hashCode and copy; no code here sets either.
     */
    var isCalibrated: Boolean = false
    var timestamp:Long? = null
    /**
     * Shows at most four decimals with no trailing zeros, using the default locale's separator:
     * 0.123456 prints as 0.1235 and 2.0 as 2.
     */
    private val format = DecimalFormat("#.####")

    /**
     * Lets Int, Float or other Number values be passed directly, as fromFloatArray does.
     */
    constructor(x: Number, y: Number, z: Number) : this(x.toDouble(), y.toDouble(), z.toDouble())

    // Multiplies the row-major 3x3 matrix by this vector
    fun applyRotationMatrix(matrix3d: List<Double>): Axises3D {
        // Needs at least nine entries; with getRotationMatrixY(PI / 2), the vector (1, 0, 0) maps
        // to about (0, 0, -1).
        val tx = matrix3d[0] * x + matrix3d[1] * y + matrix3d[2] * z
        val ty = matrix3d[3] * x + matrix3d[4] * y + matrix3d[5] * z
        val tz = matrix3d[6] * x + matrix3d[7] * y + matrix3d[8] * z
        return Axises3D(tx, ty, tz)
    }

    fun minus(b: Axises3D) = Axises3D(this.x - b.x, this.y - b.y, this.z - b.z)

    /**
     * Dividing by a zero component gives Infinity or NaN in that component rather than an
     * exception.
     */
    fun divide(b: Axises3D) = Axises3D(this.x / b.x, this.y / b.y, this.z / b.z)

    fun multiply(b: Axises3D) = Axises3D(this.x * b.x, this.y * b.y, this.z * b.z)

    fun multiplyBy(num: Double) = Axises3D(this.x * num, this.y * num, this.z * num)

    fun add(b: Axises3D): Axises3D = Axises3D(this.x + b.x, this.y + b.y, this.z + b.z)

    /**
     * Returns radians between 0 and π; a zero-length vector on either side gives NaN.
     */
    fun getAngle(b: Axises3D) = acos(dotProduct(b) / (getMagnitude(this) * getMagnitude(b)))

    fun dotProduct(b: Axises3D) = (this.x * b.x) + (this.y * b.y) + (this.z * b.z)

    val unitVector: Axises3D
        get() {
            // A zero vector has magnitude 0, so every component becomes NaN.
            val magnitude = getMagnitude(this)
            val x = this.x / magnitude
            val y = this.y / magnitude
            val z = this.z / magnitude

            return Axises3D(x, y, z)
        }

    fun getCrossProduct(b: Axises3D): Axises3D {
        // Right-handed cross product, e.g. (1, 0, 0) × (0, 1, 0) = (0, 0, 1).
        val x = this.y * b.z - this.z * b.y
        val y = -(this.x * b.z - this.z * b.x)
        val z = this.x * b.y - this.y * b.x

        return Axises3D(x, y, z)
    }

    /**
     * Averages this sample with all previous ones, each weighted equally, so an empty list returns
     * a copy of this; previous (0,0,0) and (2,2,2) with this (4,4,4) gives (2,2,2).
     */
    fun filterNoise(previous: List<Axises3D>): Axises3D {
        var sumx = 0.0
        var sumy = 0.0
        var sumz = 0.0

        for (i in previous.indices) {
            sumx += previous[i].x
            sumy += previous[i].y
            sumz += previous[i].z
        }

        sumx += this.x
        sumy += this.y
        sumz += this.z

        return Axises3D(sumx / (previous.size + 1), sumy / (previous.size + 1), sumz / (previous.size + 1))
    }

    override fun toString() = "X: ${format.format(x)}, Y: ${format.format(y)}, Z: ${format.format(z)}"

    companion object {

        /**
         * Reads the first three floats and ignores the rest; a shorter array throws an index
         * exception.
         */
        fun fromFloatArray(floatArr: FloatArray) = Axises3D(floatArr[0], floatArr[1], floatArr[2])

        fun getMean(axises: List<Axises3D>): Axises3D {
            // Accumulates into a fresh local vector, so the inputs stay unchanged; an empty list
            // divides 0 by 0 and gives NaN on every axis.
            val sum = Axises3D(0.0, 0.0, 0.0)

            axises.forEach { sum.x += it.x; sum.y += it.y; sum.z += it.z }

            val meanX = sum.x / axises.size
            val meanY = sum.y / axises.size
            val meanZ = sum.z / axises.size

            return Axises3D(meanX, meanY, meanZ)
        }

        fun getMagnitude(vector: Axises3D) =
            sqrt(vector.x.pow(2) + vector.y.pow(2) + vector.z.pow(2))

        /**
         * Rotation by alpha radians about the Y axis, in the row-major layout applyRotationMatrix
         * expects.
         */
        fun getRotationMatrixY(alpha: Double) = arrayListOf(
            cos(alpha), 0.0, sin(alpha),
            0.0, 1.0, 0.0,
            -sin(alpha), 0.0, cos(alpha)
        )

        /**
         * Creates a rotation matrix from a forward-motion sample and a standing-still sample.
         */
        fun getCalibrationMatrix(forwarded: Axises3D, standing: Axises3D): List<Double> {
            // Set unit basis vectors for the calibration coordinate axises
            val ay = standing.unitVector
            // The forward acceleration is the forward sample less the standing one (gravity). Equal
            // samples, or a difference along the standing direction, make every result NaN.
            val ax = forwarded.minus(standing).unitVector
            // az is perpendicular to both ax and ay, and its length is the sine of their angle;
            // dividing by the magnitude of ay × ax, which is the same length, makes uz unit
            // length.
            val az = ax.getCrossProduct(ay)

            // Normalize the basis vectors
            val uz = Axises3D(
                az.x / getMagnitude(ay.getCrossProduct(ax)),
                az.y / getMagnitude(ay.getCrossProduct(ax)),
                az.z / getMagnitude(ay.getCrossProduct(ax))
            )
            // ax is already a unit vector, so ux equals it up to rounding.
            val ux = Axises3D(ax.x / getMagnitude(ax), ax.y / getMagnitude(ax), ax.z / getMagnitude(ax))
            // Because uz is ax × ay at unit length, uz × ux is ay with its part along ux removed,
            // normalised, so uy stays on the standing side and the three vectors are orthonormal.
            val uy = uz.getCrossProduct(ux)

            val rotationMatrix = ArrayList<Double>()
            // The rows are uz, ux and uy, so applyRotationMatrix returns a vector's components
            // along uz, ux and uy as its x, y and z.
            rotationMatrix.addAll(listOf(uz.x, uz.y, uz.z, ux.x, ux.y, ux.z, uy.x, uy.y, uy.z))

            return rotationMatrix
        }
    }
}
