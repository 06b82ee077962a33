/*
 * Registers and unregisters interest in a given permission type.
 */
package tracking

interface PermissionListener {
    fun register(type: PermissionType)
    fun unregister(type: PermissionType)
}
