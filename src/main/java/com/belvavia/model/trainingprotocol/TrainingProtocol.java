/*
 * Holds a serializable training protocol: its name, flags, owner, ordered items and shares. update
 * copies every field from another protocol. getTimeBasedText walks the items in list order and
 * sums their time limits to find when each step starts. It returns a cue when the elapsed second
 * lands at a fixed offset before a step start or before the session end.
 */
package com.belvavia.model.trainingprotocol;

import com.belvavia.model.User;

import java.io.Serializable;
import java.util.List;

public class TrainingProtocol implements Serializable {

	private static final long serialVersionUID = 3160778547870591900L;

	public String externalId;

	public String name;

	public Boolean isDistanceBased;
	public Boolean isDeleted;

	public User owner;
	public List<TrainingProtocolItem> items;
	public List<TrainingProtocolShare> shares;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Boolean getIsDistanceBased() {
		return isDistanceBased;
	}

	public void setIsDistanceBased(Boolean isDistanceBased) {
		this.isDistanceBased = isDistanceBased;
	}

	public Boolean getIsDeleted() {
		return isDeleted;
	}

	public void setIsDeleted(Boolean deleted) {
		isDeleted = deleted;
	}

	public User getOwner() {
		return owner;
	}

	public void setOwner(User owner) {
		this.owner = owner;
	}

	public List<TrainingProtocolItem> getItems() {
		return items;
	}

	public void setItems(List<TrainingProtocolItem> items) {
		this.items = items;
	}

	public List<TrainingProtocolShare> getShares() {
		return shares;
	}

	public void setShares(List<TrainingProtocolShare> shares) {
		this.shares = shares;
	}

	/**
	 * Copies references, not contents, so afterwards both protocols share the same owner, item
	 * list and share list.
	 */
	public void update(TrainingProtocol protocol) {
		externalId = protocol.externalId;
		name = protocol.name;
		isDistanceBased = protocol.isDistanceBased;
		isDeleted = protocol.isDeleted;
		owner = protocol.owner;
		items = protocol.items;
		shares = protocol.shares;
	}

	/**
	 * Returns the announcement for the next interval in the training protocol
	 * at the given elapsed time, or null when nothing is to be announced.
	 * 
	 * @param seconds
	 *            elapsed time in seconds
	 */
	public String getTimeBasedText(long seconds) {
		long currentSeconds = 0;

		// Runs one pass past the last item so that the session end, whose start is the sum of all
		// time limits, also gets cues; a null items list throws.
		for (int i = 0; i < items.size() + 1; i++) {
			String currentGaitName = "";
			if (i < items.size()) {
				// protocol is still running
				currentGaitName = items.get(i).gait.getName();
			} else {
				// protocol is finished
				currentGaitName = "end the session";
			}

			// Seconds from the given time until step i starts. A negative value means the step has
			// already begun, and the loop moves on. Example: with limits 120 and 60 and seconds
			// 150, step 0 gives -150, step 1 gives -30, and the end step gives 180-150=30, which
			// returns "In thirty seconds you will start to end the session".
			long nextStepTimer = currentSeconds - seconds;

			if (nextStepTimer == 60) {
				return "In one minute you will start to " + currentGaitName;
			}
			if (nextStepTimer == 30) {
				return "In thirty seconds you will start to " + currentGaitName;
			}
			if (nextStepTimer == 10) {
				return "prepare to " + currentGaitName + " in ten seconds";
			}
			// A countdown from 5 to 1 is returned as bare digits.
			if (nextStepTimer <= 5 && nextStepTimer >= 1) {
				return nextStepTimer + "";
			}
			if (nextStepTimer == 0) {
				return "NOW";
			}

			// increase current seconds to check the next gait
			if (i < items.size()) {
				// The compound assignment converts the long-plus-Double sum back to long, dropping
				// fractions (0 + 90.7 becomes 90); a null time limit throws on unboxing.
				currentSeconds += items.get(i).getTimeLimit();
			}
		}
		// Reached when the elapsed time sits at none of the cue offsets before any step, for
		// example 20 seconds before a step.
		return null;
	}
}
