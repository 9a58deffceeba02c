/*
 * Controls a Bluetooth LE lock as a module of the shared device-control framework. It tunes the
 * scan and reconnect settings, turns each queued action of the current command into one BLE write,
 * and feeds the notification chunks into the device's data object to decide when an action is
 * finished or has failed. The inherited currentCmdBundle holds the command, its action cursor and
 * the device, and every callback reads and advances it. Saving a fingerprint needs a next free
 * index, taken from a per-lock cache or from a fingerprint-list action inserted before it. List
 * and save responses, and the disconnect that follows a list, write back to that cache or advance
 * the command.
 */
package com.renrivo.labs.vianslock;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanRecord;
import android.os.ParcelUuid;

import com.renrivo.labs.deviceControlLibrary.Device;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleDevice;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.interfaces.CharacteristicActionCallback;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceConnectionState;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DisconnectCallback;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandBundle;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandSettings;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceData;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType;
import com.renrivo.labs.deviceControlLibrary.DeviceControlApp;
import com.renrivo.labs.deviceControlLibrary.DeviceControlModule;
import com.renrivo.labs.deviceControlLibrary.DeviceProgress;
import com.renrivo.labs.deviceControlLibrary.ModuleType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil;
import com.renrivo.labs.vianslock.ViansLockCmd.Enum.ViansLockActionType;
import com.renrivo.labs.vianslock.ViansLockCmd.ViansLockBleCommand;
import com.renrivo.labs.vianslock.ViansLockCmd.ViansLockBleWriteCommand;
import com.renrivo.labs.vianslock.ViansLockCmd.ViansLockReadCommand;
import com.renrivo.labs.vianslock.ViansLockState.ViansLockData;
import com.renrivo.loggerInterface.LogData;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Module to control ViansLock-devices. After initializing with the
 * constructor, use this like a singleton by calling getInstance with the same
 * parameters as for the constructor.
 */
public class ViansLockModule extends DeviceControlModule {

	private static final String TAG = BaseUtil.createTag(ViansLockModule.class);

	/**
	 * Singleton instance.
	 */
	private static ViansLockModule instance = null;

	/**
	 * Per-lock store of the next free fingerprint index, kept for the maximum cache time from the
	 * app settings. executeCurrentAction reads it, and the response handler writes it after a list
	 * or save response.
	 */
	private final ViansLockCache viansLockCache;

	/**
	 * Constructor.
	 */
	public ViansLockModule(final DeviceControlApp deviceControlApp, final ViansLockAppSettings appSettings, final DeviceCommandSettings defaultSettings) {
		super(ModuleType.ViansLock, deviceControlApp, appSettings, defaultSettings);
		viansLockCache = new ViansLockCache(appSettings.getMaxCacheTimeSavedViansLockFingerPrintsS());
		// Runs on every construction, including a direct call to the public constructor that
		// bypasses getInstance.
		ViansLockUtil.registerGsonTypeAdapters();
		// The static instance is overwritten here, so the module built most recently is the one
		// getInstance returns.
		instance = this;
		LogUtil.Companion.d(TAG, "ViansLockModule initialized");
	}

	/**
	 * Creates and returns the singleton instance of this module.
	 *
	 * @return this singleton instance
	 */
	public synchronized static ViansLockModule getInstance(final DeviceControlApp deviceControlApp, final ViansLockAppSettings appSettings, final DeviceCommandSettings defaultSettings) {
		// A new module is built only when none exists yet; otherwise the arguments are ignored and
		// the stored module is returned as it is.
		if (instance == null) {
			instance = new ViansLockModule(deviceControlApp, appSettings, defaultSettings);
		}
		return instance;
	}

	@Override
	public void destroy() {
		// Only delegates, so the static instance stays set and a later getInstance still returns
		// this module.
		super.destroy();
	}

	@Override
	public void onConnectionStateChanged(final DeviceProgress deviceProgress) {
		// The base class handles the state change first; the module reacts afterwards, using the
		// bundle's current command.
		super.onConnectionStateChanged(deviceProgress);
		switch (deviceProgress.getDevice().getConnectionState()) {
			case CONNECTED:
				// A fresh connection is reported to the framework as ready, for the BLE device of
				// the current bundle.
				onBleConnectionUpdate(ProgressType.ON_CONNECTION_READY, currentCmdBundle.getBleDevice());
				break;
			case DISCONNECTED:
				// A disconnect matters here only while an action is in progress.
				final DeviceAction currentActionEvalDisconnected = currentCmdBundle.getCommand().getCurrentAction();
				if (currentActionEvalDisconnected == null) {
					return;
				}

				// GET_SAVED_FINGERPRINT_LIST: mark the expected data as set, so a following SAVE_FINGERPRINT action can be started
				if (currentActionEvalDisconnected.getType() == 202) {
					currentActionEvalDisconnected.setExpectedDataWasSet(true);
					// Example: actions [202 at index 0, 311 at index 1] with index 0 current. 1 >
					// 0, so once the list action counts as finished the command moves on to saving
					// fingerprints. Without a later 311, nothing moves here.
					if (currentActionEvalDisconnected.isCompletelyFinished() && currentCmdBundle.getCommand().getActionIndex(311) > currentCmdBundle.getCommand().getCurrentActionIndex()) {
						try {
							LogUtil.Companion.w(TAG, "GET_SAVED_FINGERPRINT_LIST, disconnected received, start now with adding finger prints....");
							currentCmdBundle.switchToNextAction();
						} catch (final Exception e2) {
							LogUtil.Companion.w(TAG, "failed to switch to next action after disconnecting after GET_SAVED_FINGERPRINT_LIST");
							// Anything that is not already a DeviceException is wrapped as
							// unhandled, and the command ends.
							currentCmdBundle.finishProgress(e2 instanceof DeviceException ? (DeviceException) e2 : new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, "failed to switch to next action after disconnect", e2));
						}
					}
					// SAVE_FINGERPRINT: in case the device disconnected but not all fingerprints were learned, then this is an error-case.
				} else if (currentActionEvalDisconnected.getType() == 311) {
					final ViansLockData viansLockData = getCurrentViansLockData();
					// Disconnecting before the required number of fingerprints was learned ends
					// the command with FINGERPRINT_PART_MISSING; once the count is reached, the
					// disconnect is ignored.
					if (viansLockData.getLearnedFingerprintCount() < ViansLockUtil.requiredFingerprintLearningCount) {
						final LogData logData = new LogData();
						logData.add("learnedFingerPrintCount", viansLockData.getLearnedFingerprintCount());
						LogUtil.Companion.w(TAG, "disconnected from vians-lock, not all fingerprints were learned", logData);
						currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.FINGERPRINT_PART_MISSING, "not all required fingerprints were learned"));
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean verifyScanRecord(final BluetoothDevice bluetoothDevice, final ScanRecord scanRecord, final byte[] advertisingBytes) {
		// The parse result is checked for every device, while the back-stack log only records the
		// device being searched for.
		final boolean isSearchedDevice = isSearchedDevice(bluetoothDevice);
		final boolean isValid = ViansLockUtil.parseDeviceInfo(advertisingBytes) != null;
		if (isSearchedDevice) {
			currentCmdBundle.addToBackStackLog("device-mac", bluetoothDevice.getAddress());
			currentCmdBundle.addToBackStackLog("scanRecord, valid: " + isValid, BaseUtil.byteArrayToHex(advertisingBytes));
		}
		// Any device with parsable advertising bytes is accepted, even one that is not the device
		// being searched for.
		if (isValid) { // indicates a ViansLock-scan-result
			return true;
		}
		if (isSearchedDevice) { // the searched device is accepted even with an invalid scan record
			final LogData logData = new LogData();
			logData.add("mac", bluetoothDevice.getAddress());
			logData.add("scanRecord", BaseUtil.byteArrayToHex(advertisingBytes));
			LogUtil.Companion.w(TAG, "verifyScanRecord, device found, but scanRecord is invalid", logData);
			return true;
		}
		return false;
	}

	@Override
	public boolean verifyDeviceFound(final BleDevice bleDevice) {
		// Every device that passed verifyScanRecord is accepted without further checks.
		return true;
	}

	@Override
	public void onAddedScanResult(final Device device) {

	}

	@Override
	protected void onCommandFinished(final DeviceCommand deviceCommand, final DeviceProgress deviceProgress, final DeviceException deviceException) {

	}

	@Override
	public boolean resetDataAfterDeviceDisconnected() {
		return false;
	}

	@Override
	public List<Integer> getDefaultOnlineAuthorizationActions() {
		// A new empty list on each call: no action needs online authorization by default.
		return new ArrayList<>();
	}

	@Override
	public boolean isSupportedActionType(final Integer actionType) {
		// Support is decided entirely by the action-type wrapper for the raw integer type.
		return new ViansLockActionType(actionType).isSupported();
	}

	@Override
	public DeviceData getEmptyDeviceData() {
		// Each call returns a new data object; getCurrentViansLockData relies on the device
		// holding this type.
		return new ViansLockData();
	}

	@Override
	public void onExecuteNextCommand(final DeviceCommandBundle _unusedDeviceCommandBundle, final boolean recreateConnection) {
		// Device data is kept only when an already ready connection is reused; a forced reconnect
		// or any other state clears it. The bundle argument is ignored in favour of
		// currentCmdBundle.
		if (recreateConnection || currentCmdBundle.getDevice().getConnectionState() != DeviceConnectionState.CONNECTION_READY) {
			currentCmdBundle.getDevice().resetData();
		}
	}

	@Override
	public void onProgressChanged(final ProgressType progressType, final DeviceException deviceException) {
		switch (progressType) {
			case ON_DEVICE_FOUND:
				// Only a single-device search fills the found device's data from its scan record
				// and MAC; a multi-device search leaves it untouched.
				if (!currentCmdBundle.getCommand().isMultipleDeviceSearch()) {
					final Device device = currentCmdBundle.getDevice();
					device.getData().updateByScanRecord(device.getScanRecord(), device.getScanRecordObj(), device.getMac());
				}
				break;
			default: //skip this type
				break;
		}
	}

	@Override
	public List<Integer> getNecessaryBleCommandIds(final DeviceAction action) {
		// The list of BLE command ids for an action comes entirely from its type wrapper.
		return new ViansLockActionType(action.getType()).getNecessaryBleCommandIds(action, 0);
	}

	@Override
	public void onCharacteristicChanged(final BleDevice device, final BluetoothGattCharacteristic characteristic, final byte[] receivedBytes) {
		try {
			// Empty chunks return before the response stream is touched, so they neither reset nor
			// complete anything.
			if (receivedBytes.length <= 0) { // ignore empty chunks
				return;
			}
			// The UUID goes through its string form, which is compared case-insensitively further
			// down.
			final ParcelUuid currentCharactUuidWriteUpdated = ParcelUuid.fromString(characteristic.getUuid().toString());
			final ViansLockReadCommand characteristicReadCommand = new ViansLockReadCommand(currentCharactUuidWriteUpdated, receivedBytes);

			final ViansLockData viansLockDataUpdatingResponseStream = getCurrentViansLockData();

			// collect the chunks of the response
			final byte[] fullResponse = viansLockDataUpdatingResponseStream.updateResponseStream(receivedBytes);
			// Null is only kept out of the log; the same value is still passed on to
			// updateByDeviceAction below.
			if (fullResponse != null) {
				LogUtil.Companion.v(TAG, "response: \n(hex)   : " + BaseUtil.byteArrayToHex(fullResponse) + "\n(string): " + new String(fullResponse));
			}

			final DeviceAction eventualNullDeviceAction = currentCmdBundle.getCommand().getCurrentAction();
			// The chunk is already added to the stream even when no action is running; without an
			// action there is simply nothing to complete.
			if (eventualNullDeviceAction == null) {
				return;
			}
			final DeviceAction deviceAction = eventualNullDeviceAction;

			// Only notifications on the device read characteristic drive actions; chunks from
			// other characteristics only feed the response stream.
			if (BaseUtil.equalsIgnoreCase(characteristicReadCommand.getCharacteristicUuid().toString(), ViansLockUtil.readCharacteristicDevice.toString())) {
				final boolean responseCompleted = viansLockDataUpdatingResponseStream.updateByDeviceAction(deviceAction, fullResponse, currentCmdBundle);
				// A false result means the response is not complete yet, so this waits for more
				// chunks without touching any action flags.
				if (!responseCompleted) {
					LogUtil.Companion.v(TAG, "response NOT completely finished");
					return;
				}
				// Data-changed is reported to the base module first and then to the progress
				// callback, before the result is checked.
				super.onDataChanged(currentCmdBundle.getCurrentProgress(ProgressType.ON_DATA_CHANGED, null));
				currentCmdBundle.progressCallback(ProgressType.ON_DATA_CHANGED, null);

				LogUtil.Companion.v(TAG, "response completely received!: \n(hex)   : " + BaseUtil.byteArrayToHex(fullResponse) + "\n(string): " + new String(fullResponse));

				final ViansLockData viansLockData = viansLockDataUpdatingResponseStream;
				final Boolean operationSucceeded = viansLockData.getOperationSuccessful();

				// The result is a three-way Boolean: null means no result, true means success,
				// false leads to the vendor error code.
				if (operationSucceeded == null) { // no result could be read from the response
					return;
				}

				if (operationSucceeded) {
					deviceAction.setActionResponseReceived(true, false);

					// A SAVE_FINGERPRINT response arrives once per learned fingerprint. Responses
					// before the required count only log progress, and the action is not marked as
					// having its data.
					if (deviceAction.getType() == 311) {
						LogUtil.Companion.v(TAG, "ViansLock, fingerprint received (" + viansLockData.getLearnedFingerprintCount() + "/" + ViansLockUtil.requiredFingerprintLearningCount + ")");
						if (viansLockData.getLearnedFingerprintCount() >= ViansLockUtil.requiredFingerprintLearningCount) {
							deviceAction.setExpectedDataWasSet(true);
							// The action's value is its fingerprint index, recorded as the added
							// index. The cache then gets the increased index, so the next save can
							// skip the list request.
							viansLockData.setAddedFingerprintIndex(deviceAction.getValue());
							// update the cache with the increased next free index
							viansLockCache.setNextFreeFingerprintIndex(ViansLockUtil.getLockId(currentCmdBundle), ViansLockUtil.increaseFingerprintIndex(deviceAction.getValue()));
						}
					} else if (deviceAction.getType() != 202 || currentCmdBundle.getCommand().getActionIndex(311) <= currentCmdBundle.getCommand().getCurrentActionIndex()) {
						// the fingerprint-list action is not marked as finished here, if a save-fingerprint action follows
						deviceAction.setExpectedDataWasSet(true);
					}

					// The write callback runs the same check, so either path may be the one that
					// advances the command.
					if (deviceAction.isCompletelyFinished()) {
						// update the cache with the next free index
						if (deviceAction.getType() == 202) {
							// The free index parsed from the fingerprint list is cached for this
							// lock, so later saves can skip the list request.
							final ViansLockData viansLockDataSavingCache = getCurrentViansLockData();
							final int cacheNextFreeIndex = viansLockDataSavingCache.getNextFreeFingerprintIndex();
							viansLockCache.setNextFreeFingerprintIndex(ViansLockUtil.getLockId(currentCmdBundle), cacheNextFreeIndex);
						}
						LogUtil.Companion.v(TAG, "ViansLock, response received, action completely finished, switchToNextAction...");
						currentCmdBundle.switchToNextAction();
					} else {
						LogUtil.Companion.v(TAG, "ViansLock, response received, but not totally finished yet.");
					}
				} else { // handle errors
					// A failed response without a vendor code cannot be classified and ends the
					// command.
					final Integer vendorErrorCode = getCurrentViansLockData().getVendorErrorCode();
					if (vendorErrorCode == null) {
						throw new DeviceException(ProgressErrorType.EXPECTED_RESPONSE_COULD_NOT_BE_SET, "response could not be set");
					}
					switch (vendorErrorCode) {
						case 5001:
						case 5002:
							// While a retry is still possible, both codes are retried. Once it is
							// not, 5002 ends with INVALID_UNLOCK_KEY and 5001 with
							// INVALID_PASSWORD.
							if (!deviceAction.isTryAgainPossible()) {
								if (vendorErrorCode == 5002) {
									throw new DeviceException(ProgressErrorType.INVALID_UNLOCK_KEY, "invalid key-uid provided.");
								} else {
									throw new DeviceException(ProgressErrorType.INVALID_PASSWORD, "invalid password provided.");
								}
							}
							final LogData logData = new LogData();
							logData.add("vendorErrorCode", vendorErrorCode);
							logData.add("lock-response", new String(fullResponse));
							LogUtil.Companion.w(TAG, "vians lock action not ok, try again...", logData);
							// The action is marked as answered with its second flag set and its
							// data present, and the retry delay is set to 1000 ms before the
							// completion check.
							deviceAction.setActionResponseReceived(true, true);
							deviceAction.setExpectedDataWasSet(true);
							currentCmdBundle.setRetryDelay(1000);
							if (deviceAction.isCompletelyFinished()) { // all action BLE-commands were already finished?
								LogUtil.Companion.v(TAG, "onCharacteristicAction, action isCompletelyFinished, switch to next action");
								currentCmdBundle.switchToNextAction();
							}
							break;
						case 5006:
							// 5006 ends the command at once with NO_ADMIN_RESPONSE, with no retry.
							throw new DeviceException(ProgressErrorType.NO_ADMIN_RESPONSE, "the lock respond with the error-code 'no_admin'.");
						case 6002:
							try {
								// For 6002 the connection is dropped first, and a failure to
								// disconnect is only logged, so the PAIRING_BUTTON_NOT_PRESSED
								// error below is raised in either case.
								bleHandler.disconnect(new DisconnectCallback() {
									@Override
									public void onDisconnected() {
										// disconnected-callback doesn't matter now
									}
								});
							} catch (final Exception e2) {
								LogUtil.Companion.w(TAG, "failed to disconnect.");
							}
							throw new DeviceException(ProgressErrorType.PAIRING_BUTTON_NOT_PRESSED, "the pairing button on the lock must be pressed first.");
						case 10000:
							// Any code not listed falls through the switch with no change, leaving
							// the action unfinished.
							throw new DeviceException(ProgressErrorType.ACTION_NOT_SUPPORTED_FOR_DEVICE, "action not supported on this device.");
					}
				}
			}
		} catch (final DeviceException deviceException) {
			// Both catch blocks end the whole command, so a vendor error fails the command and not
			// just this response.
			currentCmdBundle.finishProgress(deviceException);
		} catch (final Exception e) {
			currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, "unhandled exception in onCharacteristicChanged", e));
		}
	}

	@Override
	public void startBleScan(final DeviceCommand command) {
		final DeviceCommandSettings settings = command.getSettings();
		// The command's own settings object is changed, so these values override whatever the
		// caller set: reconnect forced, up to 5 attempts, 200 ms apart.
		settings.setForceRecreateConnection(true); // always recreate the BLE connection for vians-lock
		settings.setRecreateConnectionCount(5);
		settings.setRecreateConnectionDelay(200);
		if (command.isMultipleDeviceSearch()) {
			settings.setRefreshFoundDevices(true);
		}
		// The scan is filtered by the lock's service UUID and registers the notify characteristics
		// whose chunks arrive in onCharacteristicChanged.
		bleHandler.startScan(settings, ViansLockUtil.serviceUuidDevice, false, ViansLockUtil.notifyCharacteristics);
	}

	@Override
	public void executeCurrentAction(final DeviceAction currentAction) throws DeviceException {
		final DeviceCommand deviceCommand = currentCmdBundle.getCommand();
		final ViansLockActionType viansLockActionType = new ViansLockActionType(currentAction.getType());

		final int currentBleCommandId = currentAction.getCurrentBleCommandId(this);
		// A negative id means the action has no BLE command left, so it is skipped without writing
		// anything.
		if (currentBleCommandId < 0) {
			currentCmdBundle.switchToNextAction();
			return;
		}

		if (viansLockActionType.isSaveFingerPrintCommand()) {
			// if the index was already given by the action, only the fingerprint-name command has to be updated
			if (currentAction.getValue() != null && currentAction.getValue() >= 0) {
				ViansLockUtil.replaceIndexInUpdateFingerprintNameCommand(deviceCommand, currentAction.getValue());
			} else { // value was not yet set, so it has to be retrieved from the cache or from the device
				final int nextFreeIndexCached = viansLockCache.getNextFreeFingerprintIndex(ViansLockUtil.getLockId(currentCmdBundle));
				LogUtil.Companion.v(TAG, "cached nextFreeIndexCached: " + nextFreeIndexCached);

				// Example: nothing cached and no list yet, so a 202 action is inserted and run
				// first. When this save action comes up again, the list has run and an index such
				// as 3 comes from the device data. It is cached, set as the action's value and put
				// into the name command.
				if (nextFreeIndexCached < 0) { // nothing in cache?
					if (!deviceCommand.wasActionAlreadyExecuted(202, -1)) {
						LogUtil.Companion.v(TAG, "request the fingerprint-list first...");
						// The -1 value matches the one checked by wasActionAlreadyExecuted, so the
						// list is inserted at most once per command.
						deviceCommand.insertBeforeCurrentAction(new DeviceAction(202, -1));
						currentCmdBundle.executeCurrentAction();
						return;
					} else {
						final int nextFreeFingerprintIndex = getCurrentViansLockData().getNextFreeFingerprintIndex();
						if (nextFreeFingerprintIndex < 0) {
							// Even after the list was executed, no usable index in the device data
							// ends the command.
							throw new DeviceException(ProgressErrorType.BLE_EXECUTE_ACTION_FAILED, "getNextFreeFingerprintIndex not possible, no fingerprintList received.");
						}
						// update the cache for the next time
						viansLockCache.setNextFreeFingerprintIndex(ViansLockUtil.getLockId(currentCmdBundle), nextFreeFingerprintIndex);
						LogUtil.Companion.v(TAG, "nextFreeFingerprintIndex: " + nextFreeFingerprintIndex);
						currentAction.setValue(nextFreeFingerprintIndex); // the action "takes over" the currently used index

						// update the index also in the fingerprintName-command
						ViansLockUtil.replaceIndexInUpdateFingerprintNameCommand(deviceCommand, nextFreeFingerprintIndex);
					}
				} else {
					// A cached index is taken over without asking the device.
					currentAction.setValue(nextFreeIndexCached); // the action "takes over" the currently used index
					// update the index also in the fingerprintName-command
					ViansLockUtil.replaceIndexInUpdateFingerprintNameCommand(deviceCommand, nextFreeIndexCached);
				}

			}
		}

		// get the ble-command to write
		final ViansLockBleWriteCommand bleWriteCommand = ViansLockBleWriteCommand.getWriteCommand(deviceCommand, currentAction, viansLockActionType, currentCmdBundle);
		// With no write command, the action is skipped just like one with no BLE command id.
		if (bleWriteCommand == null) { // no write-command available, skip the action
			// just go to the next action
			currentCmdBundle.switchToNextAction();
			return;
		}

		// reset the action-data
		currentAction.resetFinished();
		currentAction.setRawBleCommand(bleWriteCommand.getData()); // save the latest command in the action
		currentAction.setExpectedDataWasSet(false);
		// now remove the latest response from the data
		getCurrentViansLockData().resetResponseProperties();

		// init the response handling
		final boolean isResponseExpected = viansLockActionType.responseExpected(currentAction, currentBleCommandId);
		// SAVE_FINGERPRINT, GET_SAVED_FINGERPRINT_LIST and GET_OPEN_LOG wait 30000 ms for a
		// response; all other actions use the action timeout from the settings.
		if (isResponseExpected) {
			final int responseTimeoutMs = deviceCommand.getSettings().getActionTimeoutMs();
			if (currentAction.getType() == 311) {
				LogUtil.Companion.v(TAG, "SAVE_FINGERPRINT, increase response handler timeout to 30s");
				currentCmdBundle.activateResponseHandler(30000);
			} else if (currentAction.getType() == 202) {
				LogUtil.Companion.v(TAG, "GET_SAVED_FINGERPRINT_LIST, increase response handler timeout to 30s");
				currentCmdBundle.activateResponseHandler(30000);
			} else if (currentAction.getType() == 201) {
				LogUtil.Companion.v(TAG, "GET_OPEN_LOG, increase response handler timeout to 30s");
				currentCmdBundle.activateResponseHandler(30000);
			} else {
				currentCmdBundle.activateResponseHandler(responseTimeoutMs);
			}
		} else {
			// With no response expected, the action is marked answered at once, so the write
			// callback alone can finish it.
			currentAction.setActionResponseReceived(true, false); // no response expected
		}
		executeAction(1, currentCmdBundle.getBleDevice(), bleWriteCommand, new CharacteristicActionCallback() {
			@Override
			public void onCharacteristicAction(final int type, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int blockNr) {
				try {
					// ON_ACTION_SENT is reported once per action, on the first of its BLE commands
					// only.
					if (currentAction.getCurrentBleCommandIndex() == 0) { // only reported for the first bleCommand
						currentCmdBundle.progressCallback(ProgressType.ON_ACTION_SENT, null);
					}

					// The write is confirmed before the completion check; if the response already
					// arrived, this callback advances the command.
					currentAction.setActionExecuteCallbackReceived(true);
					final boolean isActionFinished = currentAction.isCompletelyFinished();
					if (isActionFinished) {
						LogUtil.Companion.v(TAG, "onCharacteristicAction, action isCompletelyFinished, switch to next action");
						currentCmdBundle.switchToNextAction();
					} else {
						LogUtil.Companion.v(TAG, "onCharacteristicAction received, but action not completely finished yet");
					}
				} catch (final DeviceException deviceException) {
					currentCmdBundle.finishProgress(deviceException);
				} catch (final Exception e) {
					currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, e));
				}
			}
		});
	}

	private ViansLockData getCurrentViansLockData() {
		// The cast relies on the device holding the data created by getEmptyDeviceData. A mismatch
		// throws, and onCharacteristicChanged turns that into an unhandled-exception finish.
		return (ViansLockData) currentCmdBundle.getDevice().getData();
	}

	@Override
	public void onRetryAction(final DeviceAction action) throws DeviceException {
		LogUtil.Companion.v(TAG, "onRetryAction...");
		// A retry restarts the whole command from its first action, so actions that already
		// succeeded are sent again.
		currentCmdBundle.getCommand().setFirstAction(); // restart with the first action
		currentCmdBundle.executeCurrentAction();
	}

	private boolean executeAction(final int actionType, final BleDevice device, final ViansLockBleCommand command, final CharacteristicActionCallback actionCallback) throws DeviceException {
		// Writes to the lock's service on the command's characteristic, with the current command's
		// action timeout. The boolean result is not used by executeCurrentAction.
		return bleHandler.executeAction(actionType, device, ViansLockUtil.serviceUuidDevice, command.getCharacteristicUuid(), command.getData(), currentCmdBundle.getCommand().getSettings().getActionTimeoutMs(), true, false, actionCallback, null);
	}


	/**
	 * Returns the current version code of this module.
	 *
	 * @return the current version code
	 */
	public static int getVersionCode() {
		// Stays in step with the version name below: code 111 for name "1.1.1".
		return 111;
	}

	/**
	 * Returns the current version name of this module.
	 *
	 * @return the current version name
	 */
	public static String getVersionName() {
		return "1.1.1";
	}

}
