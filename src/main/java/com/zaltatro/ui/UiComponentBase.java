/*
 * Abstract base class with no members, so subclasses inherit nothing from it.
 */
package com.zaltatro.ui;

public abstract class UiComponentBase {
}
