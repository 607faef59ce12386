/*
 * Models one display page: its elements, which may include groups one level deep, button config,
 * custom string values, hidden flag, index and sound reference. Pages round-trip through JSON via
 * toJson and populateFromJson, and copy relies on that round trip. binaryRepresentationForVersion
 * writes a page header and then the binary form of every element, with groups flattened into their
 * children. The bitmap, sound source and sound binary key live only in memory and are not part of
 * the JSON.
 */
package com.ralrevio.common.display;

import android.graphics.Bitmap;

import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a display page.
 */
public class DisplayPage extends DisplayObject {
	
	private static final Logger log = new Logger(DisplayPage.class);

	private DisplayButtonCfg buttonCfg = new DisplayButtonCfg();
	
	private Map<String, String> custom = new HashMap<String, String>();
	
	private List<DisplayElement> elements = new ArrayList<DisplayElement>();
	
	private boolean hidden;
	
	private Bitmap bitmap;
	
	/**
	 * Serialized to JSON but not to the binary record; update items read it to address a page.
	 */
	private int pageIndex = 0;

	private int soundBinaryKey;

	/**
	 * Only written in binary from version 3 on.
	 */
	private DisplayDataSource soundSource;

	private String soundKey;
	
	/**
	 * An optional comment documenting page functionality.
	 */
	private String comment;
	
	/**
	 * Because the copy is rebuilt from JSON, it keeps no bitmap, sound source or sound binary key,
	 * and returns a page even when toJson fails.
	 */
	public DisplayPage copy() {
		return DisplayPage.fromJson(toJson());
	}
	
	/**
	 * Returns all elements for this page (including any elements inside groups).
	 */
	public List<DisplayElement> getAllElements() {
		// Flattens just one level, so a group's own members are added as they are, without looking
		// inside them.
		List<DisplayElement> elements = new ArrayList<DisplayElement>();
		
		for (DisplayElement element : this.elements) {
			if (element instanceof DisplayElementGroup) {
				DisplayElementGroup group = (DisplayElementGroup)element;
				elements.addAll(group.getElements());
				
			} else {
				elements.add(element);
			}
		}
		
		return elements;
	}
	
	@Override
	public byte[] binaryRepresentationForVersion(int version) throws Exception {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// The count and body use the flattened list, so a group with three children adds three to
		// the count, not one.
		List<DisplayElement> elements = getAllElements();
		
		output.write(DisplayElementType.WF_DISPLAY_ELEMENT_PAGE.getCode());
		
		output.write(getBinaryKey());
		output.write(hidden ? 0x01 : 0x00);
		// The element count is one byte.
		output.write(elements.size());

		// The sound source code and sound binary key appear only from version 3 on, so older
		// readers see the elements immediately after the count.
		if (version >= 3) {
			output.write(soundSource.getCode());
			output.write(soundBinaryKey);
		}
		
		for (DisplayElement element : elements) {
			output.write(element.binaryRepresentationForVersion(version));
		}
		
		return output.toByteArray();
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}
	
	public DisplayButtonCfg getButtonCfg() {
		return buttonCfg;
	}

	public String getComment() {
		return comment;
	}

	public String getCustom(String key) {
		return custom.get(key);
	}

	public List<DisplayElement> getElements() {
		// Returns a copy, so callers cannot add or remove elements on the page itself.
		return new ArrayList<DisplayElement>(elements);
	}

	public Collection<DisplayElement> getElementsForKey(String key) {
		// Top-level elements match only on an exact key. Group members match when the key ends
		// with "groupKey.memberKey": the key "p1.g1.label" matches member "label" of group "g1".
		List<DisplayElement> elements = new ArrayList<DisplayElement>();
		
		for (DisplayElement element : this.elements) {
			if (element instanceof DisplayElementGroup) {
				DisplayElementGroup group = (DisplayElementGroup)element;
				
				for (DisplayElement subElement : group.getElements()) {
					if (subElement instanceof DisplayElementGroup) {
						// Nested groups are logged and skipped, matching the one-level depth that
						// getAllElements assumes.
						log.e("getElementsForKey group found within group");
						
					} else if (key.endsWith(group.getKey() + "." + subElement.getKey())) {
						// Capture elements nested within a group
						elements.add(subElement);
						
					} else {
						// Ignore others
					}
				}
				
				
			} else if (key.equals(element.getKey())) {
				elements.add(element);
				
			} else {
				// Ignore others
			}
		}
		
		return elements;
	}

	public List<DisplayElementGroup> getGroups() {
		List<DisplayElementGroup> groups = new ArrayList<DisplayElementGroup>();
		
		for (DisplayElement element : this.elements) {
			if (element instanceof DisplayElementGroup) {
				DisplayElementGroup group = (DisplayElementGroup)element;
				groups.add(group);
			}
		}
		return groups;
	}
	
	public int getPageIndex() {
		return pageIndex;
	}

	public boolean isHidden() {
		return hidden;
	}

	@Override
	public void populateFromJson(JSONObject json) {
		// Parent fields are read first, so the key stays set even if a later field fails.
		super.populateFromJson(json);
		
		try {
			// Fields are read in order, and the first JSONException ends the reading, so
			// everything after a bad field keeps its previous value.
			buttonCfg = DisplayJsonUtil.getButtonCfg(json);
			custom = DisplayJsonUtil.getStringMap(json, "custom");
			hidden = DisplayJsonUtil.getBooleanOr(json, "hidden", false);
			comment = DisplayJsonUtil.getStringOr(json, "comment", "");
			pageIndex = DisplayJsonUtil.getIntOr(json, "pageIndex", 0);
			soundKey= DisplayJsonUtil.getStringOr(json, "soundKey", "");

			if (json.has("elements")) {
				JSONArray elementsArray = json.getJSONArray("elements");
				for (int i = 0; i < elementsArray.length(); i++) {
					DisplayElement element = DisplayElement.fromJson(elementsArray.getJSONObject(i));
					if (element != null) {
						// Parsed elements are appended to the existing list, so calling this on a
						// page that already has elements adds to them instead of replacing them.
						elements.add(element);
					} else {
						// Elements added before the failing one stay on the page.
						throw new JSONException("DisplayElement.fromJson FAILED");
					}
				}
			}
			
		} catch (JSONException e) {
			log.e("populateFromJson " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets the bitmap for this page.
	 */
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * Assigns an optional comment to a page.
	 */
	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * Set a custom value, or remove it when the value is null.
	 */
	public void setCustom(String key, String value) {
		// A null value removes the key, so the map never holds null values.
		if (value != null) {
			custom.put(key, value);
		} else {
			custom.remove(key);
		}
	}

	/**
	 * Sets whether the page is hidden.
	 */
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
	
	/**
	 * Sets the page index.
	 */
	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	/**
	 * Sets the DisplaySound object key.
	 */
	public void setSoundBinaryKey(int soundBinaryKey) {
		this.soundBinaryKey = soundBinaryKey;
	}

	/**
	 * Sets the data source of the DisplaySound object.
	 */
	public void setSoundSource(DisplayDataSource source) {
		this.soundSource = source;
	}

	@Override
	public JSONObject toJson() {
		try {
			JSONObject json = super.toJson();
			json.put("buttons", buttonCfg.toJson());
			
			JSONObject customJson = new JSONObject();
			for (Map.Entry<String, String> entry : custom.entrySet()) {
				customJson.put(entry.getKey(), entry.getValue());
			}
			json.put("custom", customJson);
			
			JSONArray elementsArray = new JSONArray();
			for (DisplayElement element : elements) {
				// Elements are written as they are stored, with groups kept intact rather than
				// flattened.
				elementsArray.put(element.toJson());
			}
			json.put("elements", elementsArray);
			
			json.put("hidden", hidden);
			json.put("comment", comment);
			json.put("pageIndex", pageIndex);
			json.put("soundKey", soundKey);
			
			return json;
			
		} catch (JSONException e) {
			log.e("toJson " + e.getMessage());
			e.printStackTrace();
			// A null result here also makes copy and any caller that nests this JSON fail.
			return null;
		}
	}
	
	public static DisplayPage fromJson(JSONObject json) {
		DisplayPage page = new DisplayPage();
		page.populateFromJson(json);
		return page;
	}
	
	public static DisplayPage fromJson(String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			return DisplayPage.fromJson(jsonObj);
			
		} catch (JSONException e) {
			log.e("fromJson (string) " + e.getMessage());
			e.printStackTrace();
			// Unparseable text yields null, while a parsed object with bad fields yields a partly
			// filled page.
			return null;
		}
	}
	
	public String getSoundKey() {
		return soundKey;
	}
}
