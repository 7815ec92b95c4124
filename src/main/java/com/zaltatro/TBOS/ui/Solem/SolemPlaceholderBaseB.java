package com.zaltatro.TBOS.ui.Solem;

/**
 * Empty abstract type with no members.
 */
public abstract class SolemPlaceholderBaseB {
}
