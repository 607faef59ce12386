/*
 * Keeps LocalSession items in an in-memory list. Only add, set and getAll change or return data;
 * delete and edit do nothing, and getByID returns null.
 */
package com.belvavia.app.sessionhistory;

import com.belvavia.app.IRepository;
import com.belvavia.provider.LocalSession;

import java.util.ArrayList;
import java.util.List;

public class LocalSessionRepository implements IRepository<LocalSession> {
	
	private static final String TAG = LocalSessionRepository.class.getSimpleName();
	
	private List<LocalSession> items = new ArrayList<LocalSession>();

	@Override
	public void add(LocalSession item) {
		items.add(item);
	}

	@Override
	public void set(List<LocalSession> items) {
		// Adopts the caller's list itself, so later add calls and getAll share that list with the
		// caller.
		this.items = items;
	}

	@Override
	public void delete(LocalSession item) {
		
	}

	@Override
	public void edit(LocalSession item) {

	}

	@Override
	public LocalSession getByID(String id) {
		return null;
	}

	@Override
	public List<LocalSession> getAll() {
		return items;
	}

}
