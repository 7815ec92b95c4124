/*
 * Declares an abstract class that has no fields or methods.
 */
package com.zaltatro.ui;

public abstract class UiPlaceholder {
}
