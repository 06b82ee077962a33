package start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command: runs the app (StartSession, in Robolectric) with the API server stand-in and
 * lets a person use it from the terminal.
 *
 * <pre>
 * mvn -q test-compile exec:java -Dexec.mainClass=start.StartApp -Dexec.classpathScope=test \
 *     -Drobolectric.usePreinstrumentedJars=false
 * </pre>
 */
public final class StartApp {

    public static void main(String[] args) {
        // The session runs as a JUnit test because only the Robolectric runner sets up the Android
        // environment it needs.
        Result result = new JUnitCore().run(StartSession.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit status 1 when the session failed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
