/*
 * A text element with alignment, font, bold flag, color, maximum length, constant flag and a
 * string value. binaryRepresentationForVersion picks a layout by protocol version: 1 and 2 use the
 * legacy layout, 3 and any other number use the V3 layout. Both follow the base bytes with
 * alignment, font code with bold in the high bit, color, max length, source, a length byte and the
 * UTF-8 value; legacy writes a fixed 105 and a zero source where V3 writes maxLength and
 * getSource's code. updateDataForProperty extends the base update payload with a compact encoding
 * of the value chosen by updateDataForString.
 */
package com.ralrevio.common.display;

import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayElementString extends DisplayElement {

    private static final Logger logger = new Logger(DisplayElementString.class);

    static final String TYPE_STRING = "string";

    private String align;
    /**
     * Default 18, also used when JSON has no "maxLength". Stored as a byte: 200 becomes -56, the
     * byte written in V3 is still 200, but toJson writes -56.
     */
    private byte maxLength = 18;
    private boolean bold;
    private boolean constant;
    private String color;
    private String font;
    private String value;

    public String getAlign() {
        return align;
    }

    @Override
    public byte[] binaryRepresentationForVersion(int version) throws Exception {

        // Unknown versions are logged and fall back to the V3 layout rather than failing.
        switch (version) {
            case 1:
            case 2:
                return binaryRepresentationLegacy(version);
            case 3:
                return binaryRepresentationV3(version);
            default:
                logger.e("binaryRepresentationForVersion unexpected version", version, "using v3");
                return binaryRepresentationV3(version);
        }
    }

    private byte[] binaryRepresentationLegacy(int version) throws Exception {
        String key = getKey();
        // A missing key or the constant flag sets the stored binary key to -1 before the base
        // bytes are written, so the header carries it; the change stays on the element after this
        // call.
        if (key == null || key.isEmpty() || constant) {
            setBinaryKey(-1);
        }
        ByteArrayOutputStream bab = new ByteArrayOutputStream();
        bab.write(super.binaryRepresentationForVersion(version));
        // Value must not be null; populateFromJson sets "" when the key is absent.
        byte[] bytes = value.getBytes("UTF8");
        bab.write(getDisplayAlignment().getCode()); // align
        // Bold sets bit 0x80 on the font code, so bold SYSTEM19 (code 1) gives 0x81; INVALID (255)
        // stays 255.
        bab.write(getDisplayFont().getCode() | (isBold() ? 0x80 : 0)); // font and bold
        bab.write(DisplayColor.fromString(getColor()).getCode()); // color
        bab.write(105); // maxLen
        bab.write(0); // Source
        // A single byte holds the length, so only values up to 255 UTF-8 bytes have their length
        // sent exactly.
        bab.write(bytes.length); // variable length part of whole struct
        bab.write(bytes); // string value
        return bab.toByteArray();
    }

    private byte[] binaryRepresentationV3(int version) throws Exception {
        String key = getKey();
        // Unlike the legacy layout, a keyless element is marked constant and gets binary key 255,
        // and a constant flag alone leaves the key alone; both changes stay on the element.
        if (key == null || key.isEmpty()) {
            setConstant(true);
            setBinaryKey(255);
        }
        ByteArrayOutputStream bab = new ByteArrayOutputStream();
        bab.write(super.binaryRepresentationForVersion(version));
        byte[] bytes = value.getBytes("UTF8");
        bab.write(getDisplayAlignment().getCode()); // align
        bab.write(getDisplayFont().getCode() | (isBold() ? 0x80 : 0)); // font and bold
        bab.write(DisplayColor.fromString(getColor()).getCode()); // color
        bab.write(maxLength); // maxLen
        bab.write(getSource().getCode()); // Source
        bab.write(bytes.length); // variable length part of whole struct
        bab.write(bytes); // string value
        return bab.toByteArray();
    }

    @Override
    protected DisplayElementType getDisplayElementType() {
        return DisplayElementType.WF_DISPLAY_ELEMENT_STRING;
    }

    public String getColor() {
        return color == null ? "black" : color;
    }

    public DisplayAlignment getDisplayAlignment() {
        return DisplayAlignment.fromString(align);
    }

    public DisplayColor getDisplayColor() {
        return DisplayColor.fromString(color);
    }

    public DisplayFont getDisplayFont() {
        // Tries the font name first, ignoring case, then a numeric code, so "system19" and "1"
        // both give SYSTEM19; anything else stays INVALID. Font must not be null, because
        // DisplayFont.fromString lowercases it.
        DisplayFont df = DisplayFont.fromString(font);
        if (df == DisplayFont.INVALID) {
            try {
                df = DisplayFont.fromCode(Integer.parseInt(font));
            } catch (Exception e) {
                // ignore
            }
        }
        return df;
    }

    public String getFont() {
        return font;
    }

    public String getValue() {
        return value;
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isConstant() {
        return constant;
    }

    @Override
    public void populateFromJson(JSONObject json) {

        super.populateFromJson(json);

        try {
            align = DisplayJsonUtil.getStringOr(json, "align", "");
            bold = DisplayJsonUtil.getBooleanOr(json, "bold", false);
            color = DisplayJsonUtil.getStringOr(json, "color", "");
            constant = DisplayJsonUtil.getBooleanOr(json, "constant", false);
            font = DisplayJsonUtil.getStringOr(json, "font", "");
            value = DisplayJsonUtil.getStringOr(json, "value", "");
            // The JSON number is cast to a byte, keeping only its low 8 bits.
            maxLength = (byte) DisplayJsonUtil.getIntOr(json, "maxLength", 18);
        } catch (JSONException e) {
            logger.e("populateFromJson " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void setAlign(String align) {
        this.align = align;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setConstant(boolean constant) {
        this.constant = constant;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject json = super.toJson();
            json.put("align", align);
            json.put("bold", bold);
            json.put("color", color);
            json.put("constant", constant);
            json.put("font", font);
            json.put("value", value);
            json.put("maxLength", maxLength);

            return json;
        } catch (JSONException e) {
            logger.e("toJson " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        return "DisplayElementString [type=" + TYPE_STRING + ", key=" + getKey() + ", bold=" + bold
                + ", constant=" + constant + ", align=" + align + ", font=" + font + ", color="
                + color + ", value=" + value + "]";
    }

    /**
     * The base payload comes first: it already holds FRAME and HIDDEN. VALUE adds the value, and
     * every other type throws AssertionError.
     */
    @Override
    public ByteArrayOutputStream updateDataForProperty(DisplayUpdateItem.Type type) throws Exception {
        ByteArrayOutputStream baos = super.updateDataForProperty(type);
        switch(type) {
            case VALUE:
                // For VALUE the base payload holds only the binary key, so the result is the key
                // followed by updateDataForString's bytes.
                baos.write(updateDataForString(value, maxLength));
                logger.d("updateDataForProperty full", Arrays.toString(baos.toByteArray()));
                break;
            case FRAME:
            case HIDDEN:
                break;
            default:
                throw new AssertionError(String.format("Unexpected enum constant %s", type));
        }
        return baos;
    }

    /**
     * Picks an encoding by content. A whole number 0..255 is sent as VALUE_UINT8 plus one byte
     * ("42" gives 42). A pair "a.b" that parseDecimalPair takes is sent as VALUE_DECIMAL8 plus
     * two bytes ("3.5" gives 3, 5). Anything else is sent as VALUE, one length byte and the UTF-8
     * bytes.
     */
    public static byte[] updateDataForString(String value, byte maxLength) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Integer.parseInt accepts a sign and leading zeros, so "+7" and "007" are both sent as
        // the single byte 7.
        Integer wholeVal = parseWholeNumber(value);
        if (wholeVal != null) {
            // Whole numbers outside 0..255, such as "300" or "-1", fall back to the text form.
            if (wholeVal < 0x00 || wholeVal < 0x00 || wholeVal > 0xFF) {
                baos.write(DisplayUpdateItem.Type.VALUE.getCode());
                byte[] bytes = value.getBytes("UTF8");
                baos.write(bytes.length);
                baos.write(bytes);
                logger.d("updateDataForProperty STRING", value, Arrays.toString(bytes));
            } else {
                baos.write(DisplayUpdateItem.Type.VALUE_UINT8.getCode());
                baos.write(wholeVal);
                logger.d("updateDataForProperty WHOLE", value, wholeVal);
            }
        } else {
            byte[] decVal = parseDecimalPair(value);
            if (decVal != null) {
                baos.write(DisplayUpdateItem.Type.VALUE_DECIMAL8.getCode());
                baos.write(decVal[0]);
                baos.write(decVal[1]);
                logger.d("updateDataForProperty FRACTIONAL", value, Arrays.toString(decVal));
            } else {
                baos.write(DisplayUpdateItem.Type.VALUE.getCode());
                // The length byte covers values up to 255 UTF-8 bytes, as in the full binary form.
                byte[] bytes = value.getBytes("UTF8");
                baos.write(bytes.length);
                baos.write(bytes);
                logger.d("updateDataForProperty STRING", value, Arrays.toString(bytes));
            }
        }
        return baos.toByteArray();
    }

    private static Integer parseWholeNumber(String value) {
        try {
            // Numbers too large for an int also throw NumberFormatException and so are treated as
            // non-numeric.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Needs exactly two parts around a literal dot, each a signed byte written as it reads back:
     * "3.5" gives 3, 5, while "3.05", "1.010", "-0.5" or hex parts return null and go as text.
     * Parts above 127, e.g. "3.200", return null.
     */
    private static byte[] parseDecimalPair(String value) {
        // A value with no dot, or with two or more dots such as "1.2.3", does not give two parts
        // and returns null.
        String[] parts = value.split("\\.");
        if (parts.length == 2) {
            try {
                byte[] bytes = new byte[2];
                bytes[0] = Byte.decode(parts[0]);
                bytes[1] = Byte.decode(parts[1]);
                // The parts must print back exactly as given, which rejects forms Byte.decode
                // accepts but that do not read back the same, such as "+3.5" or "0x1.2".
                return value.equals(bytes[0] + "." + bytes[1]) ? bytes : null;
            } catch (NumberFormatException ex) {
                // value is not a decimal
                return null;
            }
        } else return null;
    }

    @Override
    public String getType() {
        return TYPE_STRING;
    }


}
