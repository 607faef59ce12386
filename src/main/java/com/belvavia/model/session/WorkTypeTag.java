/*
 * Describes a work-type tag with an id, name and colour, copied wholesale by update and written to
 * JSON for a session's tag entry.
 */
package com.belvavia.model.session;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkTypeTag implements Serializable{
	public String externalId;
    public String tagName;
    public String color;
    
	/**
	 * The guid accessors read and write externalId; there is no separate guid field.
	 */
	public String getGuid() {
		return externalId;
	}
	public void setGuid(String guid) {
		this.externalId = guid;
	}
	public String getTagName() {
		return tagName;
	}
	public void setTagName(String tagName) {
		this.tagName = tagName;
	}
	public String getColor() {
		return color;
	}
	public void setColor(String color) {
		this.color = color;
	}

    /**
     * Copies all three fields from tag, which must be non-null.
     */
    public void update(WorkTypeTag tag) {
        this.externalId = tag.externalId;
        this.tagName = tag.tagName;
        this.color = tag.color;
    }

	public JSONObject toJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("externalId", externalId);
		json.put("tagName", tagName);
		json.put("color", color);
		return json;
	}
	
}
