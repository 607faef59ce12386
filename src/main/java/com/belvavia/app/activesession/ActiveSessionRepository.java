/*
 * Keeps the active user's sessions in one in-memory list, matched by getActiveSessionId. set
 * stores the given list itself, so add and edit change the caller's list in place. getAll returns
 * null until set has been called. getByID returns the first session whose ID matches, or null.
 * edit replaces the first matching entry at the same position and leaves the list unchanged when
 * no entry matches.
 */
package com.belvavia.app.activesession;

import com.belvavia.app.IRepository;
import com.belvavia.model.session.ActiveSession;

import java.util.List;

/**
 * Repository for holding all sessions related to the active user.
 */
public class ActiveSessionRepository implements IRepository<ActiveSession> {
    private static final String TAG = ActiveSessionRepository.class.getSimpleName();

    /**
     * Null until set is called; getByID, add and edit all need a list to have been set first.
     */
    private List<ActiveSession> items;

    @Override
    public List<ActiveSession> getAll() {
        return items;
    }

    @Override
    public ActiveSession getByID(String id) {
        for (ActiveSession item: items) {
            // Compares with the stored session's ID as the receiver, so every stored session needs
            // a non-null ID.
            if (item.getActiveSessionId().equals(id)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public void add(ActiveSession item) {
        items.add(item);
    }

    @Override
    public void delete(ActiveSession item) {

    }

    @Override
    public void edit(ActiveSession item) {
        for (int i = 0; i < items.size(); i++) {
            if (item.getActiveSessionId().equals(items.get(i).getActiveSessionId())) {
                // Removing and then inserting at the same index keeps the list order; the break
                // stops after the first match.
                items.remove(i);
                items.add(i, item);
                break;
            }
        }
    }

    @Override
    public void set(List<ActiveSession> items) {
        // Holds the caller's list, not a copy, so add and edit need that list to be modifiable.
        this.items = items;
    }
}
