/*
 * Abstract class with no members: no fields, methods or constructors.
 */
package com.zaltatro.common;

public abstract class CommonConstants {
}
