/*
 * Lists the five horse genders, each with a display string, and maps back to a constant from
 * either a list position or that display string; both lookups return null when nothing matches.
 */
package com.belvavia.model.horse;

public enum HorseGender {

    // getByPosition relies on this order

    COLT("Colt"), FILLY("Filly"), GELDING("Gelding"), MARE("Mare"), STALLION("Stallion");

    private String value;

    private HorseGender(String value){
        this.value = value;
    }

    /**
     * Out-of-range positions, e.g. -1 or 5, fall through the switch and return null.
     */
    public static HorseGender getByPosition(int position){
        switch (position) {
            case 0:
                return HorseGender.COLT;

            case 1:
                return HorseGender.FILLY;

            case 2:
                return HorseGender.GELDING;

            case 3:
                return HorseGender.MARE;

            case 4:
                return HorseGender.STALLION;
        }
        return null;
    }

    /**
     * Matching is exact and case-sensitive: "Mare" gives MARE, while "mare" or null gives null.
     */
    public static HorseGender getByValue(String value) {
        for (HorseGender horseGender : values()) {
            if (horseGender.getValue().equals(value)) {
                return horseGender;
            }
        }
        return null;
    }

    public String getValue() {
        return value;
    }

}
