/*
 * A lazily created, process-wide Observable that holds the shared ActiveSessionRepository, through
 * which ActiveSessionService publishes fetched sessions and errors.
 */
package com.belvavia.app.activesession;

import com.belvavia.observer.Observable;

public class ActiveSessionSingletone extends Observable {

    private static ActiveSessionSingletone instance;
    private ActiveSessionRepository activeSessionRepository;

    private ActiveSessionSingletone(){
        activeSessionRepository = new ActiveSessionRepository();
    }

    public static synchronized ActiveSessionSingletone getInstance(){
        if(instance == null)
            instance = new ActiveSessionSingletone();
        return instance;
    }

    public ActiveSessionRepository getActiveSessionRepository() {
        return activeSessionRepository;
    }

    /**
     * The next getInstance builds a new instance with a new repository. Observers attached to the
     * old instance hear nothing from the new one.
     */
    public static void clear() {
        instance = null;
    }
}
