package com.ralrevio.common.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A display configuration read from JSON, encoded for versions 1 to 3, written back to
 * JSON, and its pages edited in code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DisplayConfigurationTest {

    // The hidden page comes first here and is sorted after the visible one.
    private static final String CONFIG = "{'id':'ab',"
            + "'buttons':{'buttonNorthEastTouched':'hardwarePageRight','buttonNorthWestTouched':'hardwarePageLeft'},"
            + "'pages':["
            + " {'key':'info','hidden':true,'soundKey':'chime','elements':["
            + "  {'type':'string','key':'greeting','frame':[0,0,10,10],'value':'Hi','font':'System10','align':'left','color':'black'}]},"
            + " {'key':'main','soundKey':'systemSoundButton','elements':["
            + "  {'type':'rect','key':'box','frame':[0,0,128,64],'color':'black','fillColor':'white'},"
            + "  {'type':'string','key':'HR_CURRENT.value','frame':[2,3,60,20],'value':'125','font':'System19','align':'center','bold':true,'color':'white'},"
            + "  {'type':'string','key':'systemStringApplicationName','frame':[0,40,128,12],'value':'','font':'System10','align':'left','color':'black'},"
            + "  {'type':'bitmap','key':'logo','frame':[100,0,8,2],'value':'AQI=','transparentColor':'white'}]}],"
            + "'strings':[{'key':'systemStringApplicationName','value':'App'},{'key':'greeting','value':'Hello','constant':true}],"
            + "'sounds':[{'key':'chime','value':'1 100, 2 200'}]}";

    // Versions 1 and 2: constant 1, id, 4 buttons, pages; every string has source 0, maxLen 105
    // and keys counted per page.
    private static final String V1 = "01 02 61 62 04 02 01 00 00 02"
            + " 01 00 00 04"
            + " 03 00 00 00 00 80 40 00 03"
            + " 04 01 00 02 03 3C 14 01 81 03 69 00 03 31 32 35"
            + " 04 02 00 00 28 80 0C 00 00 00 69 00 00"
            + " 06 03 00 64 00 08 02 03 02 00 01 02"
            + " 01 01 01 01"
            + " 04 00 00 00 00 0A 0A 00 00 00 69 00 02 48 69";

    // Version 3: page sounds, sources and the strings and sounds sections. The application name is
    // system string 0xF2 both as an element and as a global string; "greeting" is global string 1,
    // and "chime", the hidden page's sound, global sound 1.
    private static final String V3 = "03 02 61 62 05 02 01 00 00 00 02"
            + " 01 00 00 04 01 03"
            + " 03 00 00 00 00 80 40 00 03"
            + " 04 01 00 02 03 3C 14 01 81 03 12 00 03 31 32 35"
            + " 04 F2 00 00 28 80 0C 00 00 00 12 01 00"
            + " 06 02 00 64 00 08 02 03 02 00 01 02"
            + " 01 01 01 01 02 01"
            + " 04 01 00 00 00 0A 0A 00 00 00 12 02 02 48 69"
            + " 01 14 00 02 00"
            + " 07 07 01 F2 12 03 41 70 70"
            + " 07 09 02 01 00 05 48 65 6C 6C 6F"
            + " 02 0F 00 01 00"
            + " 08 0C 00 02 01 02 00 01 00 64 00 02 00 C8 00";

    @Test
    public void jsonToBinaryForEachVersionAndBackToJson() throws Exception {
        DisplayConfiguration config = DisplayConfiguration.fromJson(CONFIG);
        assertEquals("main", config.getPage(0).getKey());

        assertEquals(V1, hex(config.binaryRepresentationForVersion(1)));
        assertEquals(V1, hex(config.binaryRepresentationForVersion(2)));
        assertEquals(V3, hex(config.binaryRepresentationForVersion(3)));

        DisplayConfiguration copy = DisplayConfiguration.fromJson(config.toJsonStr());
        assertEquals(V3, hex(copy.binaryRepresentationForVersion(3)));
        assertEquals(V1, hex(copy.binaryRepresentationForVersion(1)));
    }

    @Test
    public void pagesAddInsertMoveRemoveKeepHiddenPagesLast() {
        DisplayConfiguration config = new DisplayConfiguration("x");
        DisplayPage a = page("a", false), b = page("b", false), h = page("h", true);

        config.addPage(h);
        config.addPage(a);
        assertEquals("a h", keys(config));

        config.insertPage(b, 0);
        assertEquals("b a h", keys(config));
        assertEquals(2, h.getPageIndex());

        // Moved behind the hidden page, b is sorted back ahead of it.
        config.movePage(b, 2);
        assertEquals("a b h", keys(config));
        assertFalse(config.movePage(page("z", false), 0));

        try {
            config.addPage(a);
            fail("duplicate page added");
        } catch (AssertionError expected) {
        }

        config.removePage(0);
        config.removePage(h);
        assertEquals("b", keys(config));
        assertEquals(0, b.getPageIndex());
    }

    @Test
    public void malformedConfigurationRefused() {
        assertNull(DisplayConfiguration.fromJson("{'id':'x','pages':["));
        // Buttons that are neither an object nor an array stop the load before the pages.
        assertEquals(0, DisplayConfiguration.fromJson("{'buttons':5,'pages':[{'key':'p'}]}").getPageCount());
    }

    @Test
    public void elementsWithMissingPartsAreEncodedAndFound() throws Exception {
        // A bitmap value cut short of whole base64 groups is sent with no image; a missing one
        // hides the bitmap.
        DisplayElement logo = DisplayElement.fromJson(new JSONObject("{'type':'bitmap','key':'logo','frame':[100,0,8,2],'value':'AQI','transparentColor':'white'}"));
        assertEquals("06 00 00 64 00 08 02 03 00 00", hex(logo.binaryRepresentationForVersion(3)));
        ((DisplayElementBitmap) logo).setValue(null);
        assertEquals("06 00 01 64 00 08 02 03 00 00", hex(logo.binaryRepresentationForVersion(3)));

        // A child of an unknown type is left out, a keyless one is passed over, and a rect
        // without a frame contains no point.
        DisplayElementGroup group = (DisplayElementGroup) DisplayElement.fromJson(new JSONObject(
                "{'type':'group','key':'g','elements':[{'type':'circle','key':'c'},{'type':'rect','key':'box','color':'black'}]}"));
        group.getElements().add(0, new DisplayElementRect());
        DisplayElement box = group.getElement("box");
        assertEquals("rect", box.getType());
        assertNull(box.getDisplayFrame());
        assertFalse(box.contains(0, 0));
        assertEquals(2, group.toJson().getJSONArray("elements").length());
    }

    @Test
    public void soundWrittenAsCommaSeparatedFieldsIsEncoded() throws Exception {
        assertEquals(hex(sound("1 100, 2 200").binaryRepresentationForVersion(3)),
                hex(sound("1,100,2,200").binaryRepresentationForVersion(3)));
    }

    private static DisplaySound sound(String value) throws Exception {
        DisplaySound sound = new DisplaySound();
        sound.populateFromJson(new JSONObject().put("key", "chime").put("value", value));
        return sound;
    }

    private static DisplayPage page(String key, boolean hidden) {
        return DisplayPage.fromJson("{'key':'" + key + "','hidden':" + hidden + "}");
    }

    private static String keys(DisplayConfiguration config) {
        StringBuilder sb = new StringBuilder();
        for (DisplayPage page : config.getPages()) {
            sb.append(sb.length() > 0 ? " " : "").append(page.getKey());
        }
        return sb.toString();
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(sb.length() > 0 ? " " : "").append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
