package com.Renrivo.android.slitte.data.model

import android.os.Parcel
import android.os.Parcelable

/**
 * One certificate of the green pass: the raw certificate text (the QR code's content), the dose,
 * and from when until when it is valid.
 */
data class WalletGreenPassVaccination(
    val rawCertificate: String?,
    val doseNumber: Int,
    val vaccinationDate: String?,
    val expirationTime: String?,
) : Parcelable {
    /**
     * Reads in the order writeToParcel writes.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(rawCertificate)
        parcel.writeInt(doseNumber)
        parcel.writeString(vaccinationDate)
        parcel.writeString(expirationTime)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<WalletGreenPassVaccination> {
        override fun createFromParcel(parcel: Parcel): WalletGreenPassVaccination {
            return WalletGreenPassVaccination(parcel)
        }

        override fun newArray(size: Int): Array<WalletGreenPassVaccination?> {
            return arrayOfNulls(size)
        }
    }
}
