/*
 * Checks DataStore's list of screens on a Robolectric application with ActiveAndroid.
 * mergeScreenOptions takes screens from the server into screenOptions. registerScreens stores
 * screens, and a new DataStore reads them back through ensureLoaded. A stored screen does not
 * replace one the new store already got from the server.
 */
package app.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.activeandroid.ActiveAndroid;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The screens the app knows: a screen from the server replaces the one of the same name and
 * identifier, and stored screens come back after a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {

    private DataStore store;

    @Before
    public void setUp() {
        // ActiveAndroid needs an application context before the store can read or write stored
        // screens.
        ActiveAndroid.initialize(RuntimeEnvironment.getApplication());
        store = new DataStore();
    }

    private static Screen screen(String name, String identifier, String title) {
        Screen screen = new Screen();
        screen.name = name;
        screen.identifier = identifier;
        screen.title = title;
        return screen;
    }

    @Test
    public void mergedScreenReplacesTheOneWithItsNameAndIdentifier() {
        store.mergeScreenOptions(Arrays.asList(screen("Login", "Login", "old"), screen("Home", "Home", "home")));
        Screen newer = screen("login", "LOGIN", "new");
        // "login"/"LOGIN" replaces "Login"/"Login", so the match ignores case. "Login"/"LoginAlt"
        // differs in identifier and is added, which makes three screens.
        store.mergeScreenOptions(Arrays.asList(newer, screen("Login", "LoginAlt", "alt")));

        assertEquals(3, store.screenOptions.size());
        assertSame(newer, store.findScreen("Login"));
        assertEquals("home", store.getScreen("Home").title);
        // The screen named "Login" with identifier "LoginAlt" is found by looking up "LoginAlt".
        assertEquals("alt", store.findScreen("LoginAlt").title);
    }

    @Test
    public void registeredScreensComeBackAfterARestartWithoutReplacingNewerOnes() {
        Screen stored = screen("Terms", "Terms", "Terms of use");
        FormField field = new FormField();
        field.name = "accept";
        field.title = "I accept";
        stored.fields.add(field);
        stored.data.put("version", "3");
        // Stores both screens, with their fields and data map.
        store.registerScreens(Arrays.asList(stored, screen("Help", "Help", "stored help")));

        // A fresh store stands for the app after a restart and starts without the stored screens.
        DataStore restarted = new DataStore();
        Screen fromServer = screen("Help", "Help", "server help");
        restarted.mergeScreenOptions(Arrays.asList(fromServer));
        // Stored screens are loaded only after the server's Help is already merged.
        restarted.ensureLoaded();

        Screen terms = restarted.findScreen("Terms");
        assertNotNull(terms);
        assertEquals("I accept", terms.fields.get(0).title);
        assertEquals("3", terms.data.get("version"));
        // The server's Help survives; the stored Help does not overwrite it.
        assertSame(fromServer, restarted.findScreen("Help"));
    }
}
