/*
 * A value object holding an SSID, a signal level and a security type. Equality and hashing cover
 * all three fields, so the same SSID at a different waveLevel counts as a different network.
 * waveLevel has no getter and is seen only through equals, hashCode and toString.
 */
package com.zaltatro.common

class WifiNetwork(
    private val ssid: String,
    private val waveLevel: Int,
    private val securityType: String
) {
    fun getSsid(): String {
        return ssid
    }

    fun getSecurityType(): String {
        return securityType
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WifiNetwork) return false
        if (this.ssid != other.ssid) return false
        if (this.waveLevel != other.waveLevel) return false
        if (this.securityType != other.securityType) return false
        return true
    }

    override fun hashCode(): Int {
        var result = ssid.hashCode()
        // The fields are combined with the multiplier 31 in the same order equals compares them,
        // so equal objects always hash equally.
        result = 31 * result + waveLevel.hashCode()
        result = 31 * result + securityType.hashCode()
        return result
    }

    override fun toString(): String {
        return "Wifi(ssid=$ssid, waveLevel=$waveLevel, securityType=$securityType)"
    }
}
