/*
 * Runs a beacon assembly flow in three phases, each reporting AssembleRedBearBeaconResult updates
 * through one caller callback. With a scan requested, a disconnect command runs first and only its
 * success starts a scan, and a found device is then connected to for reading its data. With
 * major/minor requested, the beacon is first created on the server from a background thread, and
 * the returned ids, plus the proximity UUID, are then written over Bluetooth. Every Bluetooth step
 * goes through executeBleActions, which turns DeviceProgress events into results, and every
 * failure ends as a result with progress type ERROR.
 */
package com.Renrivo.android.slitte.web.call;

import android.os.Looper;

import com.Renrivo.android.chayns.calls.action.general.AssembleRedBearBeaconCall.AssembleRedBearBeaconResult;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.RedBearBeaconCreateResponse;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.facebook.internal.Utility;
import com.google.gson.JsonElement;
import com.renrivo.android.utilities.ble.UUIDs;
import com.renrivo.javaLogger.Log;
import com.renrivo.labs.deviceControlLibrary.Device;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceConnectionState;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceBooking;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.DeviceControlApp;
import com.renrivo.labs.deviceControlLibrary.DeviceProgress;
import com.renrivo.labs.deviceControlLibrary.ModuleType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.ibeacon.IBeaconState.IBeaconData;
import com.renrivo.loggerInterface.LogData;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ChaynsRedBearBeaconFactory {

    /**
     * Source of the DeviceControlApp for each command; it is fetched again on every call, so it
     * may be null at any time.
     */
    private final ChaynsBleDevicesFactory chaynsBleDevicesFactory;
    /**
     * Picks the live endpoint over the staging one in requestMajorMinorId; being final and true,
     * the live URL is the one used.
     */
    private final boolean useLiveBackend = true;
    private final String TAG = "ChaynsBleLockFactoryV2";

    /**
     * One shared action instance placed in both the read-out command and the write command, always
     * in the slot after connecting.
     */
    private final DeviceAction usePwAction = new DeviceAction(300, "000000");
    private final ModuleType moduleType = ModuleType.IBeacon;

    /**
     * Sent as "beaconType" in the server create request body.
     */
    private final int beaconType = 2;
    private final String createBeaconUrlStaging = "https://qa.api.example/BeaconAdministration/v1.0/Beacon/new";
    private final String createBeaconUrlLive = "https://api.example/BeaconAdministration/v1/Beacon/new";


    /**
     * Only stores the factory; nothing is fetched from it until a command runs.
     */
    ChaynsRedBearBeaconFactory(ChaynsBleDevicesFactory chaynsBleDevicesFactory) {
        this.chaynsBleDevicesFactory = chaynsBleDevicesFactory;
    }


    /**
     * A null callback makes this return at once, since every outcome is reported through it.
     * startScan wins over requestMajorMinor; if both are false nothing runs and the callback is
     * never called. Exceptions thrown while starting either flow become an ERROR result with
     * UNHANDLED_EXCEPTION. Exceptions thrown later, from BLE progress or the server thread, are
     * caught in those paths.
     */
    public void assembleRedBearBeacon(Callback<AssembleRedBearBeaconResult> callback, boolean requestMajorMinor, String mac, String serialNumber, boolean startScan, String callingCode){

        if(callback == null){
            return;
        }

        try {
            if(startScan){
                //To start searching, first we disconnect to ensure that no communication with defined beacon takes place.
                disconnect(result -> {
                    // A failed disconnect goes to the caller and stops here; only COMMAND_EXECUTED
                    // reaches the else branch, because disconnect() drops all other updates.
                    if(result.getProgressType().intValue() == AssembleRedBearBeaconResult.ProgressType.ERROR.getValue()){
                        callback.callback(result);
                    }else{
                        executeRedBearBeaconSearch(callback);
                    }
                });
            }else if(requestMajorMinor){
                // mac, serialNumber and callingCode are used here only; the scan path ignores
                // them.
                executeSetMajorMinorProcess(callback, mac, serialNumber, callingCode);
            }
        }catch (Exception e){
            //unexpected error
            returnErrorCallback(callback, ProgressErrorType.UNHANDLED_EXCEPTION.getNumVal(), "exception in chaynsCall: " + e.getMessage());
        }

    }



    /*region private assemble functions*/

    private void executeRedBearBeaconSearch(Callback<AssembleRedBearBeaconResult> callback) {
        // Scan command with no target mac, since getDefaultBooking(null) books no specific device.
        DeviceAction scanAction = new DeviceAction(0, 0);
        // Every update is relayed, so the caller sees SEARCHING, FOUND and later states. Nothing
        // is filtered at this stage.
        executeBleActions(null, new DeviceAction[]{scanAction}, result -> {

            //relay result till we have found the beacon
            callback.callback(result);

            //if beacon is found we connect to readout beacon information
            if(result.getProgressType().intValue() == AssembleRedBearBeaconResult.ProgressType.FOUND.getValue()){
                // FOUND without a mac cannot be targeted, so the flow stops after relaying the
                // FOUND update.
                String mac = result.getMac();
                if(mac == null){
                    return;
                }

                DeviceAction connectAction = new DeviceAction(7, 1);
                DeviceAction disconnectAction = new DeviceAction(201, -1);

                // Second command aimed at the found mac. Its updates go straight to the caller,
                // after the FOUND already relayed above.
                executeBleActions(mac, new DeviceAction[]{connectAction, usePwAction, disconnectAction}, callback);
            }
        });
    }



    /**
     * Tries to disconnect from a Bluetooth Device ensuring that no action is taking place.
     * @param callback Callback to receive result according assemble process
     */
    private void disconnect(Callback<AssembleRedBearBeaconResult> callback){
        // Sent with a null mac, so the disconnect is not tied to a device chosen by the caller.
        DeviceAction disconnectAction = new DeviceAction(2, 1);
        executeBleActions(null, new DeviceAction[]{disconnectAction}, new Callback<AssembleRedBearBeaconResult>() {
            @Override
            public void callback(AssembleRedBearBeaconResult value) {
                // Only the COMMAND_EXECUTED and ERROR updates are passed on. An ERROR is reported
                // to the caller instead of starting the search.
                if(value.getProgressType().intValue() == AssembleRedBearBeaconResult.ProgressType.COMMAND_EXECUTED.getValue()
                        || value.getProgressType().intValue() == AssembleRedBearBeaconResult.ProgressType.ERROR.getValue()){
                    callback.callback(value);
                }
            }
        });
    }


    /**
     * Server creation always precedes the Bluetooth write: the write actions need the major and
     * minor ids the server returns, so no BLE command runs if the request fails.
     */
    private void executeSetMajorMinorProcess(Callback<AssembleRedBearBeaconResult> callback, String mac, String serialNumber, String callingCode){

        requestMajorMinorId(mac, serialNumber, callingCode, new RedBearBeaconCreateResponse.Callback() {
            @Override
            public void onError(AssembleRedBearBeaconResult.BeaconException exception) {
                // Server failures reach the caller as a single ERROR result carrying the mapped
                // error code and message.
                returnErrorCallback(callback, exception);
            }

            @Override
            public void onResponseReceived(RedBearBeaconCreateResponse response) {

                //first a callback for instant display marking the successful creation on the server
                AssembleRedBearBeaconResult directResponse = new AssembleRedBearBeaconResult();
                // Marks the server-side success before any Bluetooth work, so the caller can show
                // it even if the later write fails.
                directResponse.setProgressType(AssembleRedBearBeaconResult.ProgressType.CREATED_ON_DB.getValue());
                callback.callback(directResponse);


                // Action types 100, 101 and 102 carry the major, minor and UUID values;
                // executeBleActions recognises the same three types when mapping
                // ON_ACTION_FINISHED.
                DeviceAction majorAction = new DeviceAction(100, response.getMajorId());
                DeviceAction minorAction = new DeviceAction(101, response.getMinorId());
                DeviceAction uuidAction = new DeviceAction(102, UUIDs.getChaynsBeaconProximityUUID().toString());
                DeviceAction disconnectAction = new DeviceAction(2, 1);

                // Runs on the request thread started by requestMajorMinorId, because
                // onResponseReceived is invoked from inside that thread's run().
                executeBleActions(mac, new DeviceAction[]{usePwAction, majorAction, minorAction, uuidAction, disconnectAction}, callback);
            }
        });

    }

    /*endregion*/

    /*region server call*/

    //region createRedBear Beacon

    /**
     * Creates the beacon on the server on a background thread and reports the assigned major/minor ids to the callback.
     */
    private void requestMajorMinorId(final String mac, final String serialNumber, final String callingCode, final RedBearBeaconCreateResponse.Callback callback){


        // A new thread per call, so the blocking future.get below never blocks the caller; every
        // outcome reaches the callback from this thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Start time, used only for the execution times written to the logs.
                long startTime = System.currentTimeMillis();
                RequestQueue requestQueue = null;
                try {

                    JSONObject createRequestBody = new JSONObject();
                    createRequestBody.put("macAddress", mac);
                    createRequestBody.put("trackingId", serialNumber);
                    createRequestBody.put("beaconType", beaconType);
                    createRequestBody.put("code", callingCode);

                    // Each call gets a fresh thread, so prepare() runs at most once on it.
                    Looper.prepare();

                    // A new queue per request; the finally block stops it after the result has
                    // been handled.
                    requestQueue = Volley.newRequestQueue(SlitteApp.Companion.getAppContext());

                    // The future serves as both success and error listener of the request, so
                    // get() either returns the JSON or throws ExecutionException wrapping the
                    // VolleyError.
                    RequestFuture<JSONObject> requestFuture = RequestFuture.newFuture();

                    final String url = useLiveBackend ? createBeaconUrlLive : createBeaconUrlStaging;

                    final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, createRequestBody, requestFuture, requestFuture){
                        @Override
                        public Map<String, String> getHeaders() {
                            HashMap<String, String> headers = new HashMap<>();
                            // The token is read when the request builds its headers, not when the
                            // body is built.
                            final String currentToken = LoginManager.Companion.getInstance().getCurrentToken();
                            headers.put("Authorization", "Bearer " + currentToken);
                            return headers;
                        }
                    };
                    requestQueue.add(jsonObjectRequest);


                    // Blocks at most 10 seconds; a TimeoutException is not an ExecutionException,
                    // so it lands in the generic catch and is reported as AUTHENTICATE_ERROR with
                    // an empty message.
                    JSONObject createResponse = requestFuture.get(10000, TimeUnit.MILLISECONDS);

                    // The response is parsed by Gson twice, first into a JsonElement tree and then
                    // mapped onto the response model.
                    JsonElement jsonElement = BaseUtil.gson.fromJson(createResponse.toString(), JsonElement.class);
                    RedBearBeaconCreateResponse response = BaseUtil.gson.fromJson(jsonElement, RedBearBeaconCreateResponse.class);

                    if(response == null){
                        //response could not be domain-mapped
                        Log.w(TAG, "no beaconResponse received");
                        // A null model after mapping is reported with the AUTHENTICATE_ERROR code
                        // and an empty message.
                        callback.onError(new AssembleRedBearBeaconResult.BeaconException(ProgressErrorType.AUTHENTICATE_ERROR.getNumVal(), ""));
                    }else {
                        //authentication success
                        final String infoToLog = "execTime:  " + (System.currentTimeMillis() - startTime) + " ms" + ", RedBearBeaconCreateResponse: " + response.toString();
                        Log.d(TAG, infoToLog);
                        callback.onResponseReceived(response);
                    }


                } catch (ExecutionException ee) {
                    //execution of the authentication has failed
                    Throwable cause = ee.getCause();
                    // Stays -1 when the failure has no VolleyError or no network response, such as
                    // a connection error; that value then shows in the fallback log.
                    int responseStatusCode = -1;
                    if (cause != null && VolleyError.class.isAssignableFrom(cause.getClass())) {
                        VolleyError volleyError = (VolleyError) cause;
                        if (volleyError.networkResponse != null) {
                            responseStatusCode = volleyError.networkResponse.statusCode;
                            String errorMsg = null;
                            try {
                                // If the body cannot be read, the exception is logged and errorMsg
                                // stays null, so the defaults below supply the message.
                                errorMsg = new String(volleyError.networkResponse.data);
                            } catch (Exception ex) {
                                Log.w(TAG, ex, "failed to parse errorMsg");
                            }

                            // The checks run in order, so 401 and 403 get UNAUTHORIZED before the
                            // general 4xx branch. For example, 403 with a body reports
                            // UNAUTHORIZED plus that body text.
                            if (responseStatusCode == 401 || responseStatusCode == 403) {
                                // unauthorized
                                Log.w(TAG, "create beacon, unauthorized (httpStatus: " + responseStatusCode + ")");
                                callback.onError(new AssembleRedBearBeaconResult.BeaconException(ProgressErrorType.UNAUTHORIZED.getNumVal(), (errorMsg != null) ? errorMsg : ""));
                                return;
                            }

                            // 409 is matched before the 4xx range; without a body the message is
                            // "conflict (409)".
                            if (responseStatusCode == 409) {
                                // conflict
                                Log.w(TAG, "create beacon, conflict (httpStatus: " + responseStatusCode + ")");
                                callback.onError(new AssembleRedBearBeaconResult.BeaconException(ProgressErrorType.AUTHENTICATE_ERROR.getNumVal(), (errorMsg != null) ? errorMsg : "conflict (409)"));
                                return;
                            }

                            // Any other 4xx, for example 404 without a body, reports
                            // AUTHENTICATE_ERROR with "client error (httpStatus:404)".
                            if (responseStatusCode >= 400 && responseStatusCode < 500) {
                                // client error
                                Log.w(TAG, "create beacon, client error (httpStatus: " + responseStatusCode + ")");
                                callback.onError(new AssembleRedBearBeaconResult.BeaconException(ProgressErrorType.AUTHENTICATE_ERROR.getNumVal(), (errorMsg != null) ? errorMsg : "client error (httpStatus:" + responseStatusCode + ")"));
                                return;
                            }

                            // 503 always uses a fixed message and ignores any body text.
                            if (responseStatusCode == 503) {
                                Log.e(TAG, "create beacon, server is unavailable (can't exec auth)");
                                callback.onError(new AssembleRedBearBeaconResult.BeaconException(ProgressErrorType.AUTHENTICATE_ERROR.getNumVal(), "service unavailable (503)"));
                                return;
                            }
                        }
                    }

                    // Reached for non-VolleyError causes, missing responses and status codes no
                    // branch matches, such as 500; all of them report AUTHENTICATE_ERROR with an
                    // empty message.
                    Log.w(TAG, ee, "authenticateUser error , executionException", new LogData().add("info", "execTime:  " + (System.currentTimeMillis() - startTime) + " ms: " + ", httpStatusCode: " + responseStatusCode));
                    callback.onError(new AssembleRedBearBeaconResult.BeaconException(ProgressErrorType.AUTHENTICATE_ERROR.getNumVal(), ""));


                } catch (JSONException e) {
                    Log.w(TAG, e, "invalid json body provided", new LogData().add("info", "execTime:  " + (System.currentTimeMillis() - startTime) + " ms"));
                    // Only the body building above throws JSONException, so this marks a failure
                    // to assemble the request, reported as INVALID_PARAMETER.
                    callback.onError(new AssembleRedBearBeaconResult.BeaconException(ProgressErrorType.INVALID_PARAMETER.getNumVal(), ""));
                } catch (Exception e2) {
                    Log.w(TAG, e2, "authenticateUser error", new LogData().add("info", "execTime:  " + (System.currentTimeMillis() - startTime) + " ms"));
                    callback.onError(new AssembleRedBearBeaconResult.BeaconException(ProgressErrorType.AUTHENTICATE_ERROR.getNumVal(), ""));
                } finally {
                    if (requestQueue != null) {
                        // Runs after the callback has already been invoked in every branch, so
                        // stopping the queue cannot cut a result short.
                        requestQueue.stop();
                    }
                }


            }
        }).start();


    }
    //endregion

    /*endregion*/

    /*region shared*/

    private void executeBleActions(String mac, DeviceAction[] actions, Callback<AssembleRedBearBeaconResult> callback){


        // Every BLE step of both flows passes through here. A missing app yields one ERROR result
        // and no command.
        DeviceControlApp deviceControlApp = this.chaynsBleDevicesFactory.getDeviceControlAppInstance();
        // Without a DeviceControlApp nothing is executed and the callback gets an error.
        if(deviceControlApp == null){
            returnErrorCallback(callback, ProgressErrorType.UNHANDLED_EXCEPTION.getNumVal(), "device control app not available.");
            return;
        }

        //make sure the shop-bookingUrl is not set - otherwise the command will not be processed
        deviceControlApp.getModule(moduleType).getSettings().setValidateBookingUrl("");


        // A null mac gives a booking with no device, as used for scanning and disconnecting.
        DeviceBooking deviceBooking = getDefaultBooking(mac);

        final DeviceCommand deviceCommand = new DeviceCommand(moduleType, deviceBooking, null, actions);

        // One result object is reused for every progress update of this command, so values such as
        // mac or ids stay from earlier updates when a later update has no device.
        final AssembleRedBearBeaconResult callingCodeResult = new AssembleRedBearBeaconResult();
        deviceControlApp.executeCommand(deviceCommand, deviceProgress -> {
            // Null progress events are dropped without reaching the callback.
            if(deviceProgress == null) return;

            try {
                Log.d(TAG, "executeCommand (module: " + moduleType.toString() + "), progressType: " + deviceProgress.getProgressType());
                AssembleRedBearBeaconResult.ProgressType progressType;
                switch (deviceProgress.getProgressType()){
                    case ON_SCAN_STARTED:
                        progressType = AssembleRedBearBeaconResult.ProgressType.SEARCHING;
                        break;
                    case ON_DEVICE_FOUND:
                        progressType = AssembleRedBearBeaconResult.ProgressType.FOUND;
                        break;
                    case ON_CONNECTING:
                        progressType = AssembleRedBearBeaconResult.ProgressType.CONNECTING;
                        break;
                    case ON_CONNECTED:
                    // Both connection stages are reported as the same CONNECTED state.
                    case ON_CONNECTION_READY:
                        progressType = AssembleRedBearBeaconResult.ProgressType.CONNECTED;
                        break;
                    case ON_ACTION_FINISHED:
                        // A finished action is reported only for types 100 and 101 with a negative
                        // value, or type 102 with a null string value; every other finished action
                        // is dropped.
                        if(deviceProgress.getCurrentAction().getType() == 100
                            && deviceProgress.getCurrentAction().getValue() < 0){
                            progressType = AssembleRedBearBeaconResult.ProgressType.MAJOR_ID_SET;
                        }else if(deviceProgress.getCurrentAction().getType() == 101
                        && deviceProgress.getCurrentAction().getValue() < 0){
                            progressType = AssembleRedBearBeaconResult.ProgressType.MINOR_ID_SET;
                        }else if(deviceProgress.getCurrentAction().getType() == 102
                                && deviceProgress.getCurrentAction().getStringValue() == null){
                            progressType = AssembleRedBearBeaconResult.ProgressType.UUID_ID_SET;
                        }else{
                            return;
                        }
                        break;
                    case ON_COMMAND_FINISHED:
                        // Completion of the whole action array; disconnect() relies on this state
                        // to start the search.
                        progressType = AssembleRedBearBeaconResult.ProgressType.COMMAND_EXECUTED;
                        break;
                    case ON_COMMAND_ERROR:
                        progressType = AssembleRedBearBeaconResult.ProgressType.ERROR;
                        break;
                    default:
                        // Progress types without a mapping are dropped, so the caller only sees
                        // the states listed above.
                        return;
                }

                // Device fields are filled before the progress type, so each result already
                // carries the device it belongs to.
                updateDeviceData(callingCodeResult, deviceProgress);

                //set progressType
                callingCodeResult.setProgressType(progressType.getValue());

                //set isConnected
                boolean isBleConnected = deviceProgress.getDevice() != null
                        && deviceProgress.getDevice().getConnectionState() != null
                        && (deviceProgress.getDevice().getConnectionState() == DeviceConnectionState.CONNECTED
                        || deviceProgress.getDevice().getConnectionState() == DeviceConnectionState.CONNECTION_READY);
                // True only when the device exists and its state is CONNECTED or CONNECTION_READY;
                // a null device or state gives false.
                callingCodeResult.setBleConnected(isBleConnected);


                //errors (exception)
                if(progressType == AssembleRedBearBeaconResult.ProgressType.ERROR){
                    DeviceException deviceException = deviceProgress.getDeviceException();
                    if(deviceException != null){
                        // Takes the code from the exception type, and the exception message or, if
                        // that is null, the type's name.
                        callingCodeResult.setBeaconException(new AssembleRedBearBeaconResult.BeaconException(deviceException.getExceptionType().getNumVal(), deviceException.getMessage() != null ? deviceException.getMessage() : deviceException.getExceptionType().toString()));
                    }
                }


                // Any exception thrown in this block, including one from the caller's callback, is
                // caught below and turned into one more ERROR callback.
                callback.callback(callingCodeResult);


            } catch (Exception e) {
                // Reports through a new result object, so the shared result keeps its last state.
                returnErrorCallback(callback, ProgressErrorType.UNHANDLED_EXCEPTION.getNumVal(), "exception in chaynsCall progress update: " + e.getMessage());
            }

        });

    }

    /**
     * Prefers the progress device when it has a non-empty mac, otherwise uses the first scan
     * result; with neither, the result keeps its earlier values.
     */
    private void updateDeviceData(AssembleRedBearBeaconResult result, DeviceProgress deviceProgress){
        Device device = null;
        if(deviceProgress.getDevice() != null && !Utility.isNullOrEmpty(deviceProgress.getDevice().getMac())){
            device = deviceProgress.getDevice();
        }else if(deviceProgress.getScanResult() != null && deviceProgress.getScanResult().size() > 0){
            // The cast assumes scan entries are Device; any other type throws and ends up as an
            // UNHANDLED_EXCEPTION result.
            device = (Device) deviceProgress.getScanResult().get(0);
        }

        if(device != null){
            result.setMac(device.getMac());
            result.setName(device.getName());

            // Device data is cast to IBeaconData; a null value skips the ids and serial number,
            // and any other type throws into the caller's catch.
            IBeaconData iBeaconData = (IBeaconData)device.getData();
            if(iBeaconData != null){
                result.setMajorId(iBeaconData.getMajorId());
                result.setMinorId(iBeaconData.getMinorId());
                result.setSerialNumber(iBeaconData.getSerialNumber());
            }
        }
    }


    private DeviceBooking getDefaultBooking(String deviceHuid){
        // The mac goes in as the device id, and the current login token is read each time a
        // booking is made.
        return new DeviceBooking("1", deviceHuid, null, LoginManager.Companion.getInstance().getCurrentToken(), 1L, 2L);
    }

    /*endregion*/


    /*region shared: error handling*/

    private void returnErrorCallback(Callback<AssembleRedBearBeaconResult> callback, AssembleRedBearBeaconResult.BeaconException beaconException){
        // Each error gets its own result object, so it never changes a result already passed to
        // the callback.
        final AssembleRedBearBeaconResult callingCodeResult = new AssembleRedBearBeaconResult();
        callingCodeResult.setProgressType(AssembleRedBearBeaconResult.ProgressType.ERROR.getValue());
        callingCodeResult.setBeaconException(beaconException);
        callback.callback(callingCodeResult);
    }

    private void returnErrorCallback(Callback<AssembleRedBearBeaconResult> callback, Integer error, String errorMessage){
        // Wraps a raw error code and message into a BeaconException and hands it to the overload
        // above.
        returnErrorCallback(callback, new AssembleRedBearBeaconResult.BeaconException(error, errorMessage));
    }

    /*endregion*/



}
