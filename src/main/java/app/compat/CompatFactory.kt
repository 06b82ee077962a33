package app.compat

import app.compat.api.CompatImplementation
import app.compat.api24.Api24Implementation
import app.compat.base.BaseCompatFactory

/**
 * [BaseCompatFactory] subclass that overrides [createImplementation] for API 24 and higher,
 * or when the API level cannot be determined.
 */
open class CompatFactory : BaseCompatFactory() {

    private fun isAtLeast(version: Int): Boolean {
        val sdkInt = SdkVersion.sdkInt
        // An unknown API level counts as new enough, so the API 24 implementation is used.
        return sdkInt == null || sdkInt >= version
    }

    override fun createImplementation(): CompatImplementation =
        if (isAtLeast(START_API_LEVEL))
            Api24Implementation()
        else
            super.createImplementation()

    private companion object {
        private const val START_API_LEVEL = 24
    }

    private object SdkVersion {

        // Read through reflection; null when unavailable or not positive.
        @JvmField
        val sdkInt: Int? = try {
            // Reflection keeps this class loadable where android.os.Build is absent.
            Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null) as? Int
        } catch (e: Throwable) {
            // Any failure, including a missing class or field, yields null rather than an error.
            null
        }?.takeIf { it > 0 }
    }

}
