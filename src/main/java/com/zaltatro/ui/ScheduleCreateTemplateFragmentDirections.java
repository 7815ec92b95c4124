/*
 * Builds the navigation directions for leaving the create-template screen, one class per outgoing
 * action: one to the add-program destination and one to the bottom-nav destination. Callers go
 * through the static factories, which hand every argument to a private constructor that rejects
 * nulls and stores each value in a per-action map under its argument key. A navigation consumer
 * then reads getActionId for the action and getArguments for a Bundle built from that map. equals,
 * hashCode and toString read every stored argument back through the typed getters.
 */
package com.zaltatro.ui;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;

import com.zaltatro.schedule.ScheduleTemplate;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;

import androidx.navigation.NavDirections;

/**
 * Declared abstract so it is not created directly. It only groups the two factories and the action
 * classes, and each factory call returns a new object, so calls share no state.
 */
public abstract class ScheduleCreateTemplateFragmentDirections {
  /**
   * Every argument is required. A null for any of the four reference parameters makes the
   * constructor throw IllegalArgumentException, so no partly filled action reaches the caller.
   */
  @NonNull
  public static ToAddProgramAction createToAddProgram(@NonNull String programName,
      @NonNull String templateName, long programId, @NonNull ScheduleTemplate scheduleTemplate,
      boolean isEditing, int templateNumber, @NonNull String[] programeNameArray) {
    return new ToAddProgramAction(programName, templateName, programId, scheduleTemplate, isEditing, templateNumber, programeNameArray);
  }

  /**
   * Same contract as createToAddProgram, but the argument set carries a controller id and a first
   * program id instead of a program name and a program id.
   */
  @NonNull
  public static ToBottomNavAction createToBottomNav(@NonNull String templateName, long controllerId,
      long firstProgramId, @NonNull ScheduleTemplate scheduleTemplate, boolean isEditing,
      int templateNumber, @NonNull String[] programeNameArray) {
    return new ToBottomNavAction(templateName, controllerId, firstProgramId, scheduleTemplate, isEditing, templateNumber, programeNameArray);
  }

  /**
   * Carries the seven add-program arguments. The map is written only in the constructor, so the
   * set of keys is fixed once built, but the template object and the name array are the caller's
   * own instances.
   */
  public static class ToAddProgramAction implements NavDirections {
    // Navigation arguments keyed by argument name
    private final HashMap values = new HashMap();

    private ToAddProgramAction(@NonNull String programName, @NonNull String templateName,
        long programId, @NonNull ScheduleTemplate scheduleTemplate, boolean isEditing,
        int templateNumber, @NonNull String[] programeNameArray) {
      if (programName == null) {
        throw new IllegalArgumentException("Argument \"programName\" is marked as non-null but was passed a null value.");
      }
      this.values.put("programName", programName);
      if (templateName == null) {
        throw new IllegalArgumentException("Argument \"templateName\" is marked as non-null but was passed a null value.");
      }
      this.values.put("templateName", templateName);
      // Stored under "program_id", unlike the camel-case keys around it. getArguments writes the
      // same key, so the receiving side must read "program_id", while toString labels the value
      // programId.
      this.values.put("program_id", programId);
      if (scheduleTemplate == null) {
        throw new IllegalArgumentException("Argument \"scheduleTemplate\" is marked as non-null but was passed a null value.");
      }
      this.values.put("scheduleTemplate", scheduleTemplate);
      // The primitives are autoboxed into Boolean, Integer and Long here. The getters and
      // getArguments unbox them with plain casts, which works only because these exact wrapper
      // types were stored.
      this.values.put("isEditing", isEditing);
      this.values.put("templateNumber", templateNumber);
      if (programeNameArray == null) {
        throw new IllegalArgumentException("Argument \"programeNameArray\" is marked as non-null but was passed a null value.");
      }
      this.values.put("programeNameArray", programeNameArray);
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      // A new Bundle is built from the map on every call. The constructor puts all seven keys, so
      // each containsKey branch below runs and a returned Bundle holds all seven.
      Bundle __outBundle = new Bundle();
      if (values.containsKey("programName")) {
        String programName = (String) this.values.get("programName");
        __outBundle.putString("programName", programName);
      }
      if (values.containsKey("templateName")) {
        String templateName = (String) this.values.get("templateName");
        __outBundle.putString("templateName", templateName);
      }
      if (values.containsKey("program_id")) {
        long programId = (long) this.values.get("program_id");
        __outBundle.putLong("program_id", programId);
      }
      if (values.containsKey("scheduleTemplate")) {
        ScheduleTemplate scheduleTemplate = (ScheduleTemplate) this.values.get("scheduleTemplate");
        // Store as Parcelable when possible, otherwise fall back to Serializable
        if (Parcelable.class.isAssignableFrom(ScheduleTemplate.class) || scheduleTemplate == null) {
          __outBundle.putParcelable("scheduleTemplate", Parcelable.class.cast(scheduleTemplate));
        } else if (Serializable.class.isAssignableFrom(ScheduleTemplate.class)) {
          __outBundle.putSerializable("scheduleTemplate", Serializable.class.cast(scheduleTemplate));
        } else {
          // Reached only when ScheduleTemplate is neither Parcelable nor Serializable. The class
          // check fails on every call then, not just for some values.
          throw new UnsupportedOperationException(ScheduleTemplate.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
        }
      }
      if (values.containsKey("isEditing")) {
        boolean isEditing = (boolean) this.values.get("isEditing");
        __outBundle.putBoolean("isEditing", isEditing);
      }
      if (values.containsKey("templateNumber")) {
        int templateNumber = (int) this.values.get("templateNumber");
        __outBundle.putInt("templateNumber", templateNumber);
      }
      if (values.containsKey("programeNameArray")) {
        String[] programeNameArray = (String[]) this.values.get("programeNameArray");
        __outBundle.putStringArray("programeNameArray", programeNameArray);
      }
      return __outBundle;
    }

    @Override
    @IdRes
    public int getActionId() {
      // A fixed resource id for this action. The navigation library uses it to find the
      // destination, and equals and hashCode include it.
      return com.zaltatro.R.id.action_scheduleCreateTemplateFragment_to_addProgramFragment;
    }

    /**
     * The getters cast straight from the map with no presence check. None returns null, because
     * the constructor stores every key with a non-null value.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public String getProgramName() {
      return (String) this.values.get("programName");
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getTemplateName() {
      return (String) this.values.get("templateName");
    }

    @SuppressWarnings("unchecked")
    public long getProgramId() {
      return (long) this.values.get("program_id");
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public ScheduleTemplate getScheduleTemplate() {
      return (ScheduleTemplate) this.values.get("scheduleTemplate");
    }

    @SuppressWarnings("unchecked")
    public boolean isEditing() {
      return (boolean) this.values.get("isEditing");
    }

    @SuppressWarnings("unchecked")
    public int getTemplateNumber() {
      return (int) this.values.get("templateNumber");
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String[] getProgrameNameArray() {
      // Returns the same array the caller gave the factory, so changing its elements also changes
      // what getArguments and hashCode see.
      return (String[]) this.values.get("programeNameArray");
    }

    /**
     * Equal only if the other object is the same class and, key by key in constructor order, has
     * the same key presence and an equal value. The first mismatch returns false.
     */
    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ToAddProgramAction that = (ToAddProgramAction) object;
      if (this.values.containsKey("programName") != that.values.containsKey("programName")) {
        return false;
      }
      if (getProgramName() != null ? !getProgramName().equals(that.getProgramName()) : that.getProgramName() != null) {
        return false;
      }
      if (this.values.containsKey("templateName") != that.values.containsKey("templateName")) {
        return false;
      }
      if (getTemplateName() != null ? !getTemplateName().equals(that.getTemplateName()) : that.getTemplateName() != null) {
        return false;
      }
      if (this.values.containsKey("program_id") != that.values.containsKey("program_id")) {
        return false;
      }
      if (getProgramId() != that.getProgramId()) {
        return false;
      }
      if (this.values.containsKey("scheduleTemplate") != that.values.containsKey("scheduleTemplate")) {
        return false;
      }
      if (getScheduleTemplate() != null ? !getScheduleTemplate().equals(that.getScheduleTemplate()) : that.getScheduleTemplate() != null) {
        return false;
      }
      if (this.values.containsKey("isEditing") != that.values.containsKey("isEditing")) {
        return false;
      }
      if (isEditing() != that.isEditing()) {
        return false;
      }
      if (this.values.containsKey("templateNumber") != that.values.containsKey("templateNumber")) {
        return false;
      }
      if (getTemplateNumber() != that.getTemplateNumber()) {
        return false;
      }
      if (this.values.containsKey("programeNameArray") != that.values.containsKey("programeNameArray")) {
        return false;
      }
      if (getProgrameNameArray() != null ? !getProgrameNameArray().equals(that.getProgrameNameArray()) : that.getProgrameNameArray() != null) {
        return false;
      }
      // getActionId returns a constant, so this test always passes for two instances of this
      // class.
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    /**
     * Folds the values into a running total that starts at 1 and is multiplied by 31 before each
     * term, in the order equals checks them; int overflow simply wraps. A long is folded by XOR of
     * its high and low halves: programId 7 gives 7, and -1 gives 0xFFFFFFFF00000000, whose low
     * half is 0, so -1 adds the same as 0.
     */
    @Override
    public int hashCode() {
      int result = 1;
      result = 31 * result + (getProgramName() != null ? getProgramName().hashCode() : 0);
      result = 31 * result + (getTemplateName() != null ? getTemplateName().hashCode() : 0);
      result = 31 * result + (int) (getProgramId() ^ (getProgramId() >>> 32));
      result = 31 * result + (getScheduleTemplate() != null ? getScheduleTemplate().hashCode() : 0);
      // true adds 1 and false adds 0 before the next multiply.
      result = 31 * result + (isEditing() ? 1 : 0);
      result = 31 * result + getTemplateNumber();
      // Arrays.hashCode hashes the elements, so arrays holding the same names in the same order
      // give the same term.
      result = 31 * result + Arrays.hashCode(getProgrameNameArray());
      result = 31 * result + getActionId();
      return result;
    }

    /**
     * Prints the action id first, then every argument in constructor order, read through the
     * getters.
     */
    @Override
    public String toString() {
      return "ActionScheduleCreateTemplateFragmentToAddProgramFragment(actionId=" + getActionId() + "){"
          + "programName=" + getProgramName() + ", "
          + "templateName=" + getTemplateName() + ", "
          + "programId=" + getProgramId() + ", "
          + "scheduleTemplate=" + getScheduleTemplate() + ", "
          + "isEditing=" + isEditing() + ", "
          + "templateNumber=" + getTemplateNumber() + ", "
          + "programeNameArray=" + getProgrameNameArray()
          + "}";
    }
  }

  /**
   * Carries the seven bottom-nav arguments: the template name, a controller id, a first program
   * id, the template, the editing flag, the template number and the name array. It uses the same
   * map-backed pattern as ToAddProgramAction, with its own action id.
   */
  public static class ToBottomNavAction implements NavDirections {
    // Navigation arguments keyed by argument name
    private final HashMap values = new HashMap();

    /**
     * The same hand-written null checks as the add-program constructor. Both ids are plain longs,
     * so any value, including 0 or a negative, is stored as given.
     */
    private ToBottomNavAction(@NonNull String templateName, long controllerId, long firstProgramId,
        @NonNull ScheduleTemplate scheduleTemplate, boolean isEditing, int templateNumber,
        @NonNull String[] programeNameArray) {
      if (templateName == null) {
        throw new IllegalArgumentException("Argument \"templateName\" is marked as non-null but was passed a null value.");
      }
      this.values.put("templateName", templateName);
      this.values.put("controllerId", controllerId);
      this.values.put("firstProgramId", firstProgramId);
      if (scheduleTemplate == null) {
        throw new IllegalArgumentException("Argument \"scheduleTemplate\" is marked as non-null but was passed a null value.");
      }
      this.values.put("scheduleTemplate", scheduleTemplate);
      this.values.put("isEditing", isEditing);
      this.values.put("templateNumber", templateNumber);
      if (programeNameArray == null) {
        throw new IllegalArgumentException("Argument \"programeNameArray\" is marked as non-null but was passed a null value.");
      }
      this.values.put("programeNameArray", programeNameArray);
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      // Every key is present after construction, so a returned Bundle carries all seven entries,
      // with both ids written by putLong under their own names.
      Bundle __outBundle = new Bundle();
      if (values.containsKey("templateName")) {
        String templateName = (String) this.values.get("templateName");
        __outBundle.putString("templateName", templateName);
      }
      if (values.containsKey("controllerId")) {
        long controllerId = (long) this.values.get("controllerId");
        __outBundle.putLong("controllerId", controllerId);
      }
      if (values.containsKey("firstProgramId")) {
        long firstProgramId = (long) this.values.get("firstProgramId");
        __outBundle.putLong("firstProgramId", firstProgramId);
      }
      if (values.containsKey("scheduleTemplate")) {
        ScheduleTemplate scheduleTemplate = (ScheduleTemplate) this.values.get("scheduleTemplate");
        // Store as Parcelable when possible, otherwise fall back to Serializable
        if (Parcelable.class.isAssignableFrom(ScheduleTemplate.class) || scheduleTemplate == null) {
          __outBundle.putParcelable("scheduleTemplate", Parcelable.class.cast(scheduleTemplate));
        } else if (Serializable.class.isAssignableFrom(ScheduleTemplate.class)) {
          __outBundle.putSerializable("scheduleTemplate", Serializable.class.cast(scheduleTemplate));
        } else {
          throw new UnsupportedOperationException(ScheduleTemplate.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
        }
      }
      if (values.containsKey("isEditing")) {
        boolean isEditing = (boolean) this.values.get("isEditing");
        __outBundle.putBoolean("isEditing", isEditing);
      }
      if (values.containsKey("templateNumber")) {
        int templateNumber = (int) this.values.get("templateNumber");
        __outBundle.putInt("templateNumber", templateNumber);
      }
      if (values.containsKey("programeNameArray")) {
        String[] programeNameArray = (String[]) this.values.get("programeNameArray");
        __outBundle.putStringArray("programeNameArray", programeNameArray);
      }
      return __outBundle;
    }

    @Override
    @IdRes
    public int getActionId() {
      // A constant id for the bottom-nav action. Besides the arguments, it is the only value that
      // equals and hashCode compare.
      return com.zaltatro.R.id.action_scheduleCreateTemplateFragment_to_bottomNavFragment;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getTemplateName() {
      return (String) this.values.get("templateName");
    }

    @SuppressWarnings("unchecked")
    public long getControllerId() {
      return (long) this.values.get("controllerId");
    }

    @SuppressWarnings("unchecked")
    public long getFirstProgramId() {
      return (long) this.values.get("firstProgramId");
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public ScheduleTemplate getScheduleTemplate() {
      return (ScheduleTemplate) this.values.get("scheduleTemplate");
    }

    @SuppressWarnings("unchecked")
    public boolean isEditing() {
      return (boolean) this.values.get("isEditing");
    }

    @SuppressWarnings("unchecked")
    public int getTemplateNumber() {
      return (int) this.values.get("templateNumber");
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String[] getProgrameNameArray() {
      // Returns the caller's array itself, so edits to its elements show up in later getArguments
      // and hashCode calls.
      return (String[]) this.values.get("programeNameArray");
    }

    /**
     * Checks the class, then the presence and value of each of the seven keys in constructor
     * order, then the action id. Any mismatch returns false at once.
     */
    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ToBottomNavAction that = (ToBottomNavAction) object;
      if (this.values.containsKey("templateName") != that.values.containsKey("templateName")) {
        return false;
      }
      if (getTemplateName() != null ? !getTemplateName().equals(that.getTemplateName()) : that.getTemplateName() != null) {
        return false;
      }
      if (this.values.containsKey("controllerId") != that.values.containsKey("controllerId")) {
        return false;
      }
      if (getControllerId() != that.getControllerId()) {
        return false;
      }
      if (this.values.containsKey("firstProgramId") != that.values.containsKey("firstProgramId")) {
        return false;
      }
      if (getFirstProgramId() != that.getFirstProgramId()) {
        return false;
      }
      if (this.values.containsKey("scheduleTemplate") != that.values.containsKey("scheduleTemplate")) {
        return false;
      }
      if (getScheduleTemplate() != null ? !getScheduleTemplate().equals(that.getScheduleTemplate()) : that.getScheduleTemplate() != null) {
        return false;
      }
      if (this.values.containsKey("isEditing") != that.values.containsKey("isEditing")) {
        return false;
      }
      if (isEditing() != that.isEditing()) {
        return false;
      }
      if (this.values.containsKey("templateNumber") != that.values.containsKey("templateNumber")) {
        return false;
      }
      if (getTemplateNumber() != that.getTemplateNumber()) {
        return false;
      }
      if (this.values.containsKey("programeNameArray") != that.values.containsKey("programeNameArray")) {
        return false;
      }
      if (getProgrameNameArray() != null ? !getProgrameNameArray().equals(that.getProgrameNameArray()) : that.getProgrameNameArray() != null) {
        return false;
      }
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    /**
     * The same 31-based chain as the add-program action. Each id is folded by XOR of its high and
     * low halves, so a controllerId of 0x100000001 folds to 0, because both halves are 1, the same
     * as controllerId 0.
     */
    @Override
    public int hashCode() {
      int result = 1;
      result = 31 * result + (getTemplateName() != null ? getTemplateName().hashCode() : 0);
      result = 31 * result + (int) (getControllerId() ^ (getControllerId() >>> 32));
      result = 31 * result + (int) (getFirstProgramId() ^ (getFirstProgramId() >>> 32));
      result = 31 * result + (getScheduleTemplate() != null ? getScheduleTemplate().hashCode() : 0);
      result = 31 * result + (isEditing() ? 1 : 0);
      result = 31 * result + getTemplateNumber();
      result = 31 * result + Arrays.hashCode(getProgrameNameArray());
      result = 31 * result + getActionId();
      return result;
    }

    /**
     * Names the action, prints its id, then lists every argument in constructor order.
     */
    @Override
    public String toString() {
      return "ActionScheduleCreateTemplateFragmentToBottomNavFragment(actionId=" + getActionId() + "){"
          + "templateName=" + getTemplateName() + ", "
          + "controllerId=" + getControllerId() + ", "
          + "firstProgramId=" + getFirstProgramId() + ", "
          + "scheduleTemplate=" + getScheduleTemplate() + ", "
          + "isEditing=" + isEditing() + ", "
          + "templateNumber=" + getTemplateNumber() + ", "
          + "programeNameArray=" + getProgrameNameArray()
          + "}";
    }
  }
}
