/*
 * Process-wide observable store shared by ProtocolService, which fills it on its worker thread,
 * and the screens that read it and register as observers. It holds two protocol repositories, one
 * for the user's own protocols and one for a coach's. It also holds the trainer and trainee
 * connection lists, which stay null until a load stores them.
 */
package com.belvavia.app.trainingprotocols;

import com.belvavia.model.connections.TrainerConnection;
import com.belvavia.observer.Observable;

import java.util.List;

public class ProtocolsSingletone extends Observable {

    private static ProtocolsSingletone instance = null;

    private ProtocolsRepository trainerProtocolsRepository;
    private ProtocolsRepository protocolsRepository;
    private List<TrainerConnection> trainerConnections;
    private List<TrainerConnection> traineeConnections;

    private ProtocolsSingletone() {
        protocolsRepository = new ProtocolsRepository();
        trainerProtocolsRepository = new ProtocolsRepository();
    }

    /**
     * Synchronized so that the service thread and the UI thread cannot each create an instance
     * when both call for the first time at once.
     */
    public synchronized static ProtocolsSingletone getInstance() {
        if (instance == null) {
            instance = new ProtocolsSingletone();
        }
        return instance;
    }

    public ProtocolsRepository getTrainerProtocolsRepository() {
        return trainerProtocolsRepository;
    }

    public ProtocolsRepository getProtocolsRepository() {
        return protocolsRepository;
    }

    public List<TrainerConnection> getTrainerConnections() {
        return trainerConnections;
    }

    public void setTrainerConnections(List<TrainerConnection> trainerConnections) {
        this.trainerConnections = trainerConnections;
    }

    public List<TrainerConnection> getTraineeConnections() {
        return traineeConnections;
    }

    public void setTraineeConnections(List<TrainerConnection> traineeConnections) {
        this.traineeConnections = traineeConnections;
    }

    /**
     * Drops the instance so the next getInstance starts empty; observers attached to the old
     * instance stay attached to it.
     */
    public static void clear() {
        instance = null;
    }
}
