/*
 * Checks that the installation id is stored as the whole content of the INSTALLATION file in the
 * app's files directory, is 36 characters long, and is returned unchanged by a second call.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstallationIdTest {

    @Test
    public void idIsWrittenOnceAndKeptInTheFilesDirectory() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String id = InstallationId.getInstallationId(context);
        File stored = new File(context.getFilesDir(), "INSTALLATION");
        assertTrue(stored.exists());
        assertEquals(id, new String(Files.readAllBytes(stored.toPath())));
        assertEquals(36, id.length());
        // The second call reads back the stored id instead of making a new one.
        assertEquals(id, InstallationId.getInstallationId(context));
    }
}
