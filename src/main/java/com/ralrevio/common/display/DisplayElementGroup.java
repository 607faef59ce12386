/*
 * A container element whose children are parsed from a JSON "elements" array through
 * DisplayElement.fromJson and written back through each child's toJson. It has no binary form or
 * update payload: both methods return null, and its element type is WF_DISPLAY_ELEMENT_INVALID.
 * getElement finds a direct child by key.
 */
package com.ralrevio.common.display;

import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DisplayElementGroup extends DisplayElement {

    private static final Logger logger = new Logger(DisplayElementGroup.class);

    static final String TYPE_GROUP = "group";

    /**
     * getElements returns this list itself, so callers that add or remove entries change the
     * group's children.
     */
    private List<DisplayElement> elements = new ArrayList<>();

    /**
     * Linear search over direct children only, first match wins; nested groups are not searched,
     * and a null key matches nothing.
     */
    public DisplayElement getElement(String key) {
        for (DisplayElement element : getElements()) {
            if (element.getKey() != null && element.getKey().equals(key)) {
                return element;
            }
        }
        return null;
    }

    public List<DisplayElement> getElements() {
        return elements;
    }

    @Override
    public byte[] binaryRepresentationForVersion(int version) throws IOException {
        // Callers get null rather than bytes, so a group has no binary form of its own.
        return null;
    }

    @Override
    public void populateFromJson(JSONObject json) {
        super.populateFromJson(json);

        try {
            // Children are appended to the current list, so populating twice keeps both sets. A
            // child that fromJson rejects is left out.
            if (json.has("elements")) {
                JSONArray elementsJson = json.getJSONArray("elements");

                for (int i = 0; i < elementsJson.length(); i++) {
                    // A non-object entry makes getJSONObject throw, ending the loop; children
                    // added before it stay.
                    JSONObject elementJson = elementsJson.getJSONObject(i);
                    DisplayElement element = DisplayElement.fromJson(elementJson);
                    if (element != null) {
                        elements.add(element);
                    }
                }
            }
        } catch (JSONException e) {
            logger.e("populateFromJson " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject json = super.toJson();

            JSONArray elementsJson = new JSONArray();
            for (DisplayElement element : getElements()) {
                elementsJson.put(element.toJson());
            }
            json.put("elements", elementsJson);

            return json;
        } catch (JSONException e) {
            logger.e("toJson " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        return "DisplayElementGroup [type=" + TYPE_GROUP + ", elements=" + elements
                + ", key=" + getKey() + ", frame=" + getFrame() + "]";
    }

    @Override
    public ByteArrayOutputStream updateDataForProperty(DisplayUpdateItem.Type type) {
        logger.w("updateDataForProperty nothing to do");
        return null;
    }

    @Override
    protected DisplayElementType getDisplayElementType() {
        return DisplayElementType.WF_DISPLAY_ELEMENT_INVALID;
    }

    @Override
    public String getType() {
        return TYPE_GROUP;
    }
}
