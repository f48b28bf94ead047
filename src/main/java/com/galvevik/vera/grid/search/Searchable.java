/*
 * Contract for checking one item against search arguments and returning the matching items.
 */
package com.galvevik.vera.grid.search;

import java.util.Collection;

public interface Searchable<T> {

    boolean validate(T subject, Object... args);

    Collection<T> search(Object... args) throws IllegalStateException, IllegalArgumentException;
}
