/*
 * Describes one device found during discovery, with its address, assignment, status, name and
 * index. Devices sort by deviceIndex. Two devices are equal only when both deviceIndex and address
 * match.
 */
package com.zaltatro.rainbirdlib.model;

import com.zaltatro.rainbirdlib.universal.UniversalConstants;

public class DiscoveryDevice implements Comparable<DiscoveryDevice> {
    public int address;
    public UniversalConstants.DiscoveryDeviceType assignment;
    public UniversalConstants.DeviceStatusType status;
    public String name;
    public int deviceIndex;

    @Override
    public int compareTo(DiscoveryDevice other) {
        // Negative when this index is lower, so sorting puts devices in ascending deviceIndex
        // order.
        return deviceIndex - other.deviceIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DiscoveryDevice that = (DiscoveryDevice) o;

        if (deviceIndex != that.deviceIndex) return false;
        return address == that.address;
    }

    @Override
    public int hashCode() {
        // Combines the same two fields equals compares, e.g. index 2 and address 7 give 31 * 2 + 7
        // = 69.
        return 31 * deviceIndex + address;
    }
}
