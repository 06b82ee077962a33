/*
 * Checks the string lookups of three enums through their Factory objects. A known string yields
 * its constant. Transition matches a string whatever its letter case, while ScreenEnterTransition
 * does not. An unknown or null string gives null from fromStringOrNull, and fromString throws
 * IllegalArgumentException with a message that names the enum and the string.
 */
package app.enumlookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import app.ui.form.ScreenEnterTransition;
import app.ui.form.Transition;
import palette.ColorRole;

import org.junit.Test;

/**
 * The server names colour roles and transitions by string; EnumLookup turns them into constants.
 */
public class EnumLookupTest {

    @Test
    public void stringsFindTheirConstants() {
        // Goes through getString, so this holds whatever text PRIMARY carries.
        assertEquals(ColorRole.PRIMARY, ColorRole.Factory.fromString(ColorRole.PRIMARY.getString()));
        assertEquals(ScreenEnterTransition.SLIDE_FROM_TOP, ScreenEnterTransition.Factory.fromStringOrNull("slide-from-top"));
        assertEquals(Transition.FADE, Transition.Factory.fromString("fade"));
    }

    @Test
    public void letterCaseCountsUnlessTheLookupIgnoresIt() {
        // Transition's lookup ignores case; ScreenEnterTransition's does not.
        assertEquals(Transition.SLIDE, Transition.Factory.fromStringOrNull("SLIDE"));
        assertNull(ScreenEnterTransition.Factory.fromStringOrNull("FADE-IN"));
    }

    @Test
    public void unknownStringsGiveNullOrThrow() {
        assertNull(ColorRole.Factory.fromStringOrNull("no-such-role"));
        assertNull(ColorRole.Factory.fromStringOrNull(null));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> Transition.Factory.fromString("spin"));
        // The rejected string is quoted as given, so spin appears as "spin".
        assertEquals("No Transition constant for \"spin\"", e.getMessage());
    }
}
