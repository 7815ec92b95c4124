/*
 * A named, orderable group that holds controllers and, in a separate list, controller stubs. Both
 * lists are created lazily, so their getters never return null.
 */
package com.zaltatro.rainbirdlib.model;

import java.util.ArrayList;

public class RBGroup extends RBOrderedModel {
    private String name;

    private ArrayList<RBController> controllers;

    private ArrayList<RBControllerStub> controllerStubs;

    /**
     * There is no duplicate check, so the same controller, or another with its id, can be added
     * twice.
     */
    public void addController(RBController controller) {
        getControllers().add(controller);
    }

    public boolean containsController(long id) {
        for (RBController controller : getControllers()) {
            if (controller.getId() == id) {
                return true;
            }
        }
        return false;
    }

    public ArrayList<RBController> getControllers() {
        if (controllers == null) {
            controllers = new ArrayList<>();
        }
        return controllers;
    }

    public String getName() {
        return name;
    }

    public ArrayList<RBControllerStub> getRBControllerStubs() {
        if (controllerStubs == null) {
            controllerStubs = new ArrayList<>();
        }
        return controllerStubs;
    }

    public void removeController(RBController controller) {
        // Iterates over a copy so that removing from the live list does not throw
        // ConcurrentModificationException; every entry whose id matches is removed, not just the
        // first.
        for (RBController c : new ArrayList<>(this.getControllers())) {
            if (c.getId() == controller.getId()) {
                getControllers().remove(c);
            }
        }
    }

    /**
     * The stub list is not kept in step with the controller list.
     */
    public void setControllerStubs(ArrayList<RBControllerStub> controllerStubs) {
        this.controllerStubs = controllerStubs;
    }

    public void setControllers(ArrayList<RBController> controllers) {
        this.controllers = controllers;
    }

    public void setName(String name) {
        this.name = name;
    }
}
