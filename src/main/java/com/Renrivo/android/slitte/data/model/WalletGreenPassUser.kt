/*
 * Holds a user profile as a Parcelable, including a nested address Parcelable and a nullable
 * gender. The Parcel constructor reads fields in the exact order writeToParcel writes them, so
 * adding or moving a field means changing both in step. Two derived accessors build values from
 * stored fields: a birthday reformatted through TimeUtil and an image URL built from personId.
 * CREATOR lets the framework rebuild instances and typed arrays from a Parcel.
 */
package com.Renrivo.android.slitte.data.model

import android.os.Parcel
import android.os.Parcelable
import com.Renrivo.android.slitte.util.TimeUtil

data class WalletGreenPassUser(
    val address: WalletGreenPassUserAddress?,
    val birthday: String?,
    val creationTime: String?,
    val email: String?,
    val firstName: String?,
    val lastName: String?,
    val fullName: String?,
    val nickname: String?,
    val gender: Int?,
    val personId: String?,
    val phoneMobile: String?,
    val verificationState: Int,
) : Parcelable {
    /**
     * The address is read with its own class loader so its CREATOR can be found. Gender goes
     * through readValue, so a written null comes back as null, and the as? cast turns any non-Int
     * value into null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable(WalletGreenPassUserAddress::class.java.classLoader),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
    ) {
    }

    /**
     * Returns null when birthday is null; otherwise returns whatever TimeUtil.parseBirthday gives
     * for the raw string.
     */
    val userBirthday: String?
        get() {
            birthday?.let {
                return TimeUtil.parseBirthday(it)
            }
            return null
        }

    /**
     * Puts personId into a fixed URL template that requests size 300.
     */
    fun getPersonImageUrl() = String.format("https://images.example/u/%s?size=300", personId)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeParcelable accepts a null address, which lets readParcelable return null on the
        // other side.
        parcel.writeParcelable(address, flags)
        parcel.writeString(birthday)
        parcel.writeString(creationTime)
        parcel.writeString(email)
        parcel.writeString(firstName)
        parcel.writeString(lastName)
        parcel.writeString(fullName)
        parcel.writeString(nickname)
        // writeValue is used instead of writeInt so that a null gender survives the round trip and
        // is not mistaken for a number.
        parcel.writeValue(gender)
        parcel.writeString(personId)
        parcel.writeString(phoneMobile)
        parcel.writeInt(verificationState)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<WalletGreenPassUser> {
        override fun createFromParcel(parcel: Parcel): WalletGreenPassUser {
            return WalletGreenPassUser(parcel)
        }

        override fun newArray(size: Int): Array<WalletGreenPassUser?> {
            return arrayOfNulls(size)
        }
    }
}
