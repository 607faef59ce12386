/*
 * A process-wide observable that holds the two repositories shared by SessionHistoryService and
 * the list fragment. getInstance creates it lazily under the class lock. clear drops the instance,
 * so the next getInstance starts with empty repositories, and observers registered on the old
 * instance stay with that old instance.
 */
package com.belvavia.app.sessionhistory;

import com.belvavia.observer.Observable;

public class SessionHistorySingletone extends Observable {

    private static SessionHistorySingletone instance;

    private SessionHistoryRepository sessionHistoryRepository;
    private LocalSessionRepository localSessionRepository;

    private SessionHistorySingletone() {
        this.sessionHistoryRepository = new SessionHistoryRepository();
        this.localSessionRepository = new LocalSessionRepository();
    }

    public static synchronized SessionHistorySingletone getInstance() {
        if (instance == null) {
            instance = new SessionHistorySingletone();
        }
        return instance;
    }

    public static void clear() {
        instance = null;
    }

    public SessionHistoryRepository getSessionHistoryRepository() {
        return sessionHistoryRepository;
    }

    public LocalSessionRepository getLocalSessionRepository() {
        return localSessionRepository;
    }
}
