/*
 * Carries a discovery status code and a progress percentage.
 */
package com.zaltatro.rainbirdlib.model;

public class DiscoveryProgressResponse {
    public int status;
    public int percent;
}
