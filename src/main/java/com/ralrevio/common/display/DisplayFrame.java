/*
 * An immutable rectangle given as x, y, width and height, built from a list, an array, four ints
 * or a four-entry JSON array. asList and toJson give the four values in that same order, which
 * DisplayElement relies on when it writes frames to JSON and to its binary form.
 */
package com.ralrevio.common.display;

import com.ralrevio.common.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Represents a rectangle, x,y, width and height, not to be confused with a 'page'.
 * <p>
 * Every element has a 'frame', ie where on the device display it should be put.
 */
public class DisplayFrame {

	private static final Logger logger = new Logger(DisplayFrame.class);

	private final int x, y, width, height;

	public DisplayFrame(List<Integer> frame) {
		// Only the first four entries are read; a shorter list throws IndexOutOfBoundsException,
		// and a null entry throws when it is unboxed.
		this(frame.get(0), frame.get(1), frame.get(2), frame.get(3));
	}
	
	public DisplayFrame(int[] frame) {
		// A shorter array throws ArrayIndexOutOfBoundsException; any entries after the fourth are
		// ignored.
		this(frame[0], frame[1], frame[2], frame[3]);
	}

	public DisplayFrame(int _x, int _y, int _width, int _height) {
		x = _x;
		y = _y;
		width = _width;
		height = _height;
	}

	public List<Integer> asList() {
		List<Integer> properties = new ArrayList<Integer>();
		properties.add(x);
		properties.add(y);
		properties.add(width);
		properties.add(height);
		return properties;
	}

	/**
	 * Both edges are inclusive: with x 10 and width 5, x2 values 10 through 15 pass, six columns
	 * in all.
	 */
	public boolean contains(int x2, int y2) {
		if (x2 < x) return false;
		if (x2 > (x + width)) return false;
		if (y2 < y) return false;
		if (y2 > (y + height)) return false;
		return true;
	}

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

	public JSONArray toJson() {
		JSONArray json = new JSONArray();
		json.put(x);
		json.put(y);
		json.put(width);
		json.put(height);
		return json;
	}

	@Override
	public String toString() {
		return "DisplayFrame [x=" + x + ", y=" + y + ", w=" + width + ", h=" + height + "]";
	}

    /**
     * A missing or non-numeric entry among the first four is logged and yields null; extra entries
     * are ignored.
     */
    public static DisplayFrame fromJson(JSONArray json) {
        try {
            int x = json.getInt(0);
            int y = json.getInt(1);
            int width = json.getInt(2);
            int height = json.getInt(3);
            return new DisplayFrame(x, y, width, height);
        } catch (JSONException e) {
            logger.e("fromJson " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
}
