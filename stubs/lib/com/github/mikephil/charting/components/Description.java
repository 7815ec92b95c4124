// Stand-in for a library the registry does not serve (MPAndroidChart): only the members the app calls.
package com.github.mikephil.charting.components;

/** The chart's description text. */
public class Description extends ComponentBase {
}
