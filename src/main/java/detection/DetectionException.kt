package detection

/** A camera frame could not be handed to the face detector. */
class DetectionException(message: String, cause: Throwable? = null) : Exception(message, cause)
