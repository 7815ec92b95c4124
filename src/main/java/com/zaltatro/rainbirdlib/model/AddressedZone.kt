/*
 * Holds one discovered zone's device type, station, name, address and status, and passes it
 * between Android components as a Parcel. The companion Parceler writes the fields, and the
 * secondary constructor reads them back.
 */
package com.zaltatro.rainbirdlib.model

import android.os.Parcel
import android.os.Parcelable
import com.zaltatro.rainbirdlib.universal.UniversalConstants.DeviceStatusType
import com.zaltatro.rainbirdlib.universal.UniversalConstants.DiscoveryDeviceType
import kotlinx.parcelize.Parceler
import kotlinx.parcelize.Parcelize

@Parcelize
data class AddressedZone(
    var type: DiscoveryDeviceType,
    var station: String?,
    var name: String?,
    var address: String?,
    var status: DeviceStatusType,
) : Parcelable, Comparable<AddressedZone> {

    /**
     * Reads type, station, name, address and status in the same order that write puts them, so
     * changing one order means changing the other.
     */
    constructor(parcel: Parcel) : this(
        DiscoveryDeviceType.getByInt(parcel.readInt()),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        DeviceStatusType.getByInt(parcel.readInt())
    ) {
    }

    /**
     * Compare this instance with [other]. Return 0 if equal, < 0 if less than [other] and > 0 if
     * greater than [other].
     */
    override operator fun compareTo(other: AddressedZone): Int {
        // A null station counts as 0, and the comparison is numeric: "3" against "10" gives 3 - 10
        // = -7, so "3" sorts first.
        val a = this.station?.toInt() ?: 0
        val b = other.station?.toInt() ?: 0
        return a - b
    }

    companion object : Parceler<AddressedZone> {
        override fun create(parcel: Parcel): AddressedZone {
            return AddressedZone(parcel)
        }

        /**
         * The enums are written as their numericType ints and rebuilt with getByInt when the
         * Parcel is read.
         */
        override fun AddressedZone.write(parcel: Parcel, flags: Int) {
            parcel.writeInt(type.numericType)
            parcel.writeString(station)
            parcel.writeString(name)
            parcel.writeString(address)
            parcel.writeInt(status.numericType)
        }
    }
}
