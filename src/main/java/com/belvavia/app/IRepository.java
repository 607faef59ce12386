/*
 * Contract for a collection with lookup by ID, per-item edits and replacement of the whole list
 * through set.
 */
package com.belvavia.app;

import java.util.List;

public interface IRepository<T> {

    List<T> getAll();

    T getByID(String id);

    void add(T t);

    void set(List<T> ts);

    void delete(T t);

    void edit(T t);
}
