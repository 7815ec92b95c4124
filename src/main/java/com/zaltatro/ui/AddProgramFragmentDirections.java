/*
 * Builds navigation directions from the add-program screen to two destinations. One carries a
 * template name, a schedule template and a position. The other carries only the name and the
 * template. Each direction object keeps its arguments in a map keyed by argument name, and
 * getArguments copies them into a Bundle under the same key strings. The Bundle stores the
 * template as Parcelable or Serializable, decided at runtime. equals and hashCode cover argument
 * presence, argument values and the action id, so two directions built from equal arguments
 * compare equal.
 */
package com.zaltatro.ui;

import android.os.Bundle;
import android.os.Parcelable;

import com.zaltatro.R;
import com.zaltatro.schedule.ScheduleTemplate;

import java.io.Serializable;
import java.util.HashMap;

import androidx.navigation.NavDirections;

public abstract class AddProgramFragmentDirections {

    /**
     * Factory for the template-edit direction; a null templateName makes the constructor throw
     * IllegalArgumentException, while a null scheduleTemplate is accepted.
     */
    public static ActionToScheduleTemplate actionToScheduleTemplate(String templateName, ScheduleTemplate scheduleTemplate, int templatePostion) {
        return new ActionToScheduleTemplate(templateName, scheduleTemplate, templatePostion);
    }

    /**
     * Factory for the create-template direction; same null rules as the factory above, but no
     * position argument.
     */
    public static ActionToScheduleCreateTemplate actionToScheduleCreateTemplate(String templateName, ScheduleTemplate scheduleTemplate) {
        return new ActionToScheduleCreateTemplate(templateName, scheduleTemplate);
    }

    /**
     * Navigation direction to the schedule template destination, carrying name, template and
     * position.
     */
    public static class ActionToScheduleTemplate implements NavDirections {
        /**
         * Raw map from argument key to boxed value; the constructor always puts all three keys, so
         * the containsKey checks below are true for every instance built through the factory.
         */
        private final HashMap arguments = new HashMap();

        /**
         * Private, so instances only come from the static factory; templatePostion is autoboxed to
         * Integer when stored.
         */
        private ActionToScheduleTemplate(String templateName, ScheduleTemplate scheduleTemplate, int templatePostion) {
            if (templateName == null) {
                throw new IllegalArgumentException("Argument \"templateName\" is marked as non-null but was passed a null value.");
            } else {
                this.arguments.put("templateName", templateName);
                // A null template is still stored under its key, so containsKey stays true and
                // getArguments writes a null parcelable entry for it.
                this.arguments.put("scheduleTemplate", scheduleTemplate);
                this.arguments.put("templatePostion", templatePostion);
            }
        }

        public String getTemplateName() {
            return (String) this.arguments.get("templateName");
        }

        public ScheduleTemplate getScheduleTemplate() {
            return (ScheduleTemplate) this.arguments.get("scheduleTemplate");
        }

        /**
         * Unboxes the stored Integer; the key is always set by the constructor, so this does not
         * see a missing value.
         */
        public int getTemplatePosition() {
            return (Integer) this.arguments.get("templatePostion");
        }

        @Override
        public int getActionId() {
            return R.id.action_addProgramFragment_to_scheduleTemplateFragment;
        }

        @Override
        public Bundle getArguments() {
            // Each present argument is copied into a new Bundle on every call; the Bundle keys are
            // exactly the map keys, including the spelling "templatePostion".
            Bundle __result = new Bundle();
            if (this.arguments.containsKey("templateName")) {
                String templateName = (String) this.arguments.get("templateName");
                __result.putString("templateName", templateName);
            }

            if (this.arguments.containsKey("scheduleTemplate")) {
                ScheduleTemplate scheduleTemplate = (ScheduleTemplate) this.arguments.get("scheduleTemplate");
                // If ScheduleTemplate implements Parcelable, the value is stored as a parcelable;
                // a null value also takes this branch, since casting null succeeds. Otherwise it
                // is stored as Serializable, and if the type is neither, this call throws
                // UnsupportedOperationException.
                if (Parcelable.class.isAssignableFrom(ScheduleTemplate.class) || scheduleTemplate == null) {
                    __result.putParcelable("scheduleTemplate", Parcelable.class.cast(scheduleTemplate));
                } else {
                    if (!Serializable.class.isAssignableFrom(ScheduleTemplate.class)) {
                        throw new UnsupportedOperationException(ScheduleTemplate.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
                    }

                    __result.putSerializable("scheduleTemplate", Serializable.class.cast(scheduleTemplate));
                }
            }

            if (this.arguments.containsKey("templatePostion")) {
                int templatePostion = (Integer) this.arguments.get("templatePostion");
                __result.putInt("templatePostion", templatePostion);
            }

            return __result;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            } else if (object != null && this.getClass() == object.getClass()) {
                ActionToScheduleTemplate that = (ActionToScheduleTemplate) object;
                // Presence is compared before values, then values are compared null-safely with
                // equals; any mismatch returns false at once.
                if (this.arguments.containsKey("templateName") != that.arguments.containsKey("templateName")) {
                    return false;
                }
                if (this.getTemplateName() != null ? !this.getTemplateName().equals(that.getTemplateName()) : that.getTemplateName() != null) {
                    return false;
                }
                if (this.arguments.containsKey("scheduleTemplate") != that.arguments.containsKey("scheduleTemplate")) {
                    return false;
                }
                if (this.getScheduleTemplate() != null ? !this.getScheduleTemplate().equals(that.getScheduleTemplate()) : that.getScheduleTemplate() != null) {
                    return false;
                }
                if (this.arguments.containsKey("templatePostion") != that.arguments.containsKey("templatePostion")) {
                    return false;
                }
                // Position is a primitive int after unboxing, so it is compared with != rather
                // than equals.
                if (this.getTemplatePosition() != that.getTemplatePosition()) {
                    return false;
                }
                return this.getActionId() == that.getActionId();
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            int result = 1;
            // Hash is built from the same fields equals uses, with null counting as 0. For
            // example, with null name, null template, position 2 and action id A: 31, then 961,
            // then 29793, then 923583 + A.
            result = 31 * result + (this.getTemplateName() != null ? this.getTemplateName().hashCode() : 0);
            result = 31 * result + (this.getScheduleTemplate() != null ? this.getScheduleTemplate().hashCode() : 0);
            result = 31 * result + this.getTemplatePosition();
            result = 31 * result + this.getActionId();
            return result;
        }

        @Override
        public String toString() {
            return "ActionAddProgramFragmentToScheduleTemplateFragment(actionId=" + this.getActionId() + "){templateName=" + this.getTemplateName() + ", scheduleTemplate=" + this.getScheduleTemplate() + ", templatePostion=" + this.getTemplatePosition() + "}";
        }
    }

    /**
     * Navigation direction to the schedule create-template destination, carrying only name and
     * template.
     */
    public static class ActionToScheduleCreateTemplate implements NavDirections {
        private final HashMap arguments = new HashMap();

        private ActionToScheduleCreateTemplate(String templateName, ScheduleTemplate scheduleTemplate) {
            if (templateName == null) {
                throw new IllegalArgumentException("Argument \"templateName\" is marked as non-null but was passed a null value.");
            } else {
                this.arguments.put("templateName", templateName);
                // As in the other direction, a null template is still stored, so its key is
                // present.
                this.arguments.put("scheduleTemplate", scheduleTemplate);
            }
        }

        public String getTemplateName() {
            return (String) this.arguments.get("templateName");
        }

        public ScheduleTemplate getScheduleTemplate() {
            return (ScheduleTemplate) this.arguments.get("scheduleTemplate");
        }

        @Override
        public int getActionId() {
            return R.id.action_addProgramFragment_to_scheduleCreateTemplateFragment;
        }

        @Override
        public Bundle getArguments() {
            Bundle __result = new Bundle();
            if (this.arguments.containsKey("templateName")) {
                String templateName = (String) this.arguments.get("templateName");
                __result.putString("templateName", templateName);
            }

            if (this.arguments.containsKey("scheduleTemplate")) {
                ScheduleTemplate scheduleTemplate = (ScheduleTemplate) this.arguments.get("scheduleTemplate");
                // Same Parcelable-or-Serializable choice as the other direction, including the
                // exception when ScheduleTemplate is neither.
                if (Parcelable.class.isAssignableFrom(ScheduleTemplate.class) || scheduleTemplate == null) {
                    __result.putParcelable("scheduleTemplate", Parcelable.class.cast(scheduleTemplate));
                } else {
                    if (!Serializable.class.isAssignableFrom(ScheduleTemplate.class)) {
                        throw new UnsupportedOperationException(ScheduleTemplate.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
                    }

                    __result.putSerializable("scheduleTemplate", Serializable.class.cast(scheduleTemplate));
                }
            }

            return __result;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            } else if (object != null && this.getClass() == object.getClass()) {
                ActionToScheduleCreateTemplate that = (ActionToScheduleCreateTemplate) object;
                if (this.arguments.containsKey("templateName") != that.arguments.containsKey("templateName")) {
                    return false;
                }
                if (this.getTemplateName() != null ? !this.getTemplateName().equals(that.getTemplateName()) : that.getTemplateName() != null) {
                    return false;
                }
                if (this.arguments.containsKey("scheduleTemplate") != that.arguments.containsKey("scheduleTemplate")) {
                    return false;
                }
                if (this.getScheduleTemplate() != null ? !this.getScheduleTemplate().equals(that.getScheduleTemplate()) : that.getScheduleTemplate() != null) {
                    return false;
                }
                // With no position argument, equality ends with the action id after name and
                // template.
                return this.getActionId() == that.getActionId();
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            int result = 1;
            // Same 31-multiplier scheme as the other direction, but without a position term.
            result = 31 * result + (this.getTemplateName() != null ? this.getTemplateName().hashCode() : 0);
            result = 31 * result + (this.getScheduleTemplate() != null ? this.getScheduleTemplate().hashCode() : 0);
            result = 31 * result + this.getActionId();
            return result;
        }

        @Override
        public String toString() {
            return "ActionAddProgramFragmentToScheduleCreateTemplateFragment(actionId=" + this.getActionId() + "){templateName=" + this.getTemplateName() + ", scheduleTemplate=" + this.getScheduleTemplate() + "}";
        }
    }
}
