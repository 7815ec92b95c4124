/*
 * Holds one page of discovery results: page number, device count and devices.
 */
package com.zaltatro.rainbirdlib.model;

import java.util.List;

public class DiscoveryResultsResponse {
    public int page;
    public int numDevices;
    public List<DiscoveryDevice> devices;
}
