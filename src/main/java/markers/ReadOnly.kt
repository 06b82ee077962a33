package markers

/**
 * Marks a type whose instances offer no way to change them once built.
 */
interface ReadOnly
