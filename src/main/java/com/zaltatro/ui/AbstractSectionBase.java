/*
 * Declares an empty abstract class; it cannot be instantiated directly and gives subclasses no
 * members.
 */
package com.zaltatro.ui;

public abstract class AbstractSectionBase {
}
