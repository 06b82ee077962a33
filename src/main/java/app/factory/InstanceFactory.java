package app.factory;

/**
 * Makes instances of one kind on demand; each call to create() may give a new object.
 */
public interface InstanceFactory {
    /**
     * Callers must not rely on getting the same object twice.
     */
    Object create();
}
