/*
 * Holds a display layout as an ordered list of pages, lists of global strings and sounds, and a
 * button configuration. It loads that layout from JSON text, files, raw resources or a JSONObject,
 * writes it back to JSON, and turns it into a byte array in one of three binary layouts. Adding,
 * inserting, moving and removing pages, and a JSON load that completes, all end in
 * sortPagesHiddenLast. That call keeps visible pages before hidden ones and renumbers page indexes
 * and element parent links. Binary output first assigns binary keys to pages, elements, strings
 * and sounds from their current order, then writes the layout for the requested version.
 */
package com.ralrevio.common.display;

import android.content.res.Resources;

import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.log.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object model representing a display configuration
 */
public class DisplayConfiguration {

    private static final Logger log = new Logger(DisplayConfiguration.class);

    /**
     * Replaced as a whole by populateFromJson; its corner button codes, plus the SCREEN code in
     * version 3, go into the binary header.
     */
    private DisplayButtonCfg buttonCfg;
    /**
     * Left null by the no-argument constructor until setId or populateFromJson sets it; org.json
     * drops a key whose value is null, so toJson then omits "id".
     */
    private String id;
    /**
     * Kept with visible pages first and hidden pages after them; once sortPagesHiddenLast has run,
     * each page's index equals its position here.
     */
    private List<DisplayPage> pages;
    /**
     * Global strings from the JSON "strings" array; assignSectionKeys gives them binary keys and
     * version 3 output writes them as the strings section.
     */
    private List<DisplayObject> strings;
    /**
     * Global sounds from the JSON "sounds" array, keyed and written the same way as strings but in
     * the sounds section.
     */
    private List<DisplayObject> sounds;

    /**
     * Starts with an empty button configuration and empty page, string and sound lists, which the
     * methods here iterate without null checks.
     */
    public DisplayConfiguration() {
        this.buttonCfg = new DisplayButtonCfg();
        this.pages = new ArrayList<>();

        this.sounds = new ArrayList<>();
        this.strings = new ArrayList<>();
    }

    public DisplayConfiguration(String id) {
        this();
        this.id = id;
    }

    /**
     * Duplicates are found with List.contains, so by the page's equals. The page is appended and
     * then moved by the sort, so a visible page added after hidden ones lands before the first
     * hidden page, e.g. [V0, H1] plus V2 gives [V0, V2, H1].
     */
    public void addPage(DisplayPage page) {
        log.d("addPage");
        if (this.pages.contains(page)) {// Not possible to add duplicates
            throw new AssertionError("Page already exists. Duplicates not permitted");
        } else {
            this.pages.add(page);// Hidden pages will be sorted automatically
            sortPagesHiddenLast();
        }
    }

    /**
     * Gets the binary representation of the display, as needed by the hardware.
     * 
     * @param version
     *            - binary format version (currently only 1, 2 and 3) is supported
     * 
     * @return byte array representing the display configuration
     */
    public byte[] binaryRepresentationForVersion(int version) throws Exception {
        log.i("binaryRepresentationForVersion", version);

        // Keys are recomputed on every call, overwriting earlier assignments. Versions 1 and 2
        // share one layout and key scheme. Any other value takes the version 3 path and is still
        // written as the leading byte, e.g. a request for 7 yields a stream starting with 7.
        switch (version) {
        case 1:
        case 2:
            assignBinaryKeysV1V2();

            return binaryRepresentationV1V2(version);
        case 3:
            assignBinaryKeysV3();

            return binaryRepresentationV3(version);
        default:// Only version between 1 and 3 are supported
            log.e("binaryRepresentationForVersion unrecognized version", version, "Using version3");

            assignBinaryKeysV3();

            return binaryRepresentationV3(version);
        }
    }

    public DisplayButtonCfg getButtonCfg() {
        return this.buttonCfg;
    }

    /**
     * Concatenates each page's matches in page order; the result is empty when no page has the
     * key.
     */
    public List<DisplayElement> getElementsForKey(String key) {
        List<DisplayElement> elements = new ArrayList<>();
        for (DisplayPage page : this.pages) {
            elements.addAll(page.getElementsForKey(key));
        }
        return elements;
    }

    /**
     * Returns a new list of the hidden pages in their current order; since hidden pages are kept
     * last, this is the tail of getPages.
     */
    public List<DisplayPage> getHiddenPages() {
        List<DisplayPage> pages = new ArrayList<>();
        for (DisplayPage page : this.pages) {
            if (page.isHidden()) {
                pages.add(page);
            }
        }

        return pages;
    }

    public String getId() {
        return this.id;
    }

    /*
     * GETTERS
     */
    public DisplayPage getPage(int i) {
        // An index outside 0..size-1 is logged and yields null rather than an exception.
        DisplayPage page = null;
        try {
            page = this.pages.get(i);
        } catch (IndexOutOfBoundsException e) {
            log.e("getPage", e.getMessage());
            e.printStackTrace();
        }

        return page;
    }

    /**
     * Returns the first page whose getKey equals key, or null when none does.
     */
    public DisplayPage getPage(String key) {
        for (DisplayPage page : this.pages) {
            if (page.getKey().equals(key)) {
                return page;
            }
        }

        return null;
    }

    public int getPageCount() {
        return this.pages.size();
    }

    /**
     * Returns the internal list itself, so edits made through it skip the duplicate check, the
     * hidden-last ordering and the index renumbering.
     */
    public List<DisplayPage> getPages() {
        return this.pages;
    }

    /**
     * Returns a new list of the non-hidden pages in their current order, which is the head of
     * getPages.
     */
    public List<DisplayPage> getVisiblePages() {
        List<DisplayPage> pages = new ArrayList<>();
        for (DisplayPage page : this.pages) {
            if (!(page.isHidden())) {
                pages.add(page);
            }
        }

        return pages;
    }

    /**
     * The index is where the page goes before the sort, so its final position can differ: with
     * [V0, H1], inserting hidden H2 at 0 gives [H2, V0, H1], which the sort turns into [V0, H2,
     * H1]. An index above the page count makes List.add throw IndexOutOfBoundsException.
     */
    public void insertPage(DisplayPage page, int index) {
        log.d("insertPage", index);
        if (this.pages.contains(page)) {
            throw new AssertionError("Page already exists. Duplicates not permitted");
        } else {
            this.pages.add(index, page);
            sortPagesHiddenLast();
        }
    }

    /**
     * toIndex counts positions in the list after the page has been removed, and the sort may still
     * move the page: a visible page moved behind hidden ones ends up before them. Returns false
     * and changes nothing when the page is not in the list.
     */
    public boolean movePage(DisplayPage page, int toIndex) {
        log.d("movePage", page, toIndex);
        if (this.pages.contains(page)) {
            this.pages.remove(page);
            this.pages.add(toIndex, page);

            sortPagesHiddenLast();

            return true;
        } else {
            log.e("movePage page not found", page);
            return false;
        }
    }

    /**
     * Pages, strings and sounds are appended to whatever is already held, while buttonCfg and id
     * are replaced. A JSONException stops reading partway, keeping any pages, strings and sounds
     * read before it.
     */
    public void populateFromJson(JSONObject jsonObject) {
        try {

            // Set before any page is read, so buttonCfg and id change even if the page data that
            // follows fails; a missing id becomes the empty string.
            this.buttonCfg = DisplayJsonUtil.getButtonCfg(jsonObject);
            this.id = DisplayJsonUtil.getStringOr(jsonObject, "id", "");

            if (jsonObject.has("pages")) {
                JSONArray jsonArray = jsonObject.getJSONArray("pages");
                for (int index = 0; index < jsonArray.length(); index++) {
                    DisplayPage page = DisplayPage.fromJson(jsonArray.getJSONObject(index));

                    if (page != null) {
                        this.pages.add(page);
                    } else {
                        // A single unreadable page aborts the rest of the load, including the
                        // strings and sounds.
                        throw new JSONException("fromJson DisplayPage.fromJson FAILED");
                    }
                }
            }

            if (jsonObject.has("strings")) {
                JSONArray jsonArray = jsonObject.getJSONArray("strings");
                for (int index = 0; index < jsonArray.length(); index++) {
                    DisplayGlobalString str = DisplayGlobalString.fromJson(jsonArray
                            .getJSONObject(index));
                    this.strings.add(str);
                }
            }

            if (jsonObject.has("sounds")) {
                JSONArray jsonArray = jsonObject.getJSONArray("sounds");
                for (int index = 0; index < jsonArray.length(); index++) {
                    DisplaySound sound = new DisplaySound();
                    sound.populateFromJson(jsonArray.getJSONObject(index));
                    this.sounds.add(sound);
                }
            }

            // Skipped when a JSONException is thrown, so pages read before the failure keep their
            // JSON order and get no page index or parent links from this call.
            sortPagesHiddenLast();
        } catch (JSONException e) {
            log.e("populateFromJson " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void removePage(DisplayPage page) {
        // Logs the page's index before removal; a page not in the list leaves the list unchanged,
        // but the list is still re-sorted.
        log.d("removePage", page.getPageIndex());

        this.pages.remove(page);
        sortPagesHiddenLast();
    }

    public void removePage(int pageIndex) {
        log.d("removePage", pageIndex);

        // An index outside the list throws IndexOutOfBoundsException; later pages shift down and
        // the sort renumbers them.
        this.pages.remove(pageIndex);
        sortPagesHiddenLast();
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Writes buttonCfg under "buttons", then id, then the pages, strings and sounds in list order;
     * any JSONException is logged and null is returned.
     */
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("buttons", this.buttonCfg.toJson());
            json.put("id", this.id);

            JSONArray array = new JSONArray();
            for (DisplayPage page : this.pages) {
                array.put(page.toJson());
            }
            json.put("pages", array);

            JSONArray stringArray = new JSONArray();
            for (DisplayObject str : this.strings) {
                stringArray.put(str.toJson());
            }
            json.put("strings", stringArray);

            JSONArray soundArray = new JSONArray();
            for (DisplayObject sound : this.sounds) {
                soundArray.put(sound.toJson());
            }
            json.put("sounds", soundArray);

            return json;
        } catch (JSONException e) {
            log.e("toJson " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    public String toJsonStr() {
        return this.toJson().toString();
    }

    /**
     * Version3+ Assigns display object binary keys as needed
     */
    private Map<String, Integer> assignSectionKeys(DisplaySection section) {
        /*
         * Standard strings/sounds get their system code; all others get sequential keys starting at 1
         */

        List<DisplayObject> objects = null;
        switch (section) {
        case WF_DISPLAY_SECTION_STRINGS:
            objects = this.strings;
            break;
        case WF_DISPLAY_SECTION_SOUNDS:
            objects = this.sounds;
            break;
        default:
            break;
        }

        // Key value dictionary for found objects (key string, value bin)
        Map<String, Integer> dict = new HashMap<String, Integer>();
        // Standard entries keep their system code, so the global counter only advances for
        // non-standard keys.
        int index = 1;// objects reserves new numerical values starting at 1

        for (DisplayObject dispObject : objects) {
            Integer stdKey = null;
            // Test if it's a standard string/sound
            switch (section) {
            case WF_DISPLAY_SECTION_STRINGS:
                stdKey = (int) SystemString.fromName(dispObject.getKey()).getCode();
                break;
            case WF_DISPLAY_SECTION_SOUNDS:
                stdKey = (int) SystemSound.fromName(dispObject.getKey()).getCode();
                break;
            default:
                break;
            }

            // Only UNKNOWN's code 0 falls through to a global key (0xF1/0xF2 are negative bytes).
            if (stdKey != 0) {// Value is a std string (standard ids start at 1)
                dispObject.setSource(DisplayDataSource.WF_DISPLAY_DATA_SOURCE_SYSTEM);
                dispObject.setBinaryKey(stdKey);
                continue;
            }

            // Search previously assigned values
            Integer cachedKey = dict.get(dispObject.getKey());
            if (cachedKey != null) {
                // Value already assigned
                dispObject.setSource(DisplayDataSource.WF_DISPLAY_DATA_SOURCE_GLOBAL);
                dispObject.setBinaryKey(cachedKey);
                continue;
            }

            // Introducing new key value
            dispObject.setSource(DisplayDataSource.WF_DISPLAY_DATA_SOURCE_GLOBAL);
            dispObject.setBinaryKey(index);
            dict.put(dispObject.getKey(), dispObject.getBinaryKey());
            index++;
        }
        // The map holds only the non-standard keys; assignBinaryKeysV3 uses it to point pages and
        // string elements at these global entries.
        return dict;
    }

    /**
     * Version1,2 Assigns display object binary keys in order.
     */
    private void assignBinaryKeysV1V2() {
        // Pages get 0, 1, 2 and so on in list order; both counters are bytes, so after 127 they
        // wrap to -128.
        byte pageKey = 0x00;
        for (DisplayPage page : this.pages) {
            page.setBinaryKey(pageKey);
            pageKey++;

            // Elements on each page reserve new id values starting at zero
            byte elementKey = 0x00;
            for (DisplayElement element : page.getAllElements()) {
                element.setBinaryKey(elementKey);
                elementKey++;
            }
        }
    }

    /**
     * Version3+ Assigns display object binary keys as needed
     */
    private void assignBinaryKeysV3() {
        /*
         * Strings and sounds get their key value sets first
         */
        Map<String, Integer> alteredStringKeys = assignSectionKeys(DisplaySection.WF_DISPLAY_SECTION_STRINGS);
        Map<String, Integer> alteredSoundKeys = assignSectionKeys(DisplaySection.WF_DISPLAY_SECTION_SOUNDS);

        // Pages and elements can be set as normal
        int pageKey = 0x00;
        // Page keys follow list order from 0, as in versions 1 and 2, but the counters here are
        // ints.
        for (DisplayPage page : this.pages) {
            page.setBinaryKey(pageKey);
            pageKey++;

            /*
             * Assign sound key for page
             */
            SystemSound sndEnum = SystemSound.fromName(page.getSoundKey());
            // A page's sound resolves in three steps. A standard sound name gives SYSTEM and its
            // code. A name among the global sounds gives GLOBAL and that key. Anything else gives
            // INVALID with 0xff.
            if (sndEnum != SystemSound.UNKNOWN) {// its a std sound, use it
                page.setSoundSource(DisplayDataSource.WF_DISPLAY_DATA_SOURCE_SYSTEM);
                page.setSoundBinaryKey(sndEnum.getCode());
            } else {// Check in altered keys
                Integer altSndIndex = alteredSoundKeys.get(page.getSoundKey());
                if (altSndIndex != null) {// Found altered key
                    page.setSoundSource(DisplayDataSource.WF_DISPLAY_DATA_SOURCE_GLOBAL);
                    page.setSoundBinaryKey(altSndIndex);
                } else {
                    page.setSoundSource(DisplayDataSource.WF_DISPLAY_DATA_SOURCE_INVALID);
                    page.setSoundBinaryKey(0xff);
                }
            }

            // Elements on each page reserve new id values starting at zero
            int elementKey = 0x00;
            // A standard string name gives SYSTEM. A DisplayElementString whose key is a global
            // string gives GLOBAL. Every other element gets DEFAULT and a per-page counter that
            // advances only for DEFAULT elements. Example: [standard, unknown, global string,
            // unknown] gets the standard code, 0, the global key, 1. Other element types never
            // consult the string map.
            for (DisplayElement element : page.getAllElements()) {
                // Check if defined in altered string keys:
                Integer alterKey = null;

                SystemString strEnum = SystemString.fromName(element.getKey());
                if (strEnum != SystemString.UNKNOWN) {// its a std string,use it
                    element.setSource(DisplayDataSource.WF_DISPLAY_DATA_SOURCE_SYSTEM);
                    element.setBinaryKey(strEnum.getCode());
                } else {
                    if (element instanceof DisplayElementString) {
                        alterKey = alteredStringKeys.get(element.getKey());
                    }
                    if (alterKey != null) {
                        // Found a match
                        element.setSource(DisplayDataSource.WF_DISPLAY_DATA_SOURCE_GLOBAL);
                        element.setBinaryKey(alterKey);
                    } else {// not previously encountered
                        element.setSource(DisplayDataSource.WF_DISPLAY_DATA_SOURCE_DEFAULT);
                        element.setBinaryKey(elementKey);
                        elementKey++;
                    }
                }
                log.i("assignBinaryKeysForVersion3orHigher element", element.getType(), element.getKey(), element.getSource(),
                        element.getBinaryKey());
            }
        }
    }

    /**
     * Use this method to get a hardware friendly representation of the object model.
     * 
     * @param version
     *            binary format version, passed on to the pages
     * @return UINT8 array of binary data
     */
    private byte[] binaryRepresentationV1V2(int version) throws Exception {
        // Layout: byte 1, id length, UTF-8 id bytes, byte 4, the NE, NW, SE and SW button codes,
        // page count, then each page's bytes for the same version.
        // ByteArrayOutputStream.write(int) keeps only the low eight bits, so a length or count of
        // 300 is written as 44.
        byte[] idData = this.id.getBytes("UTF8");
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        byteStream.write(1);
        byteStream.write(idData.length);
        byteStream.write(idData);

        byteStream.write(4);
        byteStream.write(this.buttonCfg.getCode(DisplayButtonPosition.NORTH_EAST));
        byteStream.write(this.buttonCfg.getCode(DisplayButtonPosition.NORTH_WEST));
        byteStream.write(this.buttonCfg.getCode(DisplayButtonPosition.SOUTH_EAST));
        byteStream.write(this.buttonCfg.getCode(DisplayButtonPosition.SOUTH_WEST));

        byteStream.write(this.pages.size());// number of pages
        for (DisplayPage page : this.pages) {
            byteStream.write(page.binaryRepresentationForVersion(version));
        }

        // Do not include sounds/strings sections here
        return byteStream.toByteArray();
    }

    /**
     * Use this method to get a hardware-friendly representation of the object model.
     * 
     * @param version
     *            binary format version, written first
     * @return UINT8 array of binary data
     */
    private byte[] binaryRepresentationV3(int version) throws Exception {

        log.d("binaryRepresentationForVersion3");

        // Layout: id length, id bytes, byte 5, the NE, NW, SE, SW and SCREEN button codes, page
        // count, each page's bytes, then the strings, sounds and bitmaps sections. The version
        // byte is put in front afterwards by copying the finished body into mainStream.
        byte[] idData = this.id.getBytes("UTF8");

        ByteArrayOutputStream confStream = new ByteArrayOutputStream();
        confStream.write(idData.length);
        confStream.write(idData);

        confStream.write(5);
        confStream.write(this.buttonCfg.getCode(DisplayButtonPosition.NORTH_EAST));
        confStream.write(this.buttonCfg.getCode(DisplayButtonPosition.NORTH_WEST));
        confStream.write(this.buttonCfg.getCode(DisplayButtonPosition.SOUTH_EAST));
        confStream.write(this.buttonCfg.getCode(DisplayButtonPosition.SOUTH_WEST));
        confStream.write(this.buttonCfg.getCode(DisplayButtonPosition.SCREEN));

        confStream.write(this.pages.size());// number of pages
        for (DisplayPage page : this.pages) {
            confStream.write(page.binaryRepresentationForVersion(version));
        }

        // Include strings, sounds and bitmaps sections here
        confStream.write(this.sectionBinaryRepresentation(DisplaySection.WF_DISPLAY_SECTION_STRINGS, version));
        confStream.write(this.sectionBinaryRepresentation(DisplaySection.WF_DISPLAY_SECTION_SOUNDS, version));
        // No list backs the bitmaps section, so sectionBinaryRepresentation returns zero bytes for
        // it; an empty strings or sounds list also adds nothing.
        confStream.write(this.sectionBinaryRepresentation(DisplaySection.WF_DISPLAY_SECTION_BITMAPS, version));

        ByteArrayOutputStream mainStream = new ByteArrayOutputStream();
        mainStream.write(version);
        mainStream.write(confStream.toByteArray());

        return mainStream.toByteArray();

    }

    /**
     * The partition is stable: visible pages keep their relative order and hidden ones follow,
     * e.g. [A hidden, B, C hidden, D] becomes [B, D, A, C] with page indexes 0 to 3.
     */
    private void sortPagesHiddenLast() {
        if (this.pages != null) {
            List<DisplayPage> visiblePages = new ArrayList<>();
            List<DisplayPage> hiddenPages = new ArrayList<>();
            for (DisplayPage page : this.pages) {
                if (page.isHidden()) {
                    hiddenPages.add(page);
                } else {
                    visiblePages.add(page);
                }
            }

            this.pages.clear();
            this.pages.addAll(visiblePages);
            this.pages.addAll(hiddenPages);
            for (int i = 0; i < this.pages.size(); i++) {
                DisplayPage page = this.pages.get(i);
                page.setPageIndex(i);
                // Parent links are set for each top-level element and for one level of children
                // inside a DisplayElementGroup.
                for (DisplayElement element : page.getElements()) {
                    element.setParentPage(page);
                    if (element instanceof DisplayElementGroup) {
                        DisplayElementGroup group = (DisplayElementGroup) element;
                        for (DisplayElement child : group.getElements()) {
                            child.setParentPage(page);

                        }
                    }
                }
            }
        }
    }

    /**
     * An empty or unlisted section yields no bytes at all. Otherwise it writes the section code
     * byte, then the data length and object count each through Encode.uint16_LE, then the objects'
     * bytes. Objects whose binary form is null are neither written nor counted, e.g. sounds of 6
     * bytes, 4 bytes and null give length 10 and count 2.
     */
    private byte[] sectionBinaryRepresentation(DisplaySection section, int version) throws Exception {
        List<DisplayObject> objects = null;

        switch (section) {
        case WF_DISPLAY_SECTION_STRINGS:
            objects = this.strings;
            break;
        case WF_DISPLAY_SECTION_SOUNDS:
            objects = this.sounds;
            break;
        default:
            break;
        }

        // Combined byte representation of elements
        ByteArrayOutputStream secStream = new ByteArrayOutputStream();
        if (objects != null) {
            if (!objects.isEmpty()) {

                // objectCount is used in the header section, so it needs to be the total objects of the sections
                int objectCount = 0;
                // dataSourceLen is used in the header section, so it needs to be the total byte size of the sections
                ByteArrayOutputStream dsStream = new ByteArrayOutputStream();
                for (DisplayObject dsObj : objects) {
                    byte[] binData = dsObj.binaryRepresentationForVersion(version);
                    if (binData != null) {
                        objectCount++;
                        dsStream.write(binData);
                    }
                }
                int dataSourceLen = dsStream.size();

                // Body
                secStream.write(section.getCode());
                secStream.write(Encode.uint16_LE(dataSourceLen));
                secStream.write(Encode.uint16_LE(objectCount));
                secStream.write(dsStream.toByteArray());
            }
        }

        return secStream.toByteArray();
    }

    /**
     * @return DisplayConfiguration object
     */
    public static DisplayConfiguration fromFile(File jsonFile) {
        log.d("fromFile");

        // Returns null when the file cannot be opened; otherwise the stream is closed after
        // parsing, and a failing close is ignored.
        try {
            InputStream in = new FileInputStream(jsonFile);
            try {
                return fromStream(in);
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        } catch (FileNotFoundException e) {
            log.e("fromFile", e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    public static DisplayConfiguration fromJson(JSONObject json) {
        // Always returns an object, even when populateFromJson stopped on an error, so the
        // configuration may be partial.
        DisplayConfiguration config = new DisplayConfiguration();
        config.populateFromJson(json);
        return config;
    }

    public static DisplayConfiguration fromJson(String jsonString) {
        log.d("fromJsonString");

        // Returns null only when the text does not parse as a JSON object; later read errors give
        // a partial result, as with fromJson(JSONObject).
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            return fromJson(jsonObject);
        } catch (JSONException e) {
            log.e("fromJsonString " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * @return DisplayConfiguration object
     */
    public static DisplayConfiguration fromRawResource(Resources res, int resourceId) {
        DisplayConfiguration config;

        // The stream is closed after parsing; fromStream handles read errors itself and returns
        // null for them.
        InputStream in = res.openRawResource(resourceId);
        config = fromStream(in);
        try {
            in.close();
        } catch (IOException e) {
        }

        return config;
    }

    /**
     * This method is for usage with raw resources/files
     * 
     * @param configStream
     *            stream of JSON text
     * @return DisplayConfiguration object
     */
    public static DisplayConfiguration fromStream(InputStream configStream) {
        log.d("fromSteam");

        try {
            // Decodes with the platform default charset and joins lines with no separator, which
            // JSON tolerates because line breaks between tokens are only whitespace. The stream is
            // left open; fromFile and fromRawResource close it.
            InputStreamReader reader = new InputStreamReader(configStream);
            StringBuilder jsonText = new StringBuilder();

            BufferedReader bufferedReader = new BufferedReader(reader);
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }

                jsonText.append(line);
            }
            return DisplayConfiguration.fromJson(jsonText.toString());
        } catch (IOException e) {
            log.e("fromStream " + e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    public void clearPages() {
        log.d("clearPages");

        // Only the pages are cleared; strings, sounds, id and buttons stay, and an empty list
        // needs no sort.
        this.pages.clear();
    }
}
