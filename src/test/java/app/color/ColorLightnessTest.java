package app.color;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Pressed and highlighted colours are made from a base colour: light ones darker, dark ones
 * lighter, with the hue kept.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorLightnessTest {

    private static float lightness(int color) {
        float[] hsl = new float[3];
        // colorToHSL writes hue, saturation and lightness; lightness is index 2, from 0 to 1.
        ColorUtils.colorToHSL(color, hsl);
        return hsl[2];
    }

    @Test
    public void lightColoursDarkenAndDarkOnesLighten() {
        // White (L 1.0) is halved by the default factor, or scaled by a given one.
        assertEquals(0.5f, lightness(ColorLightness.adjustLightness(Color.WHITE, 0.5f)), 0.01f);
        assertEquals(0.8f, lightness(ColorLightness.adjustLightness(Color.WHITE, 0.8f)), 0.01f);
        // A mid colour (L 0.4) gains 0.35; black (L 0) gains 0.65.
        int mid = ColorUtils.HSLToColor(new float[] {120f, 0.5f, 0.4f});
        assertEquals(0.75f, lightness(ColorLightness.adjustLightnessHalf(mid)), 0.01f);
        assertEquals(0.65f, lightness(ColorLightness.adjustLightnessHalf(Color.BLACK)), 0.01f);
    }

    @Test
    public void theHueIsKept() {
        int red = Color.rgb(200, 30, 30);
        float[] before = new float[3];
        float[] after = new float[3];
        ColorUtils.colorToHSL(red, before);
        ColorUtils.colorToHSL(ColorLightness.adjustLightnessHalf(red), after);
        // Hue is in degrees; the 1-degree tolerance allows for rounding to RGB.
        assertEquals(before[0], after[0], 1f);
    }
}
