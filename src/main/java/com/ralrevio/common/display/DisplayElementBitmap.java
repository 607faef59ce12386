/*
 * A bitmap element carrying base64 image text and a transparent color name. Its binary form is the
 * base element bytes, then the transparent color code, a length field from Encode.uint16_LE and
 * the decoded image bytes; JSON adds "transparentColor" and "value" to the base fields.
 */
package com.ralrevio.common.display;

import android.util.Base64;

import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayElementBitmap extends DisplayElement {

    private static final Logger logger = new Logger(DisplayElementBitmap.class);

    static final String TYPE_BITMAP = "bitmap";

    private String transparentColor;
    private String value; // base64 encoded image data

    /**
     * Value must not be null. Text whose length is not a multiple of 4 gives null instead of
     * decoded bytes.
     */
    public byte[] encodeBitmapString() {
        if (value.length() % 4 != 0) return null; // Length needs to be divisible by 4
        return Base64.decode(value, Base64.DEFAULT);
    }

    @Override
    public byte[] binaryRepresentationForVersion(int version) throws Exception {
        // With no image data the element is sent with its hidden flag set; the saved flag is put
        // back before returning, so the object itself ends unchanged.
        boolean hidden = isHidden();
        if (value == null || value.isEmpty()) {
            setHidden(true);
        }
        ByteArrayOutputStream bab = new ByteArrayOutputStream();
        bab.write(super.binaryRepresentationForVersion(version));
        // Starts empty so a value that is not encoded still writes a length of 0 and no image
        // bytes.
        byte[] bytes = new byte[0];
        if (shouldEncodeValue()) {
            bytes = encodeBitmapString();
        }
        // Only a null color falls back to "none"; after populateFromJson a missing key is "" and
        // is passed as is.
        bab.write(DisplayColor.fromString(getTransparentColor()).getCode());
        bab.write(Encode.uint16_LE(bytes.length));
        bab.write(bytes);
        setHidden(hidden);
        return bab.toByteArray();
    }

    public String getTransparentColor() {
        return transparentColor == null ? "none" : transparentColor;
    }

    public DisplayColor getTransparentDisplayColor() {
        return DisplayColor.fromString(transparentColor);
    }

    public String getValue() {
        return value;
    }

    @Override
    public void populateFromJson(JSONObject json) {
        super.populateFromJson(json);

        try {
            // Missing keys become empty strings, not null, so a parsed bitmap with no "value" is
            // sent hidden with zero image bytes.
            transparentColor = DisplayJsonUtil.getStringOr(json, "transparentColor", "");
            value = DisplayJsonUtil.getStringOr(json, "value", "");
        } catch (JSONException e) {
            logger.e("populateFromJson " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject json = super.toJson();
            json.put("transparentColor", transparentColor);
            json.put("value", value);
            return json;
        } catch (JSONException e) {
            logger.e("toJson " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        return "DisplayElementBitmap [type=" + TYPE_BITMAP + ", key=" + getKey() + ", value=" + value
                + ", transparentColor=" + transparentColor + "]";
    }

    @Override
    protected DisplayElementType getDisplayElementType() {
        return DisplayElementType.WF_DISPLAY_ELEMENT_BITMAP;
    }
    
    private boolean shouldEncodeValue() {
        // A missing value, or one that encodeBitmapString refuses, is sent with no image bytes.
        return value != null && value.length() % 4 == 0;
    }

    @Override
    public String getType() {
        return TYPE_BITMAP;
    }
}
