/*
 * Holds the server's session list in memory and looks entries up by external id. set replaces the
 * list wholesale, while edit and delete change it in place. Until set is first called, items is
 * null and getAll returns null, which the list fragment reads as never loaded.
 */
package com.belvavia.app.sessionhistory;

import com.belvavia.app.IRepository;
import com.belvavia.model.session.Session;

import java.util.Iterator;
import java.util.List;

public class SessionHistoryRepository implements IRepository<Session> {

    private static final String TAG = SessionHistoryRepository.class.getSimpleName();

    private List<Session> items;

    @Override
    public List<Session> getAll() {
        return items;
    }

    @Override
    public Session getByID(String id) {

        for (Session item : items) {
            if (item.getExternalId().equals(id)) {
                return item;
            }
        }

        return null;
    }

    @Override
    public void add(Session item) {
        items.add(item);
    }

    @Override
    public void edit(Session session) {
        for (int i = 0; i < items.size(); i++) {
            // The match replaces the old entry at the same index, so list order is kept. If no
            // entry matches, nothing is added.
            if (session.getExternalId().equals(items.get(i).getExternalId())) {
                items.remove(i);
                items.add(i, session);
                break;
            }
        }
    }

    @Override
    public void set(List<Session> items) {
        this.items = items;
    }

    @Override
    public void delete(Session item) {
        Iterator<Session> iterator = items.iterator();
        while (iterator.hasNext()){
            // Removes only the first entry with the same external id, then stops.
            if (iterator.next().getExternalId().equals(item.getExternalId())) {
                iterator.remove();
                return;
            }
        }
    }
}
