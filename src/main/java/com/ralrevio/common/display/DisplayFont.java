package com.ralrevio.common.display;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * String elements can have font, which determines how big the font is.
 */
public enum DisplayFont {

    /**
     * Codes are the wire values. They jump from 7 to 19, so fromCode maps 8 to 18 to INVALID.
     */
    SYSTEM10(0, "System10"),
    SYSTEM19(1, "System19"),
    SYSTEM26(2, "System26"),
    SYSTEM33(3, "System33"),
    SYSTEM48(4, "System48"),
    SYSTEM12(5, "System12"),
    SYSTEM14(6, "System14"),
    SYSTEM16(7, "System16"),
    SYSTEM18(19, "System18"),
    SYSTEM24(20, "System24"),
    SYSTEM30(21, "System30"),
    SYSTEM36(22, "System36"),
    SYSTEM42(23, "System42"),
    SYSTEM52(24, "System52"),
    SYSTEM62(25, "System62"),
    SYSTEM76(26, "System76"),
    SYSTEM94(27, "System94"),

    INVALID(255, "");

    private final int code;
    private final String string;

    private static final SparseArray<DisplayFont> codeMap = new SparseArray<>();
    private static final Map<String, DisplayFont> stringMap = new HashMap<>();

    static {
        for (DisplayFont font : DisplayFont.values()) {
            codeMap.put(font.getCode(), font);
            stringMap.put(font.getString(), font);
        }
    }

    DisplayFont(int code, String string) {
        this.code = code;
        // Names are stored in lowercase, which makes fromString case-insensitive.
        this.string = string.toLowerCase(Locale.US);
    }

    public int getCode() {
        return code;
    }

    public String getString() {
        return string;
    }

    /**
     * @param code
     * @return the DisplayFont with the given code, or DisplayFont.INVALID if it does not exist
     */
    public static DisplayFont fromCode(int code) {
        DisplayFont font = codeMap.get(code);
        return font != null ? font : INVALID;
    }

    /**
     * @param string
     * @return the DisplayFont with the given string, or DisplayFont.INVALID if it does not exist
     */
    public static DisplayFont fromString(String string) {
        // A null argument throws NullPointerException.
        DisplayFont result = stringMap.get(string.toLowerCase(Locale.US));
        return result != null ? result : DisplayFont.INVALID;
    }

    /**
     * Reads the number from the name, e.g. System48 gives 48. INVALID has no number, so it throws
     * NumberFormatException.
     */
    public int getHeight() {
        return Integer.parseInt(string.toUpperCase(Locale.US).replace("SYSTEM", ""));
    }
}
