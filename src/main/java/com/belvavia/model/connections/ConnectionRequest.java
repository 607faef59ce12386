/*
 * A request-kind Connection that parses JSON exactly like its parent and adds nothing.
 */
package com.belvavia.model.connections;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionRequest extends Connection {
	private static final long serialVersionUID = 1L;
	
	public ConnectionRequest(){
		super();
	}
	
	public ConnectionRequest(JSONObject in) throws JSONException {
		super(in);
	}
	

}
