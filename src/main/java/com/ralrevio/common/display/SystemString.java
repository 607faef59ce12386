/*
 * Maps system string names to one-byte codes, looked up by exact, case-sensitive constant name
 * through fromName. Names that match no constant give UNKNOWN with code 0, so code 0 also means
 * "not found". Codes are kept in a byte, so values above 0x7f read back as negative numbers.
 */
package com.ralrevio.common.display;

enum SystemString {
	systemStringStartupCopyright(0x01),
	systemStringStartupRights(0x02),
	systemStringInitialURL(0x03),
	systemStringSearchInform(0x04),
	systemStringFactoryResetAsk(0x05),
	systemStringAlertConnectionFoundInform(0x06),
	systemStringAlertConnectionLostInform(0x07),
	systemStringSyncInform(0x08),
	systemStringSoftwareUpdateInform(0x09),
	systemStringAlertBatteryLowInform(0x0a),
	systemStringAlertAutoPowerDownTap(0x0b),
	/**
	 * Listed out of numeric order, so code order cannot be inferred from declaration order or
	 * ordinal().
	 */
	systemStringAlertAutoPowerDownInform(0x2D),
	systemStringCalendarDayOfWeekFullSun(0x0c),
	systemStringCalendarDayOfWeekFullMon(0x0d),
	systemStringCalendarDayOfWeekFullTue(0x0e),
	systemStringCalendarDayOfWeekFullWed(0x0f),
	systemStringCalendarDayOfWeekFullThu(0x10),
	systemStringCalendarDayOfWeekFullFri(0x11),
	systemStringCalendarDayOfWeekFullSat(0x12),
	systemStringCalendarDayOfWeekAbbrSun(0x13),
	systemStringCalendarDayOfWeekAbbrMon(0x14),
	systemStringCalendarDayOfWeekAbbrTue(0x15),
	systemStringCalendarDayOfWeekAbbrWed(0x16),
	systemStringCalendarDayOfWeekAbbrThu(0x17),
	systemStringCalendarDayOfWeekAbbrFri(0x18),
	systemStringCalendarDayOfWeekAbbrSat(0x19),
	systemStringCalendarMonthAbbrJan(0x1a),
	systemStringCalendarMonthAbbrFeb(0x1b),
	systemStringCalendarMonthAbbrMar(0x1c),
	systemStringCalendarMonthAbbrApr(0x1d),
	systemStringCalendarMonthAbbrMay(0x1e),
	systemStringCalendarMonthAbbrJun(0x1f),
	systemStringCalendarMonthAbbrJul(0x20),
	systemStringCalendarMonthAbbrAug(0x21),
	systemStringCalendarMonthAbbrSep(0x22),
	systemStringCalendarMonthAbbrOct(0x23),
	systemStringCalendarMonthAbbrNov(0x24),
	systemStringCalendarMonthAbbrDec(0x25),
	systemStringTotalWeeklyVariableName(0x26),
	systemStringTotalWeeklyVariableValue(0x27),
	systemStringTotalWeeklyVariableUnits(0x28),
	systemStringLanguageLocale(0x29),
	systemStringLanguageName(0x2a),
	systemStringDeviceSerialNumber(0x2b),
	systemStringSoftwareVersion(0x2c),
	systemStringSystemTime(0x2e),
	systemStringSystemDate(0x2f),
	systemStringSoftwareUpdateSuccessfulInform(0x30),
	systemStringSoftwareUpdateFailedInform(0x31),
	systemStringAlertCloseInstruct(0x32),
	systemStringInitialInform(0x33),
	/**
	 * The cast to byte makes getCode return -15 here and -14 for the next constant, so callers
	 * comparing against 0xf1 must mask with 0xff.
	 */
	systemStringMobileDeviceName(0xf1),
	systemStringApplicationName(0xf2),
	UNKNOWN(0x00);
	
	private final byte code;
	
	SystemString(int code) {
		// The narrowing cast keeps the low eight bits, so every code must stay within 0x00 to 0xff
		// to survive.
		this.code = (byte)code;
	}
	
	public byte getCode() {
		return code;
	}
	
	public static SystemString fromName(String name) {
		try {
			// An unmatched name, or a null name, makes valueOf throw, and both fall back to
			// UNKNOWN.
			return SystemString.valueOf(SystemString.class, name);
		} catch (Exception e) {
			return SystemString.UNKNOWN;
		}
	}
}
