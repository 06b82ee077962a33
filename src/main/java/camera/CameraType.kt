/*
 * Front and back camera choice; toString returns the capitalised label.
 */
package camera

enum class CameraType(private val cameraType: String) {
    FRONT("Front"),
    BACK("Back");

    override fun toString(): String {
        return cameraType
    }
}
