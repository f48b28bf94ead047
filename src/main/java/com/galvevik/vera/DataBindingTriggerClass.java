/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.galvevik.vera;

public class DataBindingTriggerClass {
}
