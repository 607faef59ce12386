/*
 * Links a training protocol to a trainer connection it is shared with; TrainingProtocol.shares
 * holds these, and each one points back to its protocol, so serializing one writes both.
 */
package com.belvavia.model.trainingprotocol;

import com.belvavia.model.connections.TrainerConnection;

import java.io.Serializable;

public class TrainingProtocolShare implements Serializable {

	private static final long serialVersionUID = 4529799638342051084L;

	public TrainerConnection connection;
	public TrainingProtocol trainingProtocol;

	public TrainerConnection getConnection() {
		return connection;
	}

	public void setConnection(TrainerConnection connection) {
		this.connection = connection;
	}

	public TrainingProtocol getTrainingProtocol() {
		return trainingProtocol;
	}

	public void setTrainingProtocol(TrainingProtocol trainingProtocol) {
		this.trainingProtocol = trainingProtocol;
	}

}
