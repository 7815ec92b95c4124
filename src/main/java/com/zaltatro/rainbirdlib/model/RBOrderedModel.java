/*
 * Sorts models ascending by orderPriority: compareTo subtracts the other's priority, so 3 against
 * 5 yields -2 and 3 sorts first.
 */
package com.zaltatro.rainbirdlib.model;

public class RBOrderedModel extends RBDataModel implements Comparable<RBOrderedModel> {
    public int orderPriority;

    public int getOrderPriority() {
        return orderPriority;
    }

    @Override
    public int compareTo(RBOrderedModel another) {
        return getOrderPriority() - another.getOrderPriority();
    }

    public void setOrderPriority(int orderPriority) {
        this.orderPriority = orderPriority;
    }
}
