/*
 * Holds a pass parsed by Gson, where the vaccination list is accepted under either JSON name, and
 * makes it Parcelable. The Parcel constructor reads the fields in the same order that
 * writeToParcel writes them, so both must change together. The QR code getter picks the current
 * vaccination certificate and builds an image request URL with that certificate's raw text as its
 * value. It returns null when no certificate qualifies.
 */
package com.Renrivo.android.slitte.data.model

import android.os.Parcel
import android.os.Parcelable

import com.Renrivo.android.slitte.util.TimeUtil
import com.google.gson.annotations.SerializedName

import java.net.URLEncoder

data class WalletGreenPass(val currentLevel: WalletGreenPassCurrentLevel?, val user: WalletGreenPassUser?, @SerializedName(value = "vaccinations", alternate = ["passVaccination"]) val vaccinations: ArrayList<WalletGreenPassVaccination>?, var userImagePath: String?, var qrCodeImagePath: String?, var qrCodeTestImagePath: String?, var qrCodePCRImagePath: String?, var qrCodeRecoveryImagePath: String?) : Parcelable {
	/**
	 * The list comes back untyped and is cast here, so its items must have been written as
	 * WalletGreenPassVaccination.
	 */
	constructor(parcel: Parcel) : this(parcel.readParcelable(WalletGreenPassCurrentLevel::class.java.classLoader), parcel.readParcelable(WalletGreenPassUser::class.java.classLoader), parcel.readArrayList(WalletGreenPassVaccination::class.java.classLoader) as ArrayList<WalletGreenPassVaccination>?, parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString())

	fun getGreenPassVaccinationQrCode(): String? {
		// The raw certificate is URL-encoded as UTF-8 so it can sit in the query string as one
		// parameter value.
		return getActiveVaccinationCertificate()?.rawCertificate?.let { String.format("https://qrcodes.example/qr-code-generator/v1.0/png?width=285&errorCorrection=M&icon=none&circle=0&value=%s", URLEncoder.encode(it, "utf-8")) }
	}

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeParcelable(currentLevel, flags)
		parcel.writeParcelable(user, flags)
		parcel.writeList(vaccinations)
		parcel.writeString(userImagePath)
		parcel.writeString(qrCodeImagePath)
		parcel.writeString(qrCodeTestImagePath)
		parcel.writeString(qrCodePCRImagePath)
		parcel.writeString(qrCodeRecoveryImagePath)
	}

	/**
	 * Only certificates with raw text that have started and are not expired qualify. Among those,
	 * a higher dose number wins. With equal doses, the one that expires later wins. For example,
	 * from doses 1, 2 and 2, where the third expires later than the second, the third is chosen.
	 */
	private fun getActiveVaccinationCertificate(): WalletGreenPassVaccination? {
		val newestVaccination: WalletGreenPassVaccination? = null

		// The property is copied to a local so the null check can smart-cast it.
		val vaccinations = vaccinations

		// With a null or empty list there is no candidate, so the result is null.
		if (vaccinations == null || vaccinations.isEmpty()) {
			return newestVaccination
		}

		/*
			search Certificate with highest doseNumber and longest expiration time,
			which hasStarted already and is not expired
		 */
		return vaccinations.fold(newestVaccination) { activeCertificate: WalletGreenPassVaccination?, vaccination: WalletGreenPassVaccination ->
			if (vaccination.rawCertificate != null
				&& TimeUtil.hasCertificateStarted(vaccination.vaccinationDate)
				&& !TimeUtil.isCertificateExpired(vaccination.expirationTime)
				&& (activeCertificate == null
						|| (activeCertificate.doseNumber <= vaccination.doseNumber
						&& (activeCertificate.doseNumber < vaccination.doseNumber
						|| activeCertificate.doseNumber == vaccination.doseNumber && TimeUtil.isExpireDateBefore(activeCertificate.expirationTime, vaccination.expirationTime))))) vaccination else activeCertificate
		}
	}

	override fun describeContents(): Int {
		return 0
	}

	/**
	 * Android finds this creator by the name CREATOR when it rebuilds passes from a Parcel.
	 */
	companion object CREATOR : Parcelable.Creator<WalletGreenPass> {
		override fun createFromParcel(parcel: Parcel): WalletGreenPass {
			return WalletGreenPass(parcel)
		}

		override fun newArray(size: Int): Array<WalletGreenPass?> {
			return arrayOfNulls(size)
		}
	}
}
