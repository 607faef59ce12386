package com.belvavia.app.horse;

import com.belvavia.observer.Observable;

/**
 * One per process: holds the user's horses and a connection owner's horses, and notifies the
 * observers HorsesService reports to.
 */
public class HorsesSingletone extends Observable {
    private static HorsesSingletone instance = null;
    private HorsesRepository horsesRepository = new HorsesRepository();
    private OwnerHorsesRepository ownerHorsesRepository = new OwnerHorsesRepository();

    private HorsesSingletone() {
    }

    public static synchronized HorsesSingletone getInstance() {
        if (instance == null) {
            instance = new HorsesSingletone();
        }
        return instance;
    }

    public HorsesRepository getHorsesRepository() {
        return horsesRepository;
    }

    public OwnerHorsesRepository getOwnerHorsesRepository() {
        return ownerHorsesRepository;
    }

    public static void clear() {
        instance = null;
    }
}
