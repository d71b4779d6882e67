/*
 * Holds a camera frame's width, height and rotation; the constructor is private, so instances come
 * only from Builder.build(), and each setter returns the same Builder so calls can be chained.
 */
package kyc.capture

internal class CameraParams private constructor(builder:Builder){

    /**
     * The !! on each field makes build() throw NullPointerException if any of the three setters
     * was not called first.
     */
    val width: Int = builder.width!!  // always Non null

    val height: Int = builder.height!!

    val rotation: Int = builder.rotation!!

    internal data class Builder(
        var width: Int? = null,
        var height: Int? = null,
        var rotation: Int? = null
    ) {

        fun setWidth(width: Int): Builder = apply {
            this.width = width
        }

        fun setHeight(height: Int): Builder = apply {
            this.height = height
        }

        fun setRotation(rotation: Int): Builder = apply {
            this.rotation = rotation
        }

        fun build(): CameraParams {
            return CameraParams(this)
        }
    }

}
