/*
 * Holds one horse's data and converts it to and from org.json objects. Horses built in code get a
 * random externalId, while those read from JSON keep the id they carry. toJSONObject writes the
 * fields back, routing discipline and level through Gson. update copies editable fields from
 * another instance onto this one, so callers can keep the same object reference.
 */
package com.belvavia.model.horse;

import com.belvavia.model.User;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable horse model. The JSON constructor reads only name, rfid, gender, externalId, the
 * "owner" object and comments, so breed, age, discipline and level stay null.
 */
public class Horse implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String breed;
    private String age;
    private HorseGender gender;
    private String rfid;
    private User owner;
    private String comments;
    private String externalId;
    private Discipline discipline;
    private DisciplineLevel level;

    public Horse() {
    }

    public Horse(String name, HorseGender gender, String rfid, User owner) {
        this.name = name;
        this.gender = gender;
        this.rfid = rfid;
        this.owner = owner;
        // Each call draws a fresh random UUID, so two horses built from equal arguments still get
        // distinct externalIds.
        this.externalId = UUID.randomUUID().toString();
    }

    public Horse(JSONObject jObject) throws JSONException {
        // getString throws JSONException when a key is missing, so name, gender, externalId and
        // owner are required; rfid and comments are not.
        name = jObject.getString("name");
        if(jObject.has("rfid")) {
            rfid = jObject.getString("rfid");
        } else {
            rfid = "";
        }
        // valueOf needs the exact constant name, e.g. "MARE"; the display value "Mare" throws
        // IllegalArgumentException rather than JSONException.
        gender = HorseGender.valueOf(jObject.getString("gender"));
        externalId = jObject.getString("externalId");
        owner = new User(jObject.getJSONObject("owner"));
        // optString yields an empty string when "comments" is absent, so comments is never null
        // after this constructor.
        comments = jObject.optString("comments");
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("name", name);
        result.put("externalId", externalId);
        // Writes the constant name, e.g. "MARE", as valueOf and Gson read it. gender must be
        // non-null here.
        result.put("gender", gender.name());
        // With org.json, putting a null value removes the key, so a horse with no breed or age
        // sends neither key.
        result.put("breed", breed);
        result.put("age", age);
        if (discipline!=null){
            // Gson writes the object as a JSON string, which is parsed back so the value nests as
            // an object and not as a quoted string.
            result.put("discipline", new JSONObject(new Gson().toJson(discipline)));
        }
        if (level!=null){
            result.put("level", new JSONObject(new Gson().toJson(level)));
        }
        if (owner != null) {
            result.put("owner", owner.toJSONObject());
        }
        result.put("comments", comments);
        result.put("externalId", externalId);
        return result;
    }

    public Discipline getDiscipline() {
        return discipline;
    }

    public void setDiscipline(Discipline discipline) {
        this.discipline = discipline;
    }

    public DisciplineLevel getLevel() {
        return level;
    }

    public void setLevel(DisciplineLevel level) {
        this.level = level;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public HorseGender getGender() {
        return gender;
    }

    public void setGender(HorseGender gender) {
        this.gender = gender;
    }

    public String getRfid() {
        return rfid;
    }

    public void setRfid(String rfid) {
        this.rfid = rfid;
    }

    public User getOwner() {
        return owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getBreed() {
        return breed;
    }

    public void setBreed(String breed) {
        this.breed = breed;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    /**
     * Prints only name, gender and rfid, so two horses with different owners or ids can print the
     * same.
     */
    @Override
    public String toString() {
        return "Horse [name=" + name + ", gender=" + gender + ", rfid=" + rfid
                + "]";
    }

    /**
     * Copies only name, comments, gender, owner and rfid; externalId, breed, age, discipline and
     * level keep this instance's values. The owner reference is shared, not copied.
     */
    public void update(Horse horse) {
        this.name = horse.name;
        this.comments = horse.comments;
        this.gender = horse.gender;
        this.owner = horse.owner;
        this.rfid = horse.rfid;
    }
}
