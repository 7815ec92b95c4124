/*
 * Builds the navigation action from the bottom-nav screen to the add-program screen, carrying
 * seven arguments. toAddProgram creates an AddProgramAction, whose constructor rejects null
 * reference arguments and stores all seven values in a map keyed by argument name. getArguments
 * later copies that map into a Bundle with typed puts, and getActionId names the navigation
 * action. The getters, equals, hashCode and toString all read the same map. The key strings,
 * including "program_id" and "programeNameArray", must match the names the destination reads from
 * the Bundle.
 */
package com.zaltatro.ui;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.zaltatro.R;
import com.zaltatro.schedule.ScheduleTemplate;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;

public abstract class BottomNavFragmentDirections {
	/**
	 * A static factory that passes its arguments unchanged to the private constructor. That
	 * constructor throws IllegalArgumentException if the program name, template name, schedule
	 * template or name array is null.
	 */
	@NonNull
	public static BottomNavFragmentDirections.AddProgramAction toAddProgram(@NonNull String programName, @NonNull String templateName, long program_id, @NonNull ScheduleTemplate scheduleTemplate, boolean isEditing, int templateNumber, @NonNull String[] programeNameArray) {
		return new BottomNavFragmentDirections.AddProgramAction(programName, templateName, program_id, scheduleTemplate, isEditing, templateNumber, programeNameArray);
	}

	public static class AddProgramAction implements NavDirections {
		/**
		 * Maps each argument name to its value. Primitives are stored boxed as Long, Boolean and
		 * Integer, and the getters and getArguments cast them back to those exact types.
		 */
		private final HashMap arguments;

		/**
		 * The null checks run in parameter order, so the first null among programName,
		 * templateName, scheduleTemplate and programeNameArray is the one reported. The primitive
		 * arguments cannot be null and are stored without a check.
		 */
		private AddProgramAction(@NonNull String programName, @NonNull String templateName, long program_id, @NonNull ScheduleTemplate scheduleTemplate, boolean isEditing, int templateNumber, @NonNull String[] programeNameArray) {
			this.arguments = new HashMap();
			if (programName == null) {
				throw new IllegalArgumentException("Argument \"programName\" is marked as non-null but was passed a null value.");
			} else {
				this.arguments.put("programName", programName);
				if (templateName == null) {
					throw new IllegalArgumentException("Argument \"templateName\" is marked as non-null but was passed a null value.");
				} else {
					this.arguments.put("templateName", templateName);
					this.arguments.put("program_id", program_id);
					if (scheduleTemplate == null) {
						throw new IllegalArgumentException("Argument \"scheduleTemplate\" is marked as non-null but was passed a null value.");
					} else {
						this.arguments.put("scheduleTemplate", scheduleTemplate);
						this.arguments.put("isEditing", isEditing);
						this.arguments.put("templateNumber", templateNumber);
						if (programeNameArray == null) {
							throw new IllegalArgumentException("Argument \"programeNameArray\" is marked as non-null but was passed a null value.");
						} else {
							// The caller's array reference is stored, so later changes to that
							// array show up in this action's arguments.
							this.arguments.put("programeNameArray", programeNameArray);
						}
					}
				}
			}
		}

		@NonNull
		@Override
		public Bundle getArguments() {
			Bundle __result = new Bundle();
			if (this.arguments.containsKey("programName")) {
				String programName = (String)this.arguments.get("programName");
				__result.putString("programName", programName);
			}

			if (this.arguments.containsKey("templateName")) {
				String templateName = (String)this.arguments.get("templateName");
				__result.putString("templateName", templateName);
			}

			if (this.arguments.containsKey("program_id")) {
				long program_id = (Long)this.arguments.get("program_id");
				__result.putLong("program_id", program_id);
			}

			if (this.arguments.containsKey("scheduleTemplate")) {
				ScheduleTemplate scheduleTemplate = (ScheduleTemplate)this.arguments.get("scheduleTemplate");
				// The test is made on the class, not the value, so a null template also takes this
				// branch. Parcelable.class.cast(null) returns null, so the null is stored under
				// the key.
				if (Parcelable.class.isAssignableFrom(ScheduleTemplate.class) || scheduleTemplate == null) {
					__result.putParcelable("scheduleTemplate", Parcelable.class.cast(scheduleTemplate));
				} else {
					// Reaching this throw means ScheduleTemplate implements neither Parcelable
					// nor Serializable and cannot be passed in a Bundle.
					if (!Serializable.class.isAssignableFrom(ScheduleTemplate.class)) {
						throw new UnsupportedOperationException(ScheduleTemplate.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
					}

					// Only reached when ScheduleTemplate is Serializable but not Parcelable.
					__result.putSerializable("scheduleTemplate", Serializable.class.cast(scheduleTemplate));
				}
			}

			if (this.arguments.containsKey("isEditing")) {
				boolean isEditing = (Boolean)this.arguments.get("isEditing");
				__result.putBoolean("isEditing", isEditing);
			}

			if (this.arguments.containsKey("templateNumber")) {
				int templateNumber = (Integer)this.arguments.get("templateNumber");
				__result.putInt("templateNumber", templateNumber);
			}

			if (this.arguments.containsKey("programeNameArray")) {
				String[] programeNameArray = (String[])this.arguments.get("programeNameArray");
				__result.putStringArray("programeNameArray", programeNameArray);
			}

			return __result;
		}

		@Override
		public int getActionId() {
			// The generated resource id of this action in the navigation graph.
			return R.id.action_bottomNavFragment_to_addProgramFragment;
		}

		@NonNull
		public String getProgramName() {
			return (String)this.arguments.get("programName");
		}

		@NonNull
		public String getTemplateName() {
			return (String)this.arguments.get("templateName");
		}

		public long getProgramId() {
			// Unboxes the stored Long; this relies on the constructor having put every key.
			return (Long)this.arguments.get("program_id");
		}

		@NonNull
		public ScheduleTemplate getScheduleTemplate() {
			return (ScheduleTemplate)this.arguments.get("scheduleTemplate");
		}

		public boolean isEditing() {
			return (Boolean)this.arguments.get("isEditing");
		}

		public int getTemplateNumber() {
			return (Integer)this.arguments.get("templateNumber");
		}

		@NonNull
		public String[] getProgramNameArray() {
			// Reads the key spelled "programeNameArray", the same spelling used in the constructor
			// and the Bundle.
			return (String[])this.arguments.get("programeNameArray");
		}

		@Override
		public boolean equals(Object object) {
			if (this == object) {
				return true;
			}
			if (object == null || this.getClass() != object.getClass()) {
				return false;
			}
			BottomNavFragmentDirections.AddProgramAction that = (BottomNavFragmentDirections.AddProgramAction)object;
			if (this.arguments.containsKey("programName") != that.arguments.containsKey("programName")) {
				return false;
			}

			if (this.getProgramName() != null ? !this.getProgramName().equals(that.getProgramName()) : that.getProgramName() != null) {
				return false;
			}

			if (this.arguments.containsKey("templateName") != that.arguments.containsKey("templateName")) {
				return false;
			}

			if (this.getTemplateName() != null ? !this.getTemplateName().equals(that.getTemplateName()) : that.getTemplateName() != null) {
				return false;
			}

			if (this.arguments.containsKey("program_id") != that.arguments.containsKey("program_id")) {
				return false;
			}

			if (this.getProgramId() != that.getProgramId()) {
				return false;
			}

			if (this.arguments.containsKey("scheduleTemplate") != that.arguments.containsKey("scheduleTemplate")) {
				return false;
			}

			if (this.getScheduleTemplate() != null ? !this.getScheduleTemplate().equals(that.getScheduleTemplate()) : that.getScheduleTemplate() != null) {
				return false;
			}

			if (this.arguments.containsKey("isEditing") != that.arguments.containsKey("isEditing")) {
				return false;
			}

			if (this.isEditing() != that.isEditing()) {
				return false;
			}

			if (this.arguments.containsKey("templateNumber") != that.arguments.containsKey("templateNumber")) {
				return false;
			}

			if (this.getTemplateNumber() != that.getTemplateNumber()) {
				return false;
			}

			if (this.arguments.containsKey("programeNameArray") != that.arguments.containsKey("programeNameArray")) {
				return false;
			}

			// String[].equals is reference identity, so two actions match here only when they hold
			// the same array instance.
			if (this.getProgramNameArray() != null ? !this.getProgramNameArray().equals(that.getProgramNameArray()) : that.getProgramNameArray() != null) {
				return false;
			}

			return this.getActionId() == that.getActionId();
		}

		@Override
		public int hashCode() {
			// Combines the same fields equals checks with the usual multiply-by-31 step. The long
			// id is folded with XOR of its high and low 32 bits, so an id of 5 contributes 5. The
			// array contributes Arrays.hashCode of its contents.
			int result = 1;
			result = 31 * result + (this.getProgramName() != null ? this.getProgramName().hashCode() : 0);
			result = 31 * result + (this.getTemplateName() != null ? this.getTemplateName().hashCode() : 0);
			result = 31 * result + (int)(this.getProgramId() ^ this.getProgramId() >>> 32);
			result = 31 * result + (this.getScheduleTemplate() != null ? this.getScheduleTemplate().hashCode() : 0);
			result = 31 * result + (this.isEditing() ? 1 : 0);
			result = 31 * result + this.getTemplateNumber();
			result = 31 * result + Arrays.hashCode(this.getProgramNameArray());
			result = 31 * result + this.getActionId();
			return result;
		}

		@Override
		public String toString() {
			// The array is concatenated directly, so it prints as its identity string rather than
			// its elements.
			return "ActionBottomNavFragmentToAddProgramFragment(actionId=" + this.getActionId() + "){programName=" + this.getProgramName() + ", templateName=" + this.getTemplateName() + ", programId=" + this.getProgramId() + ", scheduleTemplate=" + this.getScheduleTemplate() + ", isEditing=" + this.isEditing() + ", templateNumber=" + this.getTemplateNumber() + ", programeNameArray=" + this.getProgramNameArray() + "}";
		}
	}
}
