package app.util2

import suppression.DefaultSuppressionStrategy
import suppression.SuppressionStrategy
import java.lang.reflect.Method

/**
 * Utility class for attaching suppressed exceptions through reflection.
 */
open class ThrowableSuppressor {
    /**
     * When reflection found no method, this does nothing and the suppressed throwable is not
     * attached. Failures inside invoke surface as reflection exceptions.
     */
    open fun addSuppressed(throwable: Throwable, suppressed: Throwable) {
        SuppressionMethods.addSuppressedMethod?.invoke(throwable, suppressed)
    }

    /**
     * @return a new [DefaultSuppressionStrategy]
     */
    open fun createStrategy(): SuppressionStrategy = DefaultSuppressionStrategy()

    /**
     * Holder for the reflected suppression-related methods of [Throwable], resolved on first use.
     */
    private object SuppressionMethods {
        /**
         * Reflected [Throwable.addSuppressed] method. If the current runtime does not have
         * access to this method through reflection this value will be `null`.
         */
        val addSuppressedMethod: Method? = Throwable::class.java.methods.firstOrNull {
            // Matches on name and first parameter type. Class.methods lists only public methods,
            // including inherited ones.
            it.name == "addSuppressed" && it.parameterTypes.firstOrNull() == Throwable::class.java
        }

        /**
         * Reflected [Throwable.getSuppressed] method. If the current runtime does not have
         * access to this method through reflection this value will be `null`.
         */
        val getSuppressedMethod: Method? =
            Throwable::class.java.methods.firstOrNull { it.name == "getSuppressed" }
    }
}
