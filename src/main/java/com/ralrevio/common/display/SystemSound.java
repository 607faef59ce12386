/*
 * Maps system sound names to their one-byte codes, with UNKNOWN (code 0) returned by fromName for
 * any name that is not a constant.
 */
package com.ralrevio.common.display;

enum SystemSound {

	systemSoundPowerOn(0x01),
	
	systemSoundPowerOff(0x02),
	
	systemSoundButton(0x03),
	
	systemSoundNotApplicable(0x04),
	
	systemSoundAlertDefault(0x05),

	UNKNOWN(0x00);
	
	private final byte code;
	
	SystemSound(int code) {
		this.code = (byte)code;
	}
	
	public byte getCode() {
		return code;
	}
	
	public static SystemSound fromName(String name) {
		try {
			// Both an unmatched name and a null name throw inside valueOf and fall back to
			// UNKNOWN.
			return SystemSound.valueOf(SystemSound.class, name);
		} catch (Exception e) {
			return SystemSound.UNKNOWN;
		}
	}
}
