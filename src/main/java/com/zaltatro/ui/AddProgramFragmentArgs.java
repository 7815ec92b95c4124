/*
 * Unpacks and checks the add-program screen's arguments from a Bundle and holds them as typed
 * values. fromBundle is the only way to build an instance. It reads seven keys in a fixed order,
 * stores each in a private map, and throws on the first one that is missing or, for object types,
 * null. The getters cast values back out of that map, and equals, hashCode and toString are built
 * from the same getters, so every instance carries all seven entries.
 */
package com.zaltatro.ui;

import android.os.Bundle;
import android.os.Parcelable;

import com.zaltatro.schedule.ScheduleTemplate;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;

public class AddProgramFragmentArgs {
    /**
     * Holds every argument under its Bundle key, with primitives boxed. A getter would throw on a
     * missing key when unboxing, but fromBundle never returns without all seven keys present.
     */
    private final HashMap arguments = new HashMap();

    /**
     * Private, so instances come only from fromBundle, which always fills the whole map.
     */
    private AddProgramFragmentArgs() {
    }

    /**
     * Checks keys in the order programName, templateName, program_id, scheduleTemplate, isEditing,
     * templateNumber, programeNameArray. A missing key throws IllegalArgumentException naming it,
     * and so does a present but null string, template or array. Example: a bundle holding only
     * programName and templateName fails at program_id, even though the later keys are absent too.
     */
    public static AddProgramFragmentArgs fromBundle(Bundle bundle) {
        AddProgramFragmentArgs result = new AddProgramFragmentArgs();
        // Sets the app's own class loader on the Bundle so that a parcelled ScheduleTemplate can
        // be unmarshalled when it is read.
        bundle.setClassLoader(AddProgramFragmentArgs.class.getClassLoader());
        if (bundle.containsKey("programName")) {
            String programNameG = bundle.getString("programName");
            // containsKey has already passed, so a null here means a null value was stored under
            // the key.
            if (programNameG == null) {
                throw new IllegalArgumentException("Argument \"programName\" is marked as non-null but was passed a null value.");
            } else {
                result.arguments.put("programName", programNameG);
                if (bundle.containsKey("templateName")) {
                    String templateNameG = bundle.getString("templateName");
                    if (templateNameG == null) {
                        throw new IllegalArgumentException("Argument \"templateName\" is marked as non-null but was passed a null value.");
                    } else {
                        result.arguments.put("templateName", templateNameG);
                        if (bundle.containsKey("program_id")) {
                            // getLong, getBoolean and getInt return primitives, so these three
                            // keys need no null check, only a presence check.
                            long programId = bundle.getLong("program_id");
                            result.arguments.put("program_id", programId);
                            if (!bundle.containsKey("scheduleTemplate")) {
                                throw new IllegalArgumentException("Required argument \"scheduleTemplate\" is missing and does not have an android:defaultValue");
                            } else if (Parcelable.class.isAssignableFrom(ScheduleTemplate.class) || Serializable.class.isAssignableFrom(ScheduleTemplate.class)) {
                                // The generic get plus a cast works whether the value was stored
                                // with putParcelable or putSerializable. A value of another type
                                // fails here with ClassCastException.
                                ScheduleTemplate scheduleTemplateG = (ScheduleTemplate) bundle.get("scheduleTemplate");
                                if (scheduleTemplateG == null) {
                                    throw new IllegalArgumentException("Argument \"scheduleTemplate\" is marked as non-null but was passed a null value.");
                                } else {
                                    result.arguments.put("scheduleTemplate", scheduleTemplateG);
                                    if (!bundle.containsKey("isEditing")) {
                                        throw new IllegalArgumentException("Required argument \"isEditing\" is missing and does not have an android:defaultValue");
                                    } else {
                                        boolean isEditing = bundle.getBoolean("isEditing");
                                        result.arguments.put("isEditing", isEditing);
                                        if (!bundle.containsKey("templateNumber")) {
                                            throw new IllegalArgumentException("Required argument \"templateNumber\" is missing and does not have an android:defaultValue");
                                        } else {
                                            int templateNumber = bundle.getInt("templateNumber");
                                            result.arguments.put("templateNumber", templateNumber);
                                            if (!bundle.containsKey("programeNameArray")) {
                                                throw new IllegalArgumentException("Required argument \"programeNameArray\" is missing and does not have an android:defaultValue");
                                            } else {
                                                // Only a null array is rejected; an empty array
                                                // passes and is stored as it is.
                                                String[] programeNameArray = bundle.getStringArray("programeNameArray");
                                                if (programeNameArray == null) {
                                                    throw new IllegalArgumentException("Argument \"programeNameArray\" is marked as non-null but was passed a null value.");
                                                } else {
                                                    result.arguments.put("programeNameArray", programeNameArray);
                                                    return result;
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                throw new UnsupportedOperationException(ScheduleTemplate.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
                            }
                        } else {
                            throw new IllegalArgumentException("Required argument \"program_id\" is missing and does not have an android:defaultValue");
                        }
                    }
                } else {
                    throw new IllegalArgumentException("Required argument \"templateName\" is missing and does not have an android:defaultValue");
                }
            }
        } else {
            throw new IllegalArgumentException("Required argument \"programName\" is missing and does not have an android:defaultValue");
        }
    }

    public boolean isEditing() {
        // Unboxes the stored Boolean, which cannot be null because fromBundle always stores this
        // key.
        return (Boolean) this.arguments.get("isEditing");
    }

    public long getProgramId() {
        // Unboxes the Long stored under program_id.
        return (Long) this.arguments.get("program_id");
    }

    public String getProgramName() {
        return (String) this.arguments.get("programName");
    }

    public String[] getProgramNameArray() {
        // Returns the stored array itself, so changes made to its elements show through this
        // object.
        return (String[]) this.arguments.get("programeNameArray");
    }

    @Override
    public boolean equals(Object object) {
        // Compares the fields in declaration order and stops at the first mismatch. For two
        // instances built by fromBundle, each pair of containsKey results always agrees, so the
        // value comparisons decide the outcome.
        if (this == object) {
            return true;
        } else if (object != null && this.getClass() == object.getClass()) {
            AddProgramFragmentArgs that = (AddProgramFragmentArgs) object;
            if (this.arguments.containsKey("programName") != that.arguments.containsKey("programName")) {
                return false;
            } else if (this.getProgramName() != null ? !this.getProgramName().equals(that.getProgramName()) : that.getProgramName() != null) {
                return false;
            } else if (this.arguments.containsKey("templateName") != that.arguments.containsKey("templateName")) {
                return false;
            } else if (this.getTemplateName() != null ? !this.getTemplateName().equals(that.getTemplateName()) : that.getTemplateName() != null) {
                return false;
            } else if (this.arguments.containsKey("program_id") != that.arguments.containsKey("program_id")) {
                return false;
            } else if (this.getProgramId() != that.getProgramId()) {
                return false;
            } else if (this.arguments.containsKey("scheduleTemplate") != that.arguments.containsKey("scheduleTemplate")) {
                return false;
            } else if (this.getScheduleTemplate() != null ? !this.getScheduleTemplate().equals(that.getScheduleTemplate()) : that.getScheduleTemplate() != null) {
                return false;
            } else if (this.arguments.containsKey("isEditing") != that.arguments.containsKey("isEditing")) {
                return false;
            } else if (this.isEditing() != that.isEditing()) {
                return false;
            } else if (this.arguments.containsKey("templateNumber") != that.arguments.containsKey("templateNumber")) {
                return false;
            } else if (this.getTemplateNumber() != that.getTemplateNumber()) {
                return false;
            } else if (this.arguments.containsKey("programeNameArray") != that.arguments.containsKey("programeNameArray")) {
                return false;
            } else {
                return this.getProgramNameArray() != null ? this.getProgramNameArray().equals(that.getProgramNameArray()) : that.getProgramNameArray() == null;
            }
        } else {
            return false;
        }
    }

    public ScheduleTemplate getScheduleTemplate() {
        return (ScheduleTemplate) this.arguments.get("scheduleTemplate");
    }

    public String getTemplateName() {
        return (String) this.arguments.get("templateName");
    }

    public int getTemplateNumber() {
        // Unboxes the Integer stored under templateNumber.
        return (Integer) this.arguments.get("templateNumber");
    }

    @Override
    public int hashCode() {
        // Folds the same seven fields as equals, in the same order, multiplying by 31 at each
        // step; a null object field adds 0.
        int result = 1;
        result = 31 * result + (this.getProgramName() != null ? this.getProgramName().hashCode() : 0);
        result = 31 * result + (this.getTemplateName() != null ? this.getTemplateName().hashCode() : 0);
        // The shift binds tighter than the XOR, so the high 32 bits are mixed into the low 32
        // before truncation. Example: an id of 0x100000002 gives 0x100000002 ^ 0x1 = 0x100000003,
        // which casts to 3.
        result = 31 * result + (int) (this.getProgramId() ^ this.getProgramId() >>> 32);
        result = 31 * result + (this.getScheduleTemplate() != null ? this.getScheduleTemplate().hashCode() : 0);
        // true adds 1 and false adds 0.
        result = 31 * result + (this.isEditing() ? 1 : 0);
        result = 31 * result + this.getTemplateNumber();
        // Arrays.hashCode hashes the array's elements and returns 0 for null.
        result = 31 * result + Arrays.hashCode(this.getProgramNameArray());
        return result;
    }

    @Override
    public String toString() {
        return "AddProgramFragmentArgs{programName=" + this.getProgramName() + ", templateName=" + this.getTemplateName() + ", programId=" + this.getProgramId() + ", scheduleTemplate=" + this.getScheduleTemplate() + ", isEditing=" + this.isEditing() + ", templateNumber=" + this.getTemplateNumber() + ", programeNameArray=" + this.getProgramNameArray() + "}";
    }
}
