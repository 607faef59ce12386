/*
 * Base for session managers: start is an optional no-op hook, cleanup is mandatory.
 */
package com.belvavia.app.session.sensor.manager;

public abstract class AbstractSessionManager {

    public void start() {}
    
    public abstract void cleanup();
}
