/*
 * Declares an empty final class with no fields or methods.
 */
package com.galvevik.vera.grid.model.alerter;

final public class AlerterCallMeta$$ExternalSyntheticBackport0 {
}
