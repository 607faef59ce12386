/*
 * Holds one process-wide Observable that owns the user and owner location repositories, created
 * lazily by the synchronized getInstance. clear drops the instance, so the next getInstance builds
 * new repositories. Observers registered on the old instance are not carried over.
 */
package com.belvavia.app.locations;

import com.belvavia.observer.Observable;

public class LocationsSingletone extends Observable {
    private static LocationsSingletone instance = null;
    private LocationsRepository locationsRepository = new LocationsRepository();
    private OwnerLocationsRepository ownerLocationsRepository = new OwnerLocationsRepository();

    private LocationsSingletone() {
    }

    public static synchronized LocationsSingletone getInstance() {
        if (instance == null) {
            instance = new LocationsSingletone();
        }
        return instance;
    }

    public OwnerLocationsRepository getOwnerLocationsRepository() {
        return ownerLocationsRepository;
    }

    public LocationsRepository getLocationsRepository() {
        return locationsRepository;
    }

    public static void clear() {
        instance = null;
    }
}
