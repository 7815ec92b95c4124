/*
 * An empty abstract base class with only a public no-argument constructor.
 */
package com.zaltatro.ui;

public abstract class AbstractUiBase {
    public AbstractUiBase() {
    }
}
