/*
 * Holds the current owner's horses as one in-memory list that set replaces wholesale; the list
 * stays null until set, and lookups and edits match horses by external id.
 */
package com.belvavia.app.horse;

import com.belvavia.app.IRepository;
import com.belvavia.model.horse.Horse;

import java.util.List;

public class OwnerHorsesRepository implements IRepository<Horse> {

	private static final String TAG = "OwnerHorsesRepository";
	private List<Horse> horses;
	@Override
	public List<Horse> getAll() {
		return horses;
	}

	@Override
	public Horse getByID(String externalId) {
		for(Horse h: horses){
			if(h.getExternalId().equals(externalId))
				return h;
		}
		return null;
	}

	@Override
	public void add(Horse item) {
		horses.add(item);
	}

	@Override
	public void edit(Horse item) {
		for(Horse h: horses){
			// Updates the first horse with the same external id in place; when none matches,
			// nothing changes.
			if(h.getExternalId().equals(item.getExternalId())){
				h.update(item);
				break;
			}
		}
	}

	@Override
	public void delete(Horse item) {
		
	}

	@Override
	public void set(List<Horse> items) {
		horses = items;
	}

}
