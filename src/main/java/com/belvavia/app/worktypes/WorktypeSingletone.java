package com.belvavia.app.worktypes;

import com.belvavia.observer.Observable;

/**
 * Process-wide holder of both repositories and of the observers that WorktypeService notifies.
 */
public class WorktypeSingletone extends Observable {

    /**
     * The instance of the class
     */
    private static WorktypeSingletone instance;

    /**
     * The worktype repository with the tag data
     */
    private WorktypeRepository worktypeRepository;

    /**
     * The worktype repository with the owner data
     */
    private OwnerWorktypeRepository ownerWorktypeRepository;

    /**
     * Default constructor
     */
    private WorktypeSingletone() {
        worktypeRepository = new WorktypeRepository();
        ownerWorktypeRepository = new OwnerWorktypeRepository();
    }

    /**
     * To get the instance of the WorktypeSingletone
     */
    public synchronized static WorktypeSingletone getInstance() {
        // The method is synchronized, so simultaneous first calls from the service thread and the
        // UI thread create a single instance.
        if (instance == null)
            instance = new WorktypeSingletone();
        return instance;
    }

    /**
     * Clearing the instance
     */
    public static void clear() {
        // After this, getInstance builds fresh, empty repositories, and observers registered on
        // the old instance receive no further notifications.
        instance = null;
    }

    /**
     * @return
     *   The worktype repository that has the user data
     */
    public WorktypeRepository getWorktypeRepository() {
        return worktypeRepository;
    }

    /**
     * @return
     *   The worktype repository that has the owner data
     */
    public OwnerWorktypeRepository getOwnerWorktypeRepository() {
        return ownerWorktypeRepository;
    }
}
