/*
 * Declares an empty abstract marker class with no members.
 */
package com.zaltatro.ui;

public abstract class UiMarkerBaseTwo {
}
