package com.gardafen.members.sdk.views;

import static org.junit.Assert.assertEquals;

import app.base.BaseScreen;
import app.ui.ScreenParser;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.Screen;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Device;

/**
 * Each field type of a server's screen, drawn by the app on the started MainActivity: the member
 * types or taps through its view and the value goes into the screen's request.
 */
@RunWith(RobolectricTestRunner.class)
public class FieldTypesTest {

    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device().start();
    }

    @After
    public void tearDown() {
        device.stop();
    }

    /**
     * Parses a screen with these fields as the server sends it and pushes it the way the app shows
     * a server's screen.
     */
    private BaseScreen show(String fields) throws Exception {
        Screen screen = ScreenParser.parseScreen(new JSONObject("{\"name\": \"FieldTypes\", \"title\": \"Fields\","
                + " \"osController\": {\"iOS\": \"FormViewController\"}, \"fields\": [" + fields + "]}"), null, 1);
        MainActivity activity = device.activity();
        BaseScreen base = activity.screenFactory.create(screen.osController);
        base.screenData = screen;
        activity.navigationController.pushScreen(base, false, null, null);
        device.settle();
        return base;
    }

    /** The value that the screen's request sends under this name. */
    private static Object sent(BaseScreen screen, String name) {
        return screen.buildRequestParams().params.get(name);
    }

    @Test
    public void textFieldSendsWhatIsTyped() throws Exception {
        BaseScreen screen = show("{\"name\": \"first_nm\", \"type\": \"formTextField\", \"title\": \"First name\","
                + " \"placeholder\": \"First name\"}");
        device.type(1, "Jane");
        assertEquals("Jane", sent(screen, "first_nm"));
    }

    @Test
    public void checkCellSendsTheCheckedOption() throws Exception {
        BaseScreen screen = show("{\"name\": \"smoker\", \"type\": \"cellWithCheck\", \"title\": \"I smoke\","
                + " \"options\": [{\"name\": \"Y\", \"text\": \"Yes\", \"value\": \"1\"},"
                + " {\"name\": \"N\", \"text\": \"\", \"value\": \"0\"}]}");
        device.tap("I smoke");
        assertEquals("1", sent(screen, "smoker"));
    }

    @Test
    public void radioButtonsSendTheTappedOption() throws Exception {
        BaseScreen screen = show("{\"name\": \"contact_by\", \"type\": \"formRadioButtons\", \"title\": \"Contact me by\","
                + " \"options\": [{\"name\": \"phone\", \"text\": \"Phone\", \"value\": \"P\"},"
                + " {\"name\": \"email\", \"text\": \"Email\", \"value\": \"E\"}]}");
        device.tap("Email");
        assertEquals("E", sent(screen, "contact_by"));
    }

    @Test
    public void switchSendsItsOnValue() throws Exception {
        BaseScreen screen = show("{\"name\": \"reminders\", \"type\": \"cellWithSwitch\", \"title\": \"Reminders\","
                + " \"options\": [{\"name\": \"Y\", \"value\": \"on\"}, {\"name\": \"N\", \"value\": \"off\"}]}");
        device.tap("Reminders");
        assertEquals("on", sent(screen, "reminders"));
    }

    @Test
    public void buttonSendsTheFieldsToItsPath() throws Exception {
        show("{\"name\": \"username\", \"type\": \"formTextField\", \"placeholder\": \"Username\"},"
                + " {\"name\": \"password\", \"type\": \"formTextField\", \"placeholder\": \"Password\"},"
                + " {\"name\": \"send\", \"type\": \"callToActionButton\", \"title\": \"Send\", \"action\":"
                + " {\"type\": \"url\", \"value\": \"/screens/authentication/login\", \"method\": \"POST\"}}");
        device.type(1, "jdoe");
        device.type(2, "Sunny-Day-42");
        device.tap("Send");
        assertEquals("MyGardafen", device.activity().navigationController.getTopScreen().screenData.name);
    }
}
