/*
 * Contract for an agent whose ongoing polling can be cancelled through abort().
 */
package polling

interface PollingAgent<T> {
    fun abort()
}
