/*
 * Holds one node's settings in public final fields that the constructor assigns once, with no
 * validation or defaults. cloudUrls keeps the caller's list reference, so its contents are only as
 * fixed as that list. toString reports every field except the license key, whose value it never
 * reads.
 */
package com.briraria.agent;

import java.util.List;

/**
 * Immutable configuration for a server node.
 */
public final class NodeConfig {

    public final String nodeId;
    public final String group;
    public final String localIp;
    public final int localPort;
    public final List<String> cloudUrls;  // ordered list of cloud endpoints
    public final boolean isDefault;
    public final String model;
    /**
     * A boxed Long, so it may be null, which toString prints as "null".
     */
    public final Long paramCount;
    public final String licenseKey;        // masked in toString()

    public NodeConfig(String nodeId, String group, String localIp, int localPort,
                      List<String> cloudUrls, boolean isDefault, String model, Long paramCount,
                      String licenseKey) {
        this.nodeId      = nodeId;
        this.group       = group;
        this.localIp     = localIp;
        this.localPort   = localPort;
        this.cloudUrls   = cloudUrls;
        this.isDefault   = isDefault;
        this.model       = model;
        this.paramCount  = paramCount;
        this.licenseKey  = licenseKey;
    }

    @Override
    public String toString() {
        // Eight arguments fill the eight placeholders; licenseKey is not among them.
        return String.format(
            "NodeConfig{nodeId=%s, group=%s, localIp=%s, localPort=%d, " +
            "cloudUrls=%s, isDefault=%b, model=%s, paramCount=%s, licenseKey=***}",
            nodeId, group, localIp, localPort, cloudUrls, isDefault, model, paramCount);
    }
}
