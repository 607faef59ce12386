package com.belvavia.app.locations;

import com.belvavia.app.IRepository;
import com.belvavia.model.session.Location;

import java.util.List;

/**
 * Holds the owner's locations in memory only, looked up by GUID. The list is null until set() is
 * called, and set(null) empties it.
 */
public class OwnerLocationsRepository implements IRepository<Location> {
	private List<Location> locations;

	@Override
	public List<Location> getAll() {
		return locations;
	}

	@Override
	public Location getByID(String id) {
		for(Location location : locations) {
			if(location.getGuid().equals(id)) {
				return location;
			}
		}

		return null;
	}

	@Override
	public void add(Location l) {
		locations.add(l);
	}

	@Override
	public void delete(Location l) {

	}

	@Override
	public void set(List<Location> ls) {
		this.locations = ls;
	}

	@Override
	public void edit(Location l) {
		for(Location location : locations) {
			if(location.getGuid().equals(l.getGuid())) {
				location.update(l);
				break;
			}
		}
	}
}
