/*
 * Links a trainer user with a trainee user, is read from and written to JSON, and uses type to
 * choose which of the two getUser returns.
 */
package com.belvavia.model.connections;

import com.belvavia.model.User;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Connection implements Serializable {

    private static final long serialVersionUID = 1L;

    public static enum ConnectionType {
        TRAINEE,
        TRAINER;
    }

    protected String externalId;
    protected User trainer;
    protected User trainee;
    public ConnectionType type;

    /**
     * type is not read from JSON, so it stays null until setType is called.
     */
    public Connection(JSONObject in) throws JSONException {
        externalId = in.getString("externalId");
        trainer = new User(in.getJSONObject("trainer"));
        trainee = new User(in.getJSONObject("trainee"));
    }

    public Connection() {
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public User getTrainer() {
        return trainer;
    }

    public void setTrainer(User trainer) {
        this.trainer = trainer;
    }

    public User getTrainee() {
        return trainee;
    }

    public void setTrainee(User trainee) {
        this.trainee = trainee;
    }

    public ConnectionType getType() {
        return type;
    }

    public void setType(ConnectionType type) {
        this.type = type;
    }

    public User getUser(){
        // Switching on a null type throws NullPointerException. TRAINEE returns the trainee and
        // TRAINER returns the trainer.
        switch (type){
            case TRAINEE:
                return trainee;
            case TRAINER:
                return trainer;
        }
        return null;
    }

    /**
     * Both users must be set, since each is written in its minimal JSON form. type is not written.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject cJSON = new JSONObject();
        cJSON.put("externalId", getExternalId());
        cJSON.put("trainee", getTrainee().toJSONObjectMinimal());
        cJSON.put("trainer", getTrainer().toJSONObjectMinimal());
        return cJSON;
    }
}
