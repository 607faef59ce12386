/*
 * An offer-kind Connection, parsed from JSON exactly like its parent with no fields of its own.
 */
package com.belvavia.model.connections;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionOffer extends Connection {
    private static final long serialVersionUID = 1L;

    public ConnectionOffer (){
        super();
    }

    public ConnectionOffer(JSONObject in) throws JSONException {
        super(in);
    }
}
