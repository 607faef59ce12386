/*
 * A read-only name and code pair with a fixed serialVersionUID of 1.
 */
package com.belvavia.model.horse;

import java.io.Serializable;

/**
 * One level of a Discipline, {"name","code"}.
 */
public class DisciplineLevel implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String code;

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}
}
