/*
 * Holds one discipline's name, code and levels. Gson fills the private fields directly, so the
 * class has getters only.
 */
package com.belvavia.model.horse;

import java.io.Serializable;
import java.util.List;

/**
 * Reference data read by Gson from disciplines.json: {"name","code","levels":[{"name","code"}]}.
 */
public class Discipline implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String code;
	/**
	 * Null when the JSON has no "levels" key, since Gson leaves absent fields unset.
	 */
	private List<DisciplineLevel> levels;

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	public List<DisciplineLevel> getLevels() {
		return levels;
	}
}
