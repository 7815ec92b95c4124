package com.zaltatro.ui.uiHelpers;

import android.view.View;

/**
 * Base class for setup form fields
 */

public abstract class FormField {
  /**
   * Public fields read and written directly, alongside the matching accessors.
   */
  public String fieldName;
  public String fieldValue;
  public boolean updated;
  public int fieldLength;
  public boolean isEnabled = true;
  private int tagValue;

  public FormField(String fieldName, String fieldValue, int fieldLength) {
    this.fieldName = fieldName;
    this.fieldValue = fieldValue;
    this.fieldLength = fieldLength;
  }

  /**
   *  Checks whether an input value is valid
   *  subclasses override this with their own logic
   */
  public void validate() {
  }

  public void formatUpdatedValue() {
    // Translate into a usable machine format if required
  }

  public void sendUpdatedValue() {
  }

  public boolean isUpdated()
  {
    return updated;
  }

  public int getFieldLength() {
    return fieldLength;
  }

  public void setFieldLength(int fieldLength) {
    this.fieldLength = fieldLength;
  }

  public String getFieldName() {
    return fieldName;
  }

  public String getFieldValue() {
    return fieldValue;
  }

  public void setFieldValue(String fieldValue) {
    this.fieldValue = fieldValue;
  }

  public int getTagValue() {
    return tagValue;
  }

  public void setTagValue(int tagValue) {
    this.tagValue = tagValue;
  }

  public void updateControllerWithValue(String value,View view)
  {
    // The base implementation only marks the field as changed. Subclasses that override it must
    // set updated themselves or call super.
    updated=true;
  }

  public void setEnabled(boolean enabled) {
    isEnabled = enabled;
  }

  public boolean isEnabled() {
    return isEnabled;
  }
};
