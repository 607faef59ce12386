/*
 * Contract for a locally stored collection: full and by-ID reads, per-item changes, loading from
 * storage and saving raw bytes.
 */
package com.belvavia.app;

import java.io.IOException;
import java.util.List;

public interface IOfflineData<T> {

    List<T> getAll();

    T getByID(String id);

    void add(T h);

    void delete(T h);

    void edit(T h);

    void load();

    void save(byte[] data) throws IOException;
}
