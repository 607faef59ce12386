/*
 * A rectangle element with an outline color and a fill color. Its binary form appends two color
 * codes, outline then fill, to the base element bytes, and JSON adds "color" and "fillColor".
 */
package com.ralrevio.common.display;

import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayElementRect extends DisplayElement {

	private static final Logger logger = new Logger(DisplayElementRect.class);

	static final String TYPE_RECT = "rect";

	private String color;
	private String fillColor;

	@Override
	public byte[] binaryRepresentationForVersion(int version) throws Exception {
		ByteArrayOutputStream bab = new ByteArrayOutputStream();
		bab.write(super.binaryRepresentationForVersion(version));
		// The getters replace only null with "black" and "none"; after populateFromJson a missing
		// key is "" and goes to DisplayColor.fromString as is.
		bab.write(DisplayColor.fromString(getColor()).getCode());
		bab.write(DisplayColor.fromString(getFillColor()).getCode());
		return bab.toByteArray();
	}

	@Override
	protected DisplayElementType getDisplayElementType() {
		return DisplayElementType.WF_DISPLAY_ELEMENT_RECT;
	}

	public String getColor() {
		return color == null ? "black" : color;
	}

	/**
	 * Uses the raw field rather than getColor, so with a null color this can differ from the code
	 * written in the binary form.
	 */
	public DisplayColor getDisplayColor() {
		return DisplayColor.fromString(color);
	}

	public String getFillColor() {
		return fillColor == null ? "none" : fillColor;
	}

	public DisplayColor getFillDisplayColor() {
		return DisplayColor.fromString(fillColor);
	}

	@Override
	public void populateFromJson(JSONObject json) {

		super.populateFromJson(json);

		try {
			// Missing keys become empty strings, not null.
			color = DisplayJsonUtil.getStringOr(json, "color", "");
			fillColor = DisplayJsonUtil.getStringOr(json, "fillColor", "");
		} catch (JSONException e) {
			logger.e("populateFromJson " + e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject toJson() {
		try {
			JSONObject json = super.toJson();
			// With org.json, putting a null value removes the key, so a color that was never set
			// is left out of the output.
			json.put("color", color);
			json.put("fillColor", fillColor);
			return json;
		} catch (JSONException e) {
			logger.e("toJson " + e.getMessage());
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String toString() {
		return "DisplayElementRect [type=" + TYPE_RECT + ", key=" + getKey()
                + ", color=" + color + ", fillColor=" + fillColor + "]";
	}

	@Override
	public String getType() {
		return TYPE_RECT;
	}
}
