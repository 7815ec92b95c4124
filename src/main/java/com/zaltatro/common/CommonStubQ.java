/*
 * Empty abstract class; it declares no fields, methods or constructors.
 */
package com.zaltatro.common;

abstract public class CommonStubQ {
}
