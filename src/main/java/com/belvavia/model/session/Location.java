/*
 * Holds a named place identified by an external id. It can copy another location's fields in place
 * and convert itself to org.json.
 */
package com.belvavia.model.session;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Location implements Serializable{
    
    private String externalId;
    private String name;
    
    /**
     * The accessor pair is named Guid but reads and writes externalId, which toJSONObject sends
     * under the "externalId" key.
     */
    public String getGuid() {
        return externalId;
    }
    public void setGuid(String externalId) {
        this.externalId = externalId;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    
    public void update(Location location) {
        externalId = location.externalId;
        name = location.name;
    }
    
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jLocation = new JSONObject();
        // org.json removes a key when given null, so a missing id or name leaves that key out.
        jLocation.put("externalId", this.externalId);
        jLocation.put("name", this.name);

        return jLocation;
    }
}
