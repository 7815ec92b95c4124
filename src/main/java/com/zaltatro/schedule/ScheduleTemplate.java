/*
 * Holds one named schedule template, made of a controller type, its programs and its stations, as
 * a Serializable bean. Gson maps its four fields to fixed JSON keys, and templates sort by name
 * regardless of case.
 */
package com.zaltatro.schedule;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.rainbirdlib.model.RBStation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

public class ScheduleTemplate implements Serializable, Comparable<ScheduleTemplate> {

    @Expose
    @SerializedName("controllerType")
    private ControllerType controllerType;

    /**
     * Package-private, and the getter returns this same list rather than a copy, so changes made
     * through either one reach the template.
     */
    @Expose
    @SerializedName("rbPrograms")
    ArrayList<RBProgram> rbPrograms;

    @Expose
    @SerializedName("stations")
    ArrayList<RBStation> stations;
    @Expose
    @SerializedName("templateName")
    private String templateName;

    public ControllerType getControllerType() {
        return controllerType;
    }

    public ArrayList<RBProgram> getRbPrograms() {
        return rbPrograms;
    }

    public ArrayList<RBStation> getStations() {
        return stations;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setControllerType(ControllerType controllerType) {
        this.controllerType = controllerType;
    }

    public void setRbPrograms(ArrayList<RBProgram> rbPrograms) {
        this.rbPrograms = rbPrograms;
    }

    public void setStations(ArrayList<RBStation> stations) {
        this.stations = stations;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    @Override
    public int compareTo(ScheduleTemplate template) {
        // Both names are lowercased with Locale.ROOT so the order does not depend on device
        // language. For example, "Garden" against "backyard" returns a positive value, so
        // "backyard" sorts first. A null name on either side throws NullPointerException.
        return this.getTemplateName().toLowerCase(Locale.ROOT).compareTo(template.getTemplateName().toLowerCase(Locale.ROOT));
    }
}
