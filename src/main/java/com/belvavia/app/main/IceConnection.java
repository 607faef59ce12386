package com.belvavia.app.main;

import com.belvavia.model.User;

/**
 * An emergency-contact (ICE) link, read by Gson: emergencyContact is the contact user has named (or
 * been offered). The R_ flags are set on the client to tell received and sent offers apart.
 */
public class IceConnection {

	private String externalId;
	private User user;
	private User emergencyContact;
	private boolean R_IsOffer;
	private boolean R_IsSentOffer;

	public String getExternalId() {
		return externalId;
	}

	public User getUser() {
		return user;
	}

	public User getEmergencyContact() {
		return emergencyContact;
	}

	public boolean getR_IsOffer() {
		return R_IsOffer;
	}

	public void setR_IsOffer(boolean isOffer) {
		this.R_IsOffer = isOffer;
	}

	public boolean R_IsSentOffer() {
		return R_IsSentOffer;
	}

	public void R_IsSentOffer(boolean isSentOffer) {
		this.R_IsSentOffer = isSentOffer;
	}
}
