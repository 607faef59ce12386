/*
 * Keeps an in-memory list of worktype tags that set replaces wholesale and that getByID and edit
 * search by guid.
 */
package com.belvavia.app.worktypes;

import com.belvavia.app.IRepository;
import com.belvavia.model.session.WorkTypeTag;

import java.util.List;

public class OwnerWorktypeRepository implements IRepository<WorkTypeTag> {
	private static final String TAG = "OwnerWorktypeRepository";
	/**
	 * Null until set is called with a list; getAll then returns null, which the list screen treats
	 * as not loaded yet.
	 */
	private List<WorkTypeTag> tags;

	@Override
	public List<WorkTypeTag> getAll() {
		return tags;
	}

	@Override
	public WorkTypeTag getByID(String id) {
		if(tags == null) {
			return null;
		}
		for(WorkTypeTag tag : tags) {
			if(tag.getGuid().equals(id)) {
				return tag;
			}
		}
		
		return null;
	}

	@Override
	public void add(WorkTypeTag t) {
		tags.add(t);
	}

	@Override
	public void delete(WorkTypeTag t) {
		
	}

	@Override
	public void set(List<WorkTypeTag> items) {
		this.tags = items;
	}

	@Override
	public void edit(WorkTypeTag t) {
		// Updates the first tag with the same guid in place through update; a tag with no match
		// changes nothing.
		for(WorkTypeTag tag : tags) {
			if(tag.getGuid().equals(t.getGuid())) {
				tag.update(t);
				break;
			}
		}
	}
}
