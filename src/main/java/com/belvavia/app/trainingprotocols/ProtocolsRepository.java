/*
 * Keeps training protocols in memory in the list last passed to set and matches entries by
 * externalId. getAll, add and the lookups all work on that same list object, which is null until
 * set is called.
 */
package com.belvavia.app.trainingprotocols;

import com.belvavia.app.IRepository;
import com.belvavia.model.trainingprotocol.TrainingProtocol;

import java.util.List;

public class ProtocolsRepository implements IRepository<TrainingProtocol> {

    private final static String TAG = "ProtocolsRepository";
    private List<TrainingProtocol> items;

    @Override
    public List<TrainingProtocol> getAll() {
        return items;
    }

    /**
     * Scans the list in order and returns the first protocol with that externalId, or null when
     * none matches.
     */
    @Override
    public TrainingProtocol getByID(String externalID) {
        for (TrainingProtocol trainingProtocol : items) {
            if (trainingProtocol.externalId.equals(externalID)) {
                return trainingProtocol;
            }
        }
        return null;
    }

    @Override
    public void add(TrainingProtocol entry) {
        items.add(entry);
    }

    @Override
    public void edit(TrainingProtocol updatedObject) {
        for (TrainingProtocol trainingProtocol : items) {
            if (trainingProtocol.externalId.equals(updatedObject.externalId)) {
                trainingProtocol.update(updatedObject);
                break;
            }
        }
    }

    @Override
    public void set(List<TrainingProtocol> items) {
        this.items = items;
    }

    @Override
    public void delete(TrainingProtocol removeableObject) {

    }
}
