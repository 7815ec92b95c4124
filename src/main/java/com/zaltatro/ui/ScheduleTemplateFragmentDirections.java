/*
 * Builds the navigation directions for leaving the schedule-template screen through three actions.
 * Two of them, to the add-program and bottom-nav destinations, carry arguments: their factories
 * pass values to private constructors that reject nulls and store each value in a per-action map,
 * and getArguments turns that map into a Bundle. The third, to the template-select destination,
 * carries no arguments and wraps only an action id. equals, hashCode and toString on the
 * argument-carrying actions read every value back through the typed getters.
 */
package com.zaltatro.ui;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;

import com.zaltatro.R;
import com.zaltatro.schedule.ScheduleTemplate;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

/**
 * Declared abstract so it is never created directly. It only groups the three factories and the
 * two action classes, and each call builds a new object.
 */
public abstract class ScheduleTemplateFragmentDirections {
  /**
   * Each argument is required. A null for the name, template name, template or name array throws
   * IllegalArgumentException from the constructor, so the caller gets either a full action or an
   * exception.
   */
  @NonNull
  public static ToAddProgramAction createToAddProgram(@NonNull String programName,
      @NonNull String templateName, long programId, @NonNull ScheduleTemplate scheduleTemplate,
      boolean isEditing, int templateNumber, @NonNull String[] programeNameArray) {
    return new ToAddProgramAction(programName, templateName, programId, scheduleTemplate, isEditing, templateNumber, programeNameArray);
  }

  /**
   * Takes a controller id and a first program id where the add-program factory takes a program
   * name and a program id. The null rules are the same.
   */
  @NonNull
  public static ToBottomNavAction createToBottomNav(@NonNull String templateName, long controllerId,
      long firstProgramId, @NonNull ScheduleTemplate scheduleTemplate, boolean isEditing,
      int templateNumber, @NonNull String[] programeNameArray) {
    return new ToBottomNavAction(templateName, controllerId, firstProgramId, scheduleTemplate, isEditing, templateNumber, programeNameArray);
  }

  /**
   * This action needs no arguments, so it returns an ActionOnlyNavDirections that holds just the
   * action id and supplies an empty argument Bundle.
   */
  @NonNull
  public static NavDirections createToScheduleTemplateSelect() {
    return new ActionOnlyNavDirections(R.id.action_scheduleTemplateFragment_to_scheduleTemplateSelectFragment);
  }

  /**
   * Holds the seven add-program arguments in a private map that only the constructor fills, so the
   * key set never changes after construction. The template and the array stay the caller's own
   * objects.
   */
  public static class ToAddProgramAction implements NavDirections {
    // Navigation arguments keyed by argument name
    private final HashMap values = new HashMap();

    /**
     * Annotations do not stop nulls at run time, so each reference argument is checked before its
     * put. The checks follow parameter order, which decides which name the exception reports when
     * more than one is null.
     */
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
      // This key is "program_id", not the parameter name. getArguments uses the same key, so the
      // destination must read "program_id", even though toString prints it as programId.
      this.values.put("program_id", programId);
      if (scheduleTemplate == null) {
        throw new IllegalArgumentException("Argument \"scheduleTemplate\" is marked as non-null but was passed a null value.");
      }
      this.values.put("scheduleTemplate", scheduleTemplate);
      // Autoboxing stores Boolean, Integer and Long. The later casts to boolean, int and long
      // unbox these same wrapper types, and a different wrapper type would fail with
      // ClassCastException.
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
      // Builds a fresh Bundle on each call. Since the constructor stores all seven keys, every
      // branch below runs, and a returned Bundle has seven entries.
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
          // Thrown on every call when ScheduleTemplate implements neither Parcelable nor
          // Serializable.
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
      // Constant resource id that the navigation library uses to pick the destination. It is also
      // part of equals and hashCode.
      return com.zaltatro.R.id.action_scheduleTemplateFragment_to_addProgramFragment;
    }

    /**
     * Each getter casts the map value directly. None returns null, since the constructor never
     * stores a null or skips a key.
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
      // Gives back the array the factory received, not a copy, so element changes made through it
      // also reach getArguments.
      return (String[]) this.values.get("programeNameArray");
    }

    /**
     * Requires the same class, then compares key presence and value for each argument in
     * constructor order, and finally the action id; the first difference returns false.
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
      // The action id is a constant, so two instances of this class always agree here.
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    /**
     * Starts at 1, and for each value in equals order multiplies by 31 and adds that value's hash,
     * letting int overflow wrap. A long is folded as high half XOR low half, so programId 5 gives
     * 5, while -1 gives 0xFFFFFFFF00000000, whose low half is 0, the same term as programId 0.
     */
    @Override
    public int hashCode() {
      int result = 1;
      result = 31 * result + (getProgramName() != null ? getProgramName().hashCode() : 0);
      result = 31 * result + (getTemplateName() != null ? getTemplateName().hashCode() : 0);
      result = 31 * result + (int) (getProgramId() ^ (getProgramId() >>> 32));
      result = 31 * result + (getScheduleTemplate() != null ? getScheduleTemplate().hashCode() : 0);
      // Adds 1 for true and 0 for false.
      result = 31 * result + (isEditing() ? 1 : 0);
      result = 31 * result + getTemplateNumber();
      // Element-based hashing: two arrays with the same names in the same order give the same term
      // here.
      result = 31 * result + Arrays.hashCode(getProgrameNameArray());
      result = 31 * result + getActionId();
      return result;
    }

    /**
     * Shows the action id, then each argument through its getter in constructor order.
     */
    @Override
    public String toString() {
      return "ActionScheduleTemplateFragmentToAddProgramFragment(actionId=" + getActionId() + "){"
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
   * Holds the seven bottom-nav arguments: the template name, a controller id, a first program id,
   * the template, the editing flag, the template number and the name array. It is built and read
   * the same way as ToAddProgramAction, but with its own action id.
   */
  public static class ToBottomNavAction implements NavDirections {
    // Navigation arguments keyed by argument name
    private final HashMap values = new HashMap();

    /**
     * Nulls are rejected by explicit checks, as in the add-program constructor. The two long ids
     * take any value, including 0 and negatives, without checks.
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
      // All seven keys exist after construction, so the Bundle gets every entry, with controllerId
      // and firstProgramId each written by putLong under its own key.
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
          // Since the class check decides this, it fails on every call or on none.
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
      // A fixed id for the bottom-nav action. Apart from the arguments, it is the one extra value
      // that equals and hashCode compare.
      return com.zaltatro.R.id.action_scheduleTemplateFragment_to_bottomNavFragment;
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
      // The stored array is the one the caller passed, so later element changes are visible here
      // and in getArguments.
      return (String[]) this.values.get("programeNameArray");
    }

    /**
     * Same class first, then presence and value for each of the seven keys in constructor order,
     * then the action id. It returns false at the first mismatch.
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
     * The same 31-based chain as the add-program action. Each id is folded by XOR of its halves,
     * so firstProgramId 0x100000001 gives 1 ^ 1 = 0 and adds the same term as firstProgramId 0.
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
     * Names the action and its id, then prints each argument in constructor order.
     */
    @Override
    public String toString() {
      return "ActionScheduleTemplateFragmentToBottomNavFragment(actionId=" + getActionId() + "){"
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
