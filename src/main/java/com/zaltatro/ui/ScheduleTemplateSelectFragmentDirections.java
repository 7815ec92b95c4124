/*
 * Builds the navigation request from template selection to the template screen, carrying the
 * template name, the template and its list position. actionToScheduleTemplate wraps the three
 * values in an ActionToScheduleTemplateFragment. Navigation then reads getActionId and
 * getArguments, which copies the stored map into a Bundle under the same keys. equals and hashCode
 * cover the three values and the action id.
 */
package com.zaltatro.ui;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.navigation.NavDirections;

import com.zaltatro.R;
import com.zaltatro.schedule.ScheduleTemplate;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Being abstract, it cannot be instantiated and serves only to hold the static factory.
 */
public abstract class ScheduleTemplateSelectFragmentDirections {
    /**
     * Throws IllegalArgumentException when templateName is null; a null scheduleTemplate is
     * accepted and stored.
     */
    public static ActionToScheduleTemplateFragment actionToScheduleTemplate(String templateName, ScheduleTemplate scheduleTemplate, int templatePostion) {
        return new ActionToScheduleTemplateFragment(templateName, scheduleTemplate, templatePostion);
    }

    public static class ActionToScheduleTemplateFragment implements NavDirections {
        /**
         * Its keys are the Bundle keys that getArguments writes. "templatePostion" is spelled that
         * way, and the receiving side must read the same key.
         */
        private final HashMap arguments;

        private ActionToScheduleTemplateFragment(String templateName, ScheduleTemplate scheduleTemplate, int templatePostion) {
            this.arguments = new HashMap();
            if (templateName == null) {
                throw new IllegalArgumentException("Argument \"templateName\" is marked as non-null but was passed a null value.");
            } else {
                // Every instance stores all three keys, so the containsKey checks in getArguments
                // and equals always find them.
                this.arguments.put("templateName", templateName);
                this.arguments.put("scheduleTemplate", scheduleTemplate);
                this.arguments.put("templatePostion", templatePostion);
            }
        }

        @Override
        public int getActionId() {
            // Resource id of the action in the app's navigation graph; navigating with it selects
            // the destination.
            return R.id.action_scheduleTemplateSelectFragment_to_scheduleTemplateFragment;
        }

        public ScheduleTemplate getScheduleTemplate() {
            return (ScheduleTemplate) this.arguments.get("scheduleTemplate");
        }

        public String getTemplateName() {
            return (String) this.arguments.get("templateName");
        }

        public int getTemplatePosition() {
            // The value was stored from an int, so unboxing here never meets null.
            return (Integer) this.arguments.get("templatePostion");
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            } else if (object != null && this.getClass() == object.getClass()) {
                ScheduleTemplateSelectFragmentDirections.ActionToScheduleTemplateFragment that = (ScheduleTemplateSelectFragmentDirections.ActionToScheduleTemplateFragment) object;
                if (this.arguments.containsKey("templateName") != that.arguments.containsKey("templateName")) {
                    return false;
                } else if (this.getTemplateName() != null ? !this.getTemplateName().equals(that.getTemplateName()) : that.getTemplateName() != null) {
                    return false;
                } else if (this.arguments.containsKey("scheduleTemplate") != that.arguments.containsKey("scheduleTemplate")) {
                    return false;
                } else if (this.getScheduleTemplate() != null ? !this.getScheduleTemplate().equals(that.getScheduleTemplate()) : that.getScheduleTemplate() != null) {
                    return false;
                } else if (this.arguments.containsKey("templatePostion") != that.arguments.containsKey("templatePostion")) {
                    return false;
                } else if (this.getTemplatePosition() != that.getTemplatePosition()) {
                    return false;
                } else {
                    // The action id is a constant, so this last check always holds between two
                    // instances of this class.
                    return this.getActionId() == that.getActionId();
                }
            } else {
                return false;
            }
        }

        @Override
        public Bundle getArguments() {
            Bundle result = new Bundle();
            if (this.arguments.containsKey("templateName")) {
                result.putString("templateName", (String) this.arguments.get("templateName"));
            }

            if (this.arguments.containsKey("scheduleTemplate")) {
                ScheduleTemplate scheduleTemplate = (ScheduleTemplate) this.arguments.get("scheduleTemplate");
                // The interface test uses the declared class, so the branch depends only on
                // whether the template is null. A null template always goes through putParcelable,
                // because Parcelable.class.cast(null) returns null without a type check.
                if (Parcelable.class.isAssignableFrom(ScheduleTemplate.class) || scheduleTemplate == null) {
                    result.putParcelable("scheduleTemplate", Parcelable.class.cast(scheduleTemplate));
                } else {
                    // Reached only when ScheduleTemplate is not Parcelable. It must then be
                    // Serializable, or building the arguments throws.
                    if (!Serializable.class.isAssignableFrom(ScheduleTemplate.class)) {
                        throw new UnsupportedOperationException(ScheduleTemplate.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
                    }

                    result.putSerializable("scheduleTemplate", Serializable.class.cast(scheduleTemplate));
                }
            }

            if (this.arguments.containsKey("templatePostion")) {
                result.putInt("templatePostion", (Integer) this.arguments.get("templatePostion"));
            }

            return result;
        }

        @Override
        public int hashCode() {
            int result = 1;
            // Uses the same fields as equals in the same order, plus the action id, so equal
            // instances get equal hashes. A null name or template adds 0.
            result = 31 * result + (this.getTemplateName() != null ? this.getTemplateName().hashCode() : 0);
            result = 31 * result + (this.getScheduleTemplate() != null ? this.getScheduleTemplate().hashCode() : 0);
            result = 31 * result + this.getTemplatePosition();
            result = 31 * result + this.getActionId();
            return result;
        }

        @Override
        public String toString() {
            return "ActionScheduleTemplateSelectFragmentToScheduleTemplateFragment(actionId=" + this.getActionId() + "){templateName=" + this.getTemplateName() + ", scheduleTemplate=" + this.getScheduleTemplate() + ", templatePostion=" + this.getTemplatePosition() + "}";
        }
    }
}
