package com.Renrivo.android.slitte.data.model

import android.os.Parcel
import android.os.Parcelable

/**
 * The postal address of the green pass holder.
 */
data class WalletGreenPassUserAddress(
    val street: String?,
    val zip: String?,
    val city: String?,
    val country: String?,
) : Parcelable {
    /**
     * Reads in the order writeToParcel writes.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(street)
        parcel.writeString(zip)
        parcel.writeString(city)
        parcel.writeString(country)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<WalletGreenPassUserAddress> {
        override fun createFromParcel(parcel: Parcel): WalletGreenPassUserAddress {
            return WalletGreenPassUserAddress(parcel)
        }

        override fun newArray(size: Int): Array<WalletGreenPassUserAddress?> {
            return arrayOfNulls(size)
        }
    }
}
