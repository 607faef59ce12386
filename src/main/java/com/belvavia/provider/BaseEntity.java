/*
 * Base for stored entities that turn themselves into ContentValues column maps for the content
 * provider.
 */
package com.belvavia.provider;

import android.content.ContentValues;

import java.io.Serializable;

public abstract class BaseEntity implements Serializable {

	abstract public ContentValues mapToContentValues();
}
