/*
 * Keeps ICE requests in memory in a list and looks them up by external ID. getAll returns the held
 * list itself, so callers see and change that same list, and set swaps in the caller's list in its
 * place.
 */
package com.belvavia.app.ice.request;

import com.belvavia.app.IRepository;
import com.belvavia.model.session.ICERequest;

import java.util.ArrayList;
import java.util.List;

public class IceRequestsRepository implements IRepository<ICERequest> {
    private static final String TAG = IceRequestsRepository.class.getSimpleName();

    private List<ICERequest> items;

    public IceRequestsRepository(){
        items = new ArrayList<>();
    }

    @Override
    public List<ICERequest> getAll() {
        return items;
    }

    @Override
    public ICERequest getByID(String id) {
        // Linear scan: the first match is returned, and null means no request has that ID.
        for(ICERequest request : items){
            if(request.getExternalID().equals(id)){
                return request;
            }
        }

        return null;
    }

    @Override
    public void add(ICERequest item) {
        items.add(item);
    }

    @Override
    public void edit(ICERequest item) {
        // An item is added only when no stored request has its external ID, so repeated calls for
        // one ID keep the first copy.
        for(ICERequest request : items){
            if(item.getExternalID().equals(request.getExternalID())){
                // Existing requests are left unchanged
                return;
            }
        }

        add(item);
    }

    @Override
    public void delete(ICERequest item) {

    }

    @Override
    public void set(List<ICERequest> items) {
        this.items = items;
    }
}
