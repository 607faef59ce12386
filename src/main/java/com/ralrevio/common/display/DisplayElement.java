/*
 * Models a positioned, hideable display element that converts between JSON, a compact binary form
 * and per-property update payloads. JSON enters through the static fromJson, which picks a
 * subclass by its "type" string and then calls populateFromJson; each subclass extends that after
 * calling super, and toJson mirrors it in reverse. binaryRepresentationForVersion writes the
 * shared header (type code, binary key, hidden flag, frame), and subclasses append their own
 * fields after it. updateDataForProperty starts with the binary key and adds a property code and
 * value for FRAME or HIDDEN, which subclasses extend. The frame is kept as a DisplayFrame and
 * handed out as new lists or frames.
 */
package com.ralrevio.common.display;

import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A DisplayElement can be 'hidden', in which case it is not shown.
 * <p>
 * It has a 'frame', ie it's rect (x, y, width, height).
 */
public abstract class DisplayElement extends DisplayObject {

    private static final Logger logger = new Logger(DisplayElement.class);

    private DisplayFrame frame;
    private boolean hidden;

    private DisplayPage parentPage = null;

    public enum Type {

        /**
         * Codes are cast to byte, so INVALID's 255 is stored as -1. fromString maps only "rect",
         * "string" and "bitmap", ignoring case; null and any other text, "page" and "timer"
         * included, give INVALID.
         */
        INVALID(255), PAGE(1), RECT(3), STRING(4), TIMER(5), BITMAP(6);

        private final byte code;

        Type(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        public static Type fromString(String string) {
            if (string != null) {
                if (string.equalsIgnoreCase("rect")) return Type.RECT;
                else if (string.equalsIgnoreCase("string")) return Type.STRING;
                else if (string.equalsIgnoreCase("bitmap")) return Type.BITMAP;
                else return Type.INVALID;
            } else return Type.INVALID;
        }
    }

    /**
     * Determines whether a location is within the rectangular 'frame' of this element.
     *
     * @param x the x position
     * @param y the y position
     * @return <code>true</code> if the given location is within the 'frame' of this element.
     */
    public boolean contains(int x, int y) {
        // The field is checked first because getDisplayFrame returns null when no frame is set.
        return frame != null && getDisplayFrame().contains(x, y);
    }

    @Override
    public byte[] binaryRepresentationForVersion(int version) throws Exception {
        // Layout: type byte, binary key, hidden byte (1 or 0), then x, y, width and height, each
        // cut to its low 8 bits, so a width of 300 is sent as 44. A frame must be set, since
        // getFrame returns null without one.
        ByteArrayOutputStream bab = new ByteArrayOutputStream();
        bab.write(getDisplayElementType().getCode());
        bab.write(getBinaryKey());
        bab.write(isHidden() ? 1 : 0);
        for (int coord : getFrame()) bab.write((byte) coord);
        return bab.toByteArray();
    }

    public DisplayFrame getDisplayFrame() {
        List<Integer> frame = getFrame();
        if (frame != null) return new DisplayFrame(frame);
        else return null;
    }

    public List<Integer> getFrame() {
        // asList builds a new list on each call, so editing the returned list leaves the element
        // unchanged; use setFrame to change it.
        return frame != null ? frame.asList() : null;
    }

    public DisplayPage getParentPage() {
        return parentPage;
    }

    public abstract String getType();

    public boolean isHidden() {
        return hidden;
    }

    @Override
    public void populateFromJson(JSONObject json) {

        super.populateFromJson(json);

        try {
            // Without a "frame" key the current frame is kept. If the value is not an array,
            // getJSONArray throws and "hidden" below is left unread.
            if (json.has("frame")) {
                frame = DisplayFrame.fromJson(json.getJSONArray("frame"));
            }
            // A missing "hidden" key reads as false.
            hidden = DisplayJsonUtil.getBooleanOr(json, "hidden", false);
        } catch (JSONException e) {
            logger.e("populateFromJson " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The list needs at least four entries; only the first four are read.
     */
    public void setFrame(List<Integer> frame) {
        this.frame = new DisplayFrame(frame);
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
    
    @Override
    public JSONObject toJson() {
        try {
            JSONObject displayElementJson = super.toJson();
            if (frame != null) {
                displayElementJson.put("frame", frame.toJson());
            }
            displayElementJson.put("hidden", hidden);
            // The subclass type string is written so that fromJson can rebuild the same class from
            // this output.
            displayElementJson.put("type", getType());
            return displayElementJson;
        } catch (JSONException e) {
            logger.e("fromJson " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    protected abstract DisplayElementType getDisplayElementType();

    protected void setParentPage(DisplayPage page) {
        parentPage = page;
    }

    /**
     * The payload always starts with the binary key; for property types other than FRAME and
     * HIDDEN nothing more is added here, and subclasses append their own data.
     */
    ByteArrayOutputStream updateDataForProperty(DisplayUpdateItem.Type type) throws Exception {
        ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
        bufferStream.write(getBinaryKey());
        
        switch(type) {
        case FRAME:
            logger.e("updateDataForPropertySuper writing", type);
            bufferStream.write(type.getCode());
            // Reads the field directly, so a FRAME update needs a frame to be set.
            for (int coord : frame.asList()) {
                bufferStream.write((byte) coord);
            }
            
            break;
        case HIDDEN:
            logger.e("updateDataForPropertySuper writing", type);
            bufferStream.write(type.getCode());
            bufferStream.write(isHidden() ? 1: 0);
            break;
        default:
            break;
        }
        return bufferStream;
    }

    /**
     * Type strings are matched exactly and case-sensitively, unlike Type.fromString, and "group"
     * is accepted here too. A missing or unknown type is logged and yields null.
     */
    public static DisplayElement fromJson(JSONObject json) {
        try {
            DisplayElement displayElement = null;
            String type = json.getString("type");
            if (type.equals(DisplayElementRect.TYPE_RECT)) {
                displayElement = new DisplayElementRect();
            } else if (type.equals(DisplayElementString.TYPE_STRING)) {
                displayElement = new DisplayElementString();
            } else if (type.equals(DisplayElementBitmap.TYPE_BITMAP)) {
                displayElement = new DisplayElementBitmap();
            } else if (type.equals(DisplayElementGroup.TYPE_GROUP)) {
                displayElement = new DisplayElementGroup();
            } else {
                throw new JSONException("fromJson unexpected class " + type);
            }
            displayElement.populateFromJson(json);
            return displayElement;
        } catch (JSONException e) {
            logger.e("fromJson " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
}
