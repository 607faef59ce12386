/*
 * Sorts a list of connection offers into trainers and jockeys relative to the session user, while
 * keeping every offer in its original order.
 */
package com.belvavia.model.connections;

import com.belvavia.model.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ConnectionOffers implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<User> trainers = new ArrayList<>();
    private List<User> jockeys = new ArrayList<>();
    private List<User> allConnections = new ArrayList<>();
    private List<ConnectionOffer> connectionOffers = new ArrayList<>();

    public ConnectionOffers(List<ConnectionOffer> offers, String sessionId){
        // populate the trainer, trainee lists
        for(ConnectionOffer offer : offers){
            User trainer = offer.getTrainer();
            User trainee = offer.getTrainee();

            // Example: with session "a", an offer with trainer "b" and trainee "a" adds "b" to
            // trainers. One with trainer "a" and trainee "c" adds "c" to jockeys. If both users
            // are "a", neither list changes. A null sessionId throws NullPointerException.
            if(!sessionId.equals(trainer.getId())){
                this.trainers.add(trainer);
                this.allConnections.add(trainer);
            }else if(!sessionId.equals(trainee.getId())){
                this.jockeys.add(trainee);
                this.allConnections.add(trainee);
            }

            // Each offer is kept whether or not a user was added, so connectionOffers matches the
            // input list in length and order.
            this.connectionOffers.add(offer);
        }
    }

    public List<User> getTrainers() {
        return trainers;
    }

    public List<User> getJockeys() {
        return jockeys;
    }

    public List<User> getAllConnections() {
        return allConnections;
    }

    public List<ConnectionOffer> getConnectionOffers() {
        return connectionOffers;
    }
}
