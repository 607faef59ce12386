/*
 * Describes one step of a training protocol: its position, time and distance limits, gait, and a
 * reference back to its protocol. TrainingProtocol.getTimeBasedText reads items in list order
 * rather than by orderNumber, and uses only timeLimit and the gait name.
 */
package com.belvavia.model.trainingprotocol;

import java.io.Serializable;

public class TrainingProtocolItem implements Serializable {

	private static final long serialVersionUID = 393560082807618446L;

	public String guid;
	public Integer orderNumber;
	/**
	 * Treated as seconds by getTimeBasedText, which adds it to a whole-second running total.
	 */
	public Double timeLimit;
	public Double distanceLimit;
	public Gait gait;
	/**
	 * Together with TrainingProtocol.items this forms a reference cycle, so serializing either
	 * object also writes the other.
	 */
	public TrainingProtocol protocol;

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public Integer getOrderNumber() {
		return orderNumber;
	}

	public void setOrderNumber(Integer orderNumber) {
		this.orderNumber = orderNumber;
	}

	public Double getTimeLimit() {
		return timeLimit;
	}

	public void setTimeLimit(Double timeLimit) {
		this.timeLimit = timeLimit;
	}

	public Double getDistanceLimit() {
		return distanceLimit;
	}

	public void setDistanceLimit(Double distanceLimit) {
		this.distanceLimit = distanceLimit;
	}

	public Gait getGait() {
		return gait;
	}

	public void setGait(Gait gait) {
		this.gait = gait;
	}

	public TrainingProtocol getProtocol() {
		return protocol;
	}

	public void setProtocol(TrainingProtocol protocol) {
		this.protocol = protocol;
	}

}
