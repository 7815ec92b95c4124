/*
 * Reads the two required navigation arguments, a non-null template name and a ScheduleTemplate,
 * out of a Bundle into a private map, and exposes them through typed getters. The constructor is
 * private, so fromBundle is the only way to get an instance, and it returns one only after storing
 * both keys. equals, hashCode and toString all read through the getters, so they see exactly what
 * fromBundle stored.
 */
package com.zaltatro.ui;

import android.os.Bundle;
import android.os.Parcelable;

import com.zaltatro.schedule.ScheduleTemplate;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Typed navigation arguments for creating a schedule template from a name and a ScheduleTemplate.
 */
public class ScheduleCreateTemplateFragmentArgs {
    /**
     * Raw map from argument key to value; filled only by fromBundle and read back by the getters,
     * which cast each value to its type.
     */
    private final HashMap argumentValues = new HashMap();

    private ScheduleCreateTemplateFragmentArgs() {
    }

    /**
     * Throws IllegalArgumentException if templateName is absent or null, or if scheduleTemplate is
     * absent; a scheduleTemplate key that maps to null is stored as null, since no null check
     * follows that read.
     */
    public static ScheduleCreateTemplateFragmentArgs fromBundle(Bundle bundle) {
        ScheduleCreateTemplateFragmentArgs __result = new ScheduleCreateTemplateFragmentArgs();
        // Needed so the app's ScheduleTemplate class can be unparceled from the bundle.
        bundle.setClassLoader(ScheduleCreateTemplateFragmentArgs.class.getClassLoader());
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
        if (bundle.containsKey("scheduleTemplate")) {
            // Both checks test only classes, so the outcome is fixed for a given build: either
            // every call takes the read branch or every call throws UnsupportedOperationException.
            if (Parcelable.class.isAssignableFrom(ScheduleTemplate.class) || Serializable.class.isAssignableFrom(ScheduleTemplate.class)) {
                ScheduleTemplate scheduleTemplate =
                        (ScheduleTemplate) bundle.get("scheduleTemplate");
                __result.argumentValues.put("scheduleTemplate", scheduleTemplate);
            } else {
                throw new UnsupportedOperationException(ScheduleTemplate.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
            }
        } else {
            throw new IllegalArgumentException("Required argument \"scheduleTemplate\" is missing and does not have an android:defaultValue");
        }
        return __result;
    }

    public ScheduleTemplate getScheduleTemplate() {
        return (ScheduleTemplate) argumentValues.get("scheduleTemplate");
    }

    @SuppressWarnings("unchecked")
    public String getTemplateName() {
        return (String) argumentValues.get("templateName");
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
        ScheduleCreateTemplateFragmentArgs that = (ScheduleCreateTemplateFragmentArgs) object;
        // Key presence is compared before values, so two instances differ when only one holds a
        // key, even if both getters would return null.
        if (argumentValues.containsKey("templateName") != that.argumentValues.containsKey("templateName")) {
            return false;
        }
        if (getTemplateName() != null ? !getTemplateName().equals(that.getTemplateName()) : that.getTemplateName() != null) {
            return false;
        }
        if (argumentValues.containsKey("scheduleTemplate") != that.argumentValues.containsKey("scheduleTemplate")) {
            return false;
        }
        if (getScheduleTemplate() != null ? !getScheduleTemplate().equals(that.getScheduleTemplate()) : that.getScheduleTemplate() != null) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // Multiplies by 31 and adds each field's hash; a null field adds 0, matching equals, which
        // treats two nulls as equal.
        result = 31 * result + (getTemplateName() != null ? getTemplateName().hashCode() : 0);
        result = 31 * result + (getScheduleTemplate() != null ? getScheduleTemplate().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ScheduleCreateTemplateFragmentArgs{" +
                "templateName=" + getTemplateName() +
                ", scheduleTemplate=" + getScheduleTemplate() +
                "}";
    }
}
