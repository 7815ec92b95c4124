/*
 * Unpacks seven required navigation arguments for editing a schedule template from a Bundle: a
 * name, controller and first-program ids, the ScheduleTemplate, an editing flag, a template number
 * and an array of program names. fromBundle checks the keys in a fixed order and throws on the
 * first one missing, so the message names the earliest absent key in that order. Values go into a
 * private map that the typed getters cast back out. The primitive getters unbox, so they rely on
 * fromBundle having stored every key. equals, hashCode and toString are built on those getters.
 */
package com.zaltatro.ui;

import android.os.Bundle;
import android.os.Parcelable;

import com.zaltatro.schedule.ScheduleTemplate;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;

public class ScheduleEditTemplateFragmentArgs {
    /**
     * Key-to-value store written only by fromBundle; the primitive values sit here boxed as Long,
     * Boolean and Integer.
     */
    private final HashMap argumentValues = new HashMap();

    private ScheduleEditTemplateFragmentArgs() {
    }

    /**
     * Null templateName, scheduleTemplate or programeNameArray values are rejected. The long,
     * boolean and int values are read with Bundle's typed getters, which return 0 or false rather
     * than throwing when the key holds a value of another type.
     */
    public static ScheduleEditTemplateFragmentArgs fromBundle(Bundle bundle) {
        ScheduleEditTemplateFragmentArgs __result = new ScheduleEditTemplateFragmentArgs();
        // Set so the bundle can load the app's ScheduleTemplate class when reading it back.
        bundle.setClassLoader(ScheduleEditTemplateFragmentArgs.class.getClassLoader());
        if (bundle.containsKey("templateName")) {
            String templateName;
            templateName = bundle.getString("templateName");
            if (templateName == null) {
                throw new IllegalArgumentException("Argument \"templateName\" is marked as non-null but was passed a null value.");
            }
            __result.argumentValues.put("templateName", templateName);
        } else {
            throw new IllegalArgumentException("Required argument \"templateName\" is missing and does not have an android:defaultValue");
        }
        if (bundle.containsKey("controllerId")) {
            long controllerId;
            controllerId = bundle.getLong("controllerId");
            __result.argumentValues.put("controllerId", controllerId);
        } else {
            throw new IllegalArgumentException("Required argument \"controllerId\" is missing and does not have an android:defaultValue");
        }
        if (bundle.containsKey("firstProgramId")) {
            long firstProgramId;
            firstProgramId = bundle.getLong("firstProgramId");
            __result.argumentValues.put("firstProgramId", firstProgramId);
        } else {
            throw new IllegalArgumentException("Required argument \"firstProgramId\" is missing and does not have an android:defaultValue");
        }
        if (bundle.containsKey("scheduleTemplate")) {
            // This branch decides at runtime whether ScheduleTemplate can travel in a Bundle. If
            // it is neither Parcelable nor Serializable, every call throws.
            if (Parcelable.class.isAssignableFrom(ScheduleTemplate.class) || Serializable.class.isAssignableFrom(ScheduleTemplate.class)) {
                ScheduleTemplate scheduleTemplate;
                scheduleTemplate = (ScheduleTemplate) bundle.get("scheduleTemplate");
                if (scheduleTemplate == null) {
                    throw new IllegalArgumentException("Argument \"scheduleTemplate\" is marked as non-null but was passed a null value.");
                }
                __result.argumentValues.put("scheduleTemplate", scheduleTemplate);
            } else {
                throw new UnsupportedOperationException(ScheduleTemplate.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
            }
        } else {
            throw new IllegalArgumentException("Required argument \"scheduleTemplate\" is missing and does not have an android:defaultValue");
        }
        if (bundle.containsKey("isEditing")) {
            boolean isEditing;
            isEditing = bundle.getBoolean("isEditing");
            __result.argumentValues.put("isEditing", isEditing);
        } else {
            throw new IllegalArgumentException("Required argument \"isEditing\" is missing and does not have an android:defaultValue");
        }
        if (bundle.containsKey("templateNumber")) {
            int templateNumber;
            templateNumber = bundle.getInt("templateNumber");
            __result.argumentValues.put("templateNumber", templateNumber);
        } else {
            throw new IllegalArgumentException("Required argument \"templateNumber\" is missing and does not have an android:defaultValue");
        }
        // The key must be spelled exactly programeNameArray by whoever fills the Bundle, or this
        // branch throws as if it were missing.
        if (bundle.containsKey("programeNameArray")) {
            String[] programeNameArray;
            programeNameArray = bundle.getStringArray("programeNameArray");
            if (programeNameArray == null) {
                throw new IllegalArgumentException("Argument \"programeNameArray\" is marked as non-null but was passed a null value.");
            }
            __result.argumentValues.put("programeNameArray", programeNameArray);
        } else {
            throw new IllegalArgumentException("Required argument \"programeNameArray\" is missing and does not have an android:defaultValue");
        }
        return __result;
    }

    public long getControllerId() {
        // Unboxes the stored Long; on an instance without the key this would throw
        // NullPointerException, but fromBundle never returns such an instance.
        return (long) argumentValues.get("controllerId");
    }

    public long getFirstProgramId() {
        return (long) argumentValues.get("firstProgramId");
    }

    public boolean isEditing() {
        return (boolean) argumentValues.get("isEditing");
    }

    public String[] getProgrameNameArray() {
        return (String[]) argumentValues.get("programeNameArray");
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        ScheduleEditTemplateFragmentArgs that = (ScheduleEditTemplateFragmentArgs) object;
        if (argumentValues.containsKey("templateName") != that.argumentValues.containsKey("templateName")) {
            return false;
        }
        if (getTemplateName() != null ? !getTemplateName().equals(that.getTemplateName()) : that.getTemplateName() != null) {
            return false;
        }
        if (argumentValues.containsKey("controllerId") != that.argumentValues.containsKey("controllerId")) {
            return false;
        }
        // Ids are compared as primitive values after unboxing, so no null handling is needed once
        // key presence has matched.
        if (getControllerId() != that.getControllerId()) {
            return false;
        }
        if (argumentValues.containsKey("firstProgramId") != that.argumentValues.containsKey("firstProgramId")) {
            return false;
        }
        if (getFirstProgramId() != that.getFirstProgramId()) {
            return false;
        }
        if (argumentValues.containsKey("scheduleTemplate") != that.argumentValues.containsKey("scheduleTemplate")) {
            return false;
        }
        if (getScheduleTemplate() != null ? !getScheduleTemplate().equals(that.getScheduleTemplate()) : that.getScheduleTemplate() != null) {
            return false;
        }
        if (argumentValues.containsKey("isEditing") != that.argumentValues.containsKey("isEditing")) {
            return false;
        }
        if (isEditing() != that.isEditing()) {
            return false;
        }
        if (argumentValues.containsKey("templateNumber") != that.argumentValues.containsKey("templateNumber")) {
            return false;
        }
        if (getTemplateNumber() != that.getTemplateNumber()) {
            return false;
        }
        if (argumentValues.containsKey("programeNameArray") != that.argumentValues.containsKey("programeNameArray")) {
            return false;
        }
        if (getProgrameNameArray() != null ? !getProgrameNameArray().equals(that.getProgrameNameArray()) : that.getProgrameNameArray() != null) {
            return false;
        }
        return true;
    }

    public ScheduleTemplate getScheduleTemplate() {
        return (ScheduleTemplate) argumentValues.get("scheduleTemplate");
    }

    @SuppressWarnings("unchecked")
    public String getTemplateName() {
        return (String) argumentValues.get("templateName");
    }

    public int getTemplateNumber() {
        return (int) argumentValues.get("templateNumber");
    }

    @Override
    public int hashCode() {
        int result = 1;
        result = 31 * result + (getTemplateName() != null ? getTemplateName().hashCode() : 0);
        // Folds the 64-bit id into 32 bits by XOR of its halves; for example 0x100000002 gives
        // 0x100000002 ^ 0x1 = 0x100000003, and the int cast keeps 3.
        result = 31 * result + (int) (getControllerId() ^ (getControllerId() >>> 32));
        result = 31 * result + (int) (getFirstProgramId() ^ (getFirstProgramId() >>> 32));
        result = 31 * result + (getScheduleTemplate() != null ? getScheduleTemplate().hashCode() : 0);
        // true adds 1 and false adds 0, so two instances that differ only in the flag hash
        // differently.
        result = 31 * result + (isEditing() ? 1 : 0);
        result = 31 * result + getTemplateNumber();
        // Arrays.hashCode combines the elements in order, so arrays with equal contents hash
        // alike; it returns 0 for a null array.
        result = 31 * result + Arrays.hashCode(getProgrameNameArray());
        return result;
    }

    @Override
    public String toString() {
        return "BottomNavFragmentArgs{" +
                "templateName=" + getTemplateName() +
                ", controllerId=" + getControllerId() +
                ", firstProgramId=" + getFirstProgramId() +
                ", scheduleTemplate=" + getScheduleTemplate() +
                ", isEditing=" + isEditing() +
                ", templateNumber=" + getTemplateNumber() +
                ", programeNameArray=" + getProgrameNameArray() +
                "}";
    }
}
