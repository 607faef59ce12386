/*
 * Lists the data fields a display element can show. Each field carries a default icon, a default
 * title, a maximum value length, a sample value used as example text and a group. Callers read
 * these through the getters. fromString turns a constant's exact name back into the constant, and
 * getUpdateKey builds the key string under which a field's value is named.
 */
package com.ralrevio.common.display;

import com.ralrevio.common.log.Logger;

/**
 * Data Types used in Display Builder.
 * 
 */
public enum DisplayDataType {

    /**
     * Arguments are icon, title, maximum value length, sample value and group; titles such as
     * "AVG" and "MAX" repeat across groups, so a title alone does not identify a constant.
     */
    BIKE_CAD_CURRENT(DisplayIcon.PEDAL, "RPM", 3, "67", DisplayDataGroup.BIKE_CAD),
    BIKE_CAD_LAP_AV(DisplayIcon.PEDAL, "AVG", 3, "55", DisplayDataGroup.BIKE_CAD),
    BIKE_CAD_LAP_AVMAX(DisplayIcon.PEDAL, "LAP", 7, "55 / 78", DisplayDataGroup.BIKE_CAD),
    BIKE_CAD_LAP_MAX(DisplayIcon.PEDAL, "MAX", 3, "78", DisplayDataGroup.BIKE_CAD),
    BIKE_CAD_PREVLAP_AV(DisplayIcon.PEDAL, "AVG", 3, "55", DisplayDataGroup.BIKE_CAD),
    BIKE_CAD_PREVLAP_AVMAX(DisplayIcon.PEDAL, "LAST", 7, "55 / 78", DisplayDataGroup.BIKE_CAD),
    BIKE_CAD_PREVLAP_MAX(DisplayIcon.PEDAL, "MAX", 3, "78", DisplayDataGroup.BIKE_CAD),
    BIKE_CAD_WORKOUT_AV(DisplayIcon.PEDAL, "AVG", 3, "55", DisplayDataGroup.BIKE_CAD),
    BIKE_CAD_WORKOUT_AVMAX(DisplayIcon.PEDAL, "WORKOUT", 7, "55 / 78", DisplayDataGroup.BIKE_CAD),
    BIKE_CAD_WORKOUT_MAX(DisplayIcon.PEDAL, "MAX", 3, "78", DisplayDataGroup.BIKE_CAD),
    BIKE_POWER_CURRENT(DisplayIcon.LIGHTNING, "WATTS", 3, "143", DisplayDataGroup.BIKE_POWER),

    DISTANCE_LAP(DisplayIcon.MAP_ARROW, "LAP", 5, "5.1", DisplayDataGroup.DIST), DISTANCE_PREVLAP(DisplayIcon.MAP_ARROW, "LAST", 5, "4.4",
            DisplayDataGroup.DIST), DISTANCE_WORKOUT(DisplayIcon.MAP_ARROW, "KM", 5, "45.1", DisplayDataGroup.DIST),

    HR_CURRENT(DisplayIcon.HEART, "BPM", 3, "125", DisplayDataGroup.HR),
    HR_LAP_AV(DisplayIcon.HEART, "AVG", 3, "114", DisplayDataGroup.HR),
    HR_LAP_AVMAX(DisplayIcon.HEART, "LAP", 7, "123 / 150", DisplayDataGroup.HR),
    HR_LAP_MAX(DisplayIcon.HEART, "MAX", 3, "150", DisplayDataGroup.HR),
    HR_PREVLAP_AV(DisplayIcon.HEART, "AVG", 3, "114", DisplayDataGroup.HR),
    HR_PREVLAP_AVMAX(DisplayIcon.HEART, "LAST", 7, "123 / 150", DisplayDataGroup.HR),
    HR_PREVLAP_MAX(DisplayIcon.HEART, "MAX", 3, "150", DisplayDataGroup.HR),
    HR_WORKOUT_AV(DisplayIcon.HEART, "AVG", 3, "114", DisplayDataGroup.HR),
    HR_WORKOUT_AVMAX(DisplayIcon.HEART, "WORKOUT", 7, "123 / 150", DisplayDataGroup.HR),
    HR_WORKOUT_MAX(DisplayIcon.HEART, "MAX", 3, "150", DisplayDataGroup.HR),

    LAP_NUMBER(DisplayIcon.LAP, "LAP NUM", 3, "67", DisplayDataGroup.LAP),

    SPEED_CURRENT(DisplayIcon.SPEEDO, "KPH", 5, "35.8", DisplayDataGroup.SPEED),
    SPEED_LAP_AV(DisplayIcon.SPEEDO, "AVG", 5, "23.4", DisplayDataGroup.SPEED),
    SPEED_LAP_AVMAX(DisplayIcon.SPEEDO, "LAP", 5, "23.4 / 45.3", DisplayDataGroup.SPEED),
    SPEED_LAP_MAX(DisplayIcon.SPEEDO, "MAX", 5, "45.3", DisplayDataGroup.SPEED),
    SPEED_PREVLAP_AV(DisplayIcon.SPEEDO, "AVG", 5, "23.4", DisplayDataGroup.SPEED),
    SPEED_PREVLAP_AVMAX(DisplayIcon.SPEEDO, "LAST", 5, "23.4 / 45.3", DisplayDataGroup.SPEED),
    SPEED_PREVLAP_MAX(DisplayIcon.SPEEDO, "MAX", 5, "45.3", DisplayDataGroup.SPEED),
    SPEED_WORKOUT_AV(DisplayIcon.SPEEDO, "AVG", 5, "23.4", DisplayDataGroup.SPEED),
    SPEED_WORKOUT_AVMAX(DisplayIcon.SPEEDO, "WORKOUT", 5, "23.4 / 45.3", DisplayDataGroup.SPEED),
    SPEED_WORKOUT_MAX(DisplayIcon.SPEEDO, "MAX", 5, "45.3", DisplayDataGroup.SPEED),
    /**
     * TEMPLATE is the only constant with no group, so getGroup returns null for it, and its title
     * and sample are generic placeholders.
     */
    TEMPLATE(DisplayIcon.QUESTION_MARK, "UNIT", 3, "00", null),

    TIME_CURRENT_12H(DisplayIcon.CLOCK, "TIME", 8, "11:34 PM", DisplayDataGroup.TIME),

    TIME_CURRENT_12H_NOAMPM(DisplayIcon.CLOCK, "TIME", 5, "11:34", DisplayDataGroup.TIME),

    TIME_CURRENT_24H(DisplayIcon.CLOCK, "TIME", 5, "23:34", DisplayDataGroup.TIME),

    /**
     * Elapsed time for the current lap.
     */
    TIME_LAP(DisplayIcon.CLOCK, "LAP", 8, "11:43", DisplayDataGroup.TIME),

    /**
     * Elapsed time for the previous lap.
     */
    TIME_PREVLAP(DisplayIcon.CLOCK, "LAST", 8, "12:54", DisplayDataGroup.TIME),
    
    /**
     * Total elapsed time of the current workout.
     */
    TIME_WORKOUT(DisplayIcon.CLOCK, "WORKOUT", 8, "1:23:51", DisplayDataGroup.TIME),

    /**
     * WORKOUT_STATE and PLAIN_TEXT have an empty title, and both belong to the OTHER group.
     */
    WORKOUT_STATE(DisplayIcon.WORKOUT, "", 7, "PAUSED", DisplayDataGroup.OTHER),

    PLAIN_TEXT(DisplayIcon.NONE, "", 7, "TEXT", DisplayDataGroup.OTHER), // user settable text
    ;

    private static final Logger log = new Logger(DisplayDataType.class);
    
    public static final String VALUE_KEY = "value";

    /**
     * Maximum value string length of data field
     */
    private final int maxValueLength;

    /**
     * Example text for the field, such as "125" for HR_CURRENT or "PAUSED" for WORKOUT_STATE.
     */
    private final String sampleValue;

    private final String title;

    private final DisplayIcon icon;
    
    private final DisplayDataGroup group;

    private DisplayDataType(DisplayIcon icon, String title, int maxValueLength, String sampleValue, DisplayDataGroup group) {
        this.icon = icon;
        this.title = title;
        this.maxValueLength = maxValueLength;
        this.sampleValue = sampleValue;
        this.group = group;
    }

    /**
     * @return DisplayIcon
     */
    public DisplayIcon getDefaultIcon() {
        return this.icon;
    }

    /**
     * @return String
     */
    public String getDefaultIconString() {
        // Delegates to the icon's encode(), so the string form is whatever DisplayIcon produces
        // for the default icon.
        return this.icon.encode();
    }

    /**
     * @return String
     */
    public String getDefaultTitle() {
        return this.title;
    }

    /**
     * @return DisplayDataGroup
     */
    public DisplayDataGroup getGroup() {
        return this.group;
    }

    /**
     * @return int
     */
    public int getMaxValueLength() {
        return this.maxValueLength;
    }

    /**
     * @return String
     */
    public String getSampleValue() {
        return this.sampleValue;
    }

    public String getUpdateKey() {
        // toString is not overridden here, so this is the constant name plus ".value", e.g.
        // "HR_CURRENT.value".
        return this.toString() + "." + VALUE_KEY;
    }

    /**
     * A wrapper around the builtin enum's valueOf
     * 
     * @param unparsed
     *            name of the constant
     * @return DisplayDataType, null if not recognized
     */
    static public DisplayDataType fromString(String unparsed) {
        DisplayDataType dataType = null;

        try {
            // valueOf matches only the exact constant name, so "hr_current" or an unknown name is
            // logged and gives null. A null argument makes valueOf throw NullPointerException,
            // which the catch also turns into null.
            dataType = Enum.valueOf(DisplayDataType.class, unparsed);
        } catch (Exception e) {
            log.e("fromString unrecognized type", unparsed);
            return null;
        }

        return dataType;
    }

}
