/*
 * Declares one no-argument method that yields a value of type T.
 */
package com.galvevik.vera.grid.database;

 interface Instantiable<T> {

    T instantiate();
}
