/*
 * Reads a screen's three arguments (templateName, scheduleTemplate and templatePostion) out of a
 * Bundle and exposes them through typed getters. The constructor is private, so instances come
 * only from fromBundle. fromBundle checks the keys in a fixed order and throws on the first
 * missing key or on a null name, so a returned object always holds all three. equals, hashCode and
 * toString read the same map.
 */
package com.zaltatro.ui;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zaltatro.schedule.ScheduleTemplate;

import java.io.Serializable;
import java.util.HashMap;

public class ScheduleTemplateFragmentArgs {
   /**
    * Keyed by Bundle key. The position is stored under "templatePostion", the spelling the Bundle
    * uses.
    */
   private final HashMap arguments = new HashMap();

   private ScheduleTemplateFragmentArgs() {
   }

   @NonNull
   public static ScheduleTemplateFragmentArgs fromBundle(@NonNull Bundle bundle) {
      ScheduleTemplateFragmentArgs __result = new ScheduleTemplateFragmentArgs();
      // Gives the Bundle this class's loader so the ScheduleTemplate value can be unpacked.
      bundle.setClassLoader(ScheduleTemplateFragmentArgs.class.getClassLoader());
      // The keys are checked in the order templateName, scheduleTemplate, templatePostion, so a
      // Bundle missing several keys reports only the first of them.
      if (bundle.containsKey("templateName")) {
         String templateName;
         templateName = bundle.getString("templateName");
         if (templateName == null) {
            throw new IllegalArgumentException("Argument \"templateName\" is marked as non-null but was passed a null value.");
         } else {
            __result.arguments.put("templateName", templateName);
            if (bundle.containsKey("scheduleTemplate")) {
               // Checked at runtime because the Bundle can only carry ScheduleTemplate if it is
               // Parcelable or Serializable.
               if (Parcelable.class.isAssignableFrom(ScheduleTemplate.class) || Serializable.class.isAssignableFrom(ScheduleTemplate.class)) {
                  ScheduleTemplate scheduleTemplate;
                  // bundle.get returns an untyped object, and the cast throws ClassCastException
                  // if the stored value is not a ScheduleTemplate. A null template is accepted
                  // here, unlike a null name.
                  scheduleTemplate = (ScheduleTemplate)bundle.get("scheduleTemplate");
                  __result.arguments.put("scheduleTemplate", scheduleTemplate);
                  if (bundle.containsKey("templatePostion")) {
                     int templatePostion;
                     // getInt is called only after containsKey succeeds, so its default of 0 for a
                     // missing key is never what gets stored.
                     templatePostion = bundle.getInt("templatePostion");
                     __result.arguments.put("templatePostion", templatePostion);
                     return __result;
                  } else {
                     throw new IllegalArgumentException("Required argument \"templatePostion\" is missing and does not have an android:defaultValue");
                  }
               } else {
                  throw new UnsupportedOperationException(ScheduleTemplate.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
               }
            } else {
               throw new IllegalArgumentException("Required argument \"scheduleTemplate\" is missing and does not have an android:defaultValue");
            }
         }
      } else {
         throw new IllegalArgumentException("Required argument \"templateName\" is missing and does not have an android:defaultValue");
      }
   }

   @Nullable
   public ScheduleTemplate getScheduleTemplate() {
      return (ScheduleTemplate)this.arguments.get("scheduleTemplate");
   }

   @Nullable
   public String getTemplateName() {
      return (String)this.arguments.get("templateName");
   }

   public int getTemplatePosition() {
      // Unboxes the stored Integer; every instance built by fromBundle holds this key.
      return (Integer)this.arguments.get("templatePostion");
   }

   @Override
   public boolean equals(Object object) {
      if (this == object) {
         return true;
      }
      if (object == null || this.getClass() != object.getClass()) {
         return false;
      }
      ScheduleTemplateFragmentArgs that = (ScheduleTemplateFragmentArgs)object;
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

      // Both objects have passed the key-presence check, so the positions are compared as plain
      // ints.
      return this.getTemplatePosition() == that.getTemplatePosition();
   }

   @Override
   public int hashCode() {
      int result = 1;
      result = 31 * result + (this.getTemplateName() != null ? this.getTemplateName().hashCode() : 0);
      result = 31 * result + (this.getScheduleTemplate() != null ? this.getScheduleTemplate().hashCode() : 0);
      // The position enters the hash as its raw value; for example, position 3 adds 3 after the
      // earlier terms are multiplied by 31.
      result = 31 * result + this.getTemplatePosition();
      return result;
   }

   @Override
   public String toString() {
      return "ScheduleTemplateFragmentArgs{templateName=" + this.getTemplateName() + ", scheduleTemplate=" + this.getScheduleTemplate() + ", templatePostion=" + this.getTemplatePosition() + "}";
   }
}
