/*
 * Video providers a payload can name.
 */
package session2

enum class VideoProvider {

    ACS,
    TOKBOX,
    TEAMS;

    companion object {
        fun fromName(nameString: String): VideoProvider? {
            for (provider in VideoProvider.values()) {
                // The input is uppercased and compared with the all-caps names, so "teams" matches
                // TEAMS; anything else, including empty, yields null.
                if (provider.name == nameString.uppercase()) {
                    return provider
                }
            }

            return null
        }
    }
}
