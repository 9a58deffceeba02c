/*
 * Holds one level record (an int level, four boolean flags and nullable strings) as a Parcelable
 * so Android can pass it between components. The Parcel constructor and writeToParcel must handle
 * the fields in the same order, because a Parcel is read back sequentially with no field names.
 * CREATOR is what the framework calls to rebuild instances and typed arrays from a Parcel.
 */
package com.Renrivo.android.slitte.data.model

import android.os.Parcel
import android.os.Parcelable

data class WalletGreenPassCurrentLevel(
    val checkTime: String?,
    val endTime: String?,
    val level: Int,
    val text: String?,
    val isThreeG: Boolean,
    val isThreeGPlus: Boolean,
    val isTwoG: Boolean,
    val isTwoGPlus: Boolean,
    val testValidUntil: String?,
    val pcrTestValidUntil: String?,
) : Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel writes them; each boolean comes back from
     * one byte, and any nonzero byte becomes true.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readString(),
        parcel.readString(),
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(checkTime)
        parcel.writeString(endTime)
        parcel.writeInt(level)
        parcel.writeString(text)
        // Each flag is stored as a single byte, 1 for true and 0 for false, matching the byte
        // reads in the Parcel constructor.
        parcel.writeByte(if (isThreeG) 1 else 0)
        parcel.writeByte(if (isThreeGPlus) 1 else 0)
        parcel.writeByte(if (isTwoG) 1 else 0)
        parcel.writeByte(if (isTwoGPlus) 1 else 0)
        parcel.writeString(testValidUntil)
        parcel.writeString(pcrTestValidUntil)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR gives the outer class the static CREATOR field that Parcelable
     * unmarshalling looks up.
     */
    companion object CREATOR : Parcelable.Creator<WalletGreenPassCurrentLevel> {
        override fun createFromParcel(parcel: Parcel): WalletGreenPassCurrentLevel {
            return WalletGreenPassCurrentLevel(parcel)
        }

        override fun newArray(size: Int): Array<WalletGreenPassCurrentLevel?> {
            return arrayOfNulls(size)
        }
    }
}
