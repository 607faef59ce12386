package com.belvavia.model.trainingprotocol;

import java.io.Serializable;

/**
 * The gait of a protocol item, read by Gson; its name is spoken by the protocol announcements.
 */
public class Gait implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;

	public String getName() {
		return name;
	}
}
