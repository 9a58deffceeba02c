/*
 * Holds the BLE identifiers and helper routines used for Vians locks. parseDeviceInfo decides from
 * raw scan-record bytes whether an advertiser is such a lock and in which mode. The password and
 * key getters pull string values out of a DeviceCommand's actions by numeric type and throw
 * DeviceException on missing values or wrong lengths. The remaining static helpers clean
 * fingerprint names, create and check keys and key indices, and patch fingerprint indices into
 * commands in place. The only state is a set of public static values, some of them non-final,
 * which the index checks read at call time.
 */
package com.renrivo.labs.vianslock;

import android.os.ParcelUuid;

import com.renrivo.labs.deviceControlLibrary.DeviceBle.ScanRecordSegment;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandBundle;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil;
import com.renrivo.labs.vianslock.ViansLockState.ViansLockAdvertisingData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ViansLockUtil {

	private static final String TAG = BaseUtil.createTag(ViansLockUtil.class);

	// //////////////////////////////////////////////////////////////////////////////////////////////////////////
	// CONSTANTS
	public static final ParcelUuid serviceUuidDevice = ParcelUuid.fromString("000018f0-0000-1000-8000-00805f9b34fb");
	/**
	 * The read and notify characteristic constants below hold the same UUID, 00002af0.
	 */
	public static final ParcelUuid writeCharacteristicDevice = ParcelUuid.fromString("00002af1-0000-1000-8000-00805f9b34fb");
	public static final ParcelUuid readCharacteristicDevice = ParcelUuid.fromString("00002af0-0000-1000-8000-00805f9b34fb");
	public static final ParcelUuid notifyCharacteristicDevice = ParcelUuid.fromString("00002af0-0000-1000-8000-00805f9b34fb");
	/**
	 * The first vendor-data byte selects the mode, 'X' for normal and 'Y' for pairing, and
	 * parseDeviceInfo rejects any other value.
	 */
	public static final byte MODE_NORMAL = (byte) 'X';
	public static final byte MODE_PAIRING = (byte) 'Y';
	public static final byte LENGTH_KEY_INDEX = (byte) 6;
	/**
	 * parseDeviceInfo requires the vendor data to be exactly these lengths, 10 bytes in normal
	 * mode and 6 in pairing mode, not merely at least these lengths.
	 */
	public static final byte MIN_LENGTH_NORMAL_MODE = (byte) 10;
	public static final byte MIN_LENGTH_PAIRING_MODE = (byte) 6;
	public static final String chineseFingerprintName = "\u6307\u7eb9";

	/**
	 * These are not final, so validateKeyIndex and increaseFingerprintIndex use whatever value is
	 * set at call time; with the default, indices 0 to 128 inclusive pass validation.
	 */
	public static int maxFingerprintIndex = 128;
	public static int lengthFingerprintName = 10;
	public static int requiredFingerprintLearningCount = 3;
	public static int maxLengthFingerprintNameToSet = 8;
	public static String ownPrefixFingerprintName = "%)";

	// //////////////////////////////////////////////////////////////////////////////////////////////////////////
	// VARIABLES

	public static final List<ParcelUuid> notifyCharacteristics = new ArrayList<ParcelUuid>() {
		{
			// This is the instance initializer of an anonymous ArrayList subclass, so the list
			// starts out holding the single notify UUID.
			add(notifyCharacteristicDevice);
		}
	};

	// //////////////////////////////////////////////////////////////////////////////////////////////////////////
	// GSON-related
	static void registerGsonTypeAdapters() {
		// Registers no adapters itself; it only delegates to BaseUtil.rebuildPrettyGson.
		BaseUtil.rebuildPrettyGson();
	}

	/**
	 * Check if the advertising data (which is just a byte array) fits to Vians-Lock (i.e. if our
	 * app can work with this device).
	 *
	 * @param data the AdvertisingData data to check (as byte array)
	 * @return the "deviceInfo" object or null
	 */
	public static ViansLockAdvertisingData parseDeviceInfo(byte[] data) {
		try {
			// A record with fewer than three segments is treated as not a lock before any content
			// is examined.
			ScanRecordSegment[] segments = BaseUtil.extractScanRecordSegments(data);
			if (segments.length <= 2) {
				return null;
			}
			byte[] vendorData = null;
			byte[] serviceData = null;
			// Segments are read in order, and the checks run as soon as both a type -1 and a type
			// 0x03 segment have been seen, so any later segments are ignored; if the loop ends
			// without both, the method falls through to return null.
			for (ScanRecordSegment seg : segments) {
				if (seg.getType() == -1) {
					vendorData = seg.getValue();
				} else if (seg.getType() == 0x03) {
					serviceData = seg.getValue();
				}
				if (vendorData != null && serviceData != null) {
					if (vendorData.length < MIN_LENGTH_PAIRING_MODE) {
						return null;
					}
					boolean isModeNormal = vendorData[0] == MODE_NORMAL;
					boolean isModePairing = vendorData[0] == MODE_PAIRING;
					if (!isModeNormal && !isModePairing) {
						return null;
					}
					if (vendorData[1] != (byte) 0x00) {
						return null;
					}
					if (serviceData.length < 2) {
						return null;
					}
					// AD type 0x03 lists 16-bit service UUIDs in little-endian order, so the bytes
					// F0 18 mean 0x18F0, the short form of serviceUuidDevice.
					if (serviceData[0] != (byte) 0xF0 || serviceData[1] != (byte) 0x18) {
						return null;
					}
					// For example, 'X' with 6 bytes passes the 6-byte minimum above but fails the
					// normal-mode check below, and 'Y' with 10 bytes fails here.
					if (isModePairing && vendorData.length != MIN_LENGTH_PAIRING_MODE) {
						LogUtil.Companion.w(TAG, "vians lock not accepted, isPairing but " +
								"vendorData.length != MIN_LENGTH_PAIRING_MODE (" +
								vendorData.length + " != " + MIN_LENGTH_PAIRING_MODE + ")");
						return null;
					}
					if (isModeNormal && vendorData.length != MIN_LENGTH_NORMAL_MODE) {
						LogUtil.Companion.w(TAG, "vians lock not accepted, isModeNormal but " +
								"vendorData.length != MIN_LENGTH_NORMAL_MODE (" +
								vendorData.length + " != " + MIN_LENGTH_NORMAL_MODE + ")");
						return null;
					}
					// Only the pairing flag is carried over from the advertisement.
					ViansLockAdvertisingData advertisingData = new ViansLockAdvertisingData(isModePairing);
					return advertisingData;
				}
			}
		} catch (Exception e) {
			// Any exception thrown during parsing is logged and turned into a null result.
			LogUtil.Companion.w(TAG, e, "failed to check if is vians-lock");
		}
		return null;
	}

	/**
	 * Reads the action of type 300 and accepts only a value of exactly six characters; a missing
	 * value and a wrong length both throw INVALID_PASSWORD.
	 */
	public static String getPassword(DeviceCommand deviceCommand) throws DeviceException {
		String password = getUsePasswordValue(deviceCommand);
		if (password == null) {
			throw new DeviceException(ProgressErrorType.INVALID_PASSWORD, "password is missing.");
		}
		if (password.length() != 6) {
			throw new DeviceException(ProgressErrorType.INVALID_PASSWORD, "password length is not 6");
		}
		return password;
	}

	/**
	 * Applies the same rule as getPassword, but to the action of type 302.
	 */
	public static String getNewPassword(DeviceCommand deviceCommand) throws DeviceException {
		String password = getNewPasswordValue(deviceCommand);
		if (password == null) {
			throw new DeviceException(ProgressErrorType.INVALID_PASSWORD, "new password is missing.");
		}
		if (password.length() != 6) {
			throw new DeviceException(ProgressErrorType.INVALID_PASSWORD, "new password length is not 6");
		}
		return password;
	}

	/**
	 * Accepts only exactly 24 characters, the length getRandomKey produces; anything else throws
	 * INVALID_UNLOCK_KEY.
	 */
	public static String getKey(DeviceCommand deviceCommand) throws DeviceException {
		String key = getUseKeyValue(deviceCommand);
		if (key == null) {
			throw new DeviceException(ProgressErrorType.INVALID_UNLOCK_KEY, "key is missing.");
		}
		if (key.length() != 24) {
			throw new DeviceException(ProgressErrorType.INVALID_UNLOCK_KEY, "key-length is not 24");
		}
		return key;
	}

	public static String getUsePasswordValue(DeviceCommand deviceCommand) {
		return getValueOfActionType(deviceCommand, 300);
	}

	public static String getNewPasswordValue(DeviceCommand deviceCommand) {
		return getValueOfActionType(deviceCommand, 302);
	}

	public static String getUseKeyValue(DeviceCommand deviceCommand) {
		return getValueOfActionType(deviceCommand, 301);
	}

	public static String getNewKeyValue(DeviceCommand deviceCommand) {
		return getValueOfActionType(deviceCommand, 303);
	}

	/**
	 * Returns the string value of the first action whose type matches, so later duplicates are
	 * ignored; returns null when no action matches.
	 */
	private static String getValueOfActionType(DeviceCommand deviceCommand, int type) {
		for (DeviceAction deviceAction : deviceCommand.getActions()) {
			if (deviceAction.getType() == type) {
				return deviceAction.getStringValue();
			}
		}
		return null;
	}

	/**
	 * Strips the own prefix once from the start, removes every NUL character, replaces each
	 * chineseFingerprintName with "Fingerabdruck " and trims, so "%)Door\0\0\0" becomes "Door".
	 */
	public static String translateFingerprintNameAndTrim(String name) {
		if (null == name) {
			return null;
		}
		String translatedName = name;
		if (name.startsWith(ownPrefixFingerprintName)) {
			translatedName = translatedName.substring(ownPrefixFingerprintName.length());
		}
		translatedName = translatedName.replace("\0", "");
		translatedName = translatedName.replace(chineseFingerprintName, "Fingerabdruck ");
		return translatedName.trim();
	}

	public static String getRandomKey() {
		// Without its four dashes a UUID string is 32 hex digits; the first 24 are kept and
		// upper-cased, giving 24 characters from 0-9 and A-F.
		return UUID.randomUUID().toString().replace("-", "").substring(0, 24).toUpperCase();
	}

	/**
	 * A null index is reported as UNHANDLED_EXCEPTION, while an out-of-range index is
	 * INVALID_PARAMETER; the valid range is 0 to maxFingerprintIndex inclusive.
	 */
	public static void validateKeyIndex(Integer keyIndex) throws DeviceException {
		if (keyIndex == null) {
			throw new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, "keyIndex, missing");
		}
		if (keyIndex < 0) {
			throw new DeviceException(ProgressErrorType.INVALID_PARAMETER, "keyIndex is invalid (keyIndex: " + keyIndex + ")");
		}
		if (keyIndex > maxFingerprintIndex) {
			throw new DeviceException(ProgressErrorType.INVALID_PARAMETER, "keyIndex is too big (keyIndex: " + keyIndex + ").");
		}
	}

	/**
	 * Counts non-overlapping matches by resuming the search just after each hit, so "aaaa" with
	 * "aa" gives 2, not 3; null inputs or an empty substring give 0, which also keeps the loop
	 * from never advancing.
	 */
	public static int getOccurenceCount(String string, String subString) {
		int occurenceCount = 0;
		if (string != null && subString != null && subString.length() > 0) {
			int lastIndex = 0;
			while (lastIndex >= 0) {
				lastIndex = string.indexOf(subString, lastIndex);
				if (lastIndex >= 0) {
					occurenceCount++;
					lastIndex += subString.length();
				}
			}
		}
		return occurenceCount;
	}

	public static String getLockId(DeviceCommandBundle deviceCommandBundle) {
		return deviceCommandBundle.getCommand().getBooking().getDeviceId();
	}

	/**
	 * Returns the next index, or -1 when there is none: 127 gives 128, while 128 or null gives -1.
	 * Only the upper bound is checked, so -1 gives 0.
	 */
	public static int increaseFingerprintIndex(Integer fingerprintIndex) {
		if (fingerprintIndex == null || fingerprintIndex >= ViansLockUtil.maxFingerprintIndex) {
			return -1;
		}
		return fingerprintIndex + 1;
	}

	/**
	 * Changes the command in place: every type-314 action whose value is null or negative gets
	 * nextKeyIndex, and actions that already have a non-negative value keep it.
	 */
	public static void replaceIndexInUpdateFingerprintNameCommand(DeviceCommand command, int nextKeyIndex) {
		if (command != null && command.getActions() != null) {
			for (int i = 0; i < command.getActions().length; i++) {
				DeviceAction deviceAction = command.getActions()[i];
				if (deviceAction != null && deviceAction.getType() == 314) {
					if (deviceAction.getValue() == null || deviceAction.getValue() < 0) {
						LogUtil.Companion.v(TAG, "replaceIndexInUpdateFingerprintNameCommand, nextIndex: " + nextKeyIndex);
						deviceAction.setValue(nextKeyIndex);
					}
				}
			}
		}
	}

	/**
	 * Parses base 16 with an optional sign, so "1F" gives 31; Integer.parseInt throws
	 * NumberFormatException for non-hex input and for values above Integer.MAX_VALUE such as
	 * "FFFFFFFF".
	 */
	public static int hexStringToInt(String hexString) {
		return Integer.parseInt(hexString, 16);
	}
}
