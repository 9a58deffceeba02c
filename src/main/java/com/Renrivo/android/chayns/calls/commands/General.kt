/*
 * Maps integer call codes to the generic type that the request body for each code should be parsed
 * into. Each enum constant pairs a code with a reflected Type. That Type comes from an anonymous
 * Gson TypeToken subclass wrapping RootChaynsCall around one payload class, and the init block
 * stores it in the type property after a null check. getCallData turns an incoming integer back
 * into a constant by scanning every constant in declaration order. A parser can then use that
 * constant's type to rebuild RootChaynsCall with the right payload class. Codes run from 0 to 291
 * without gaps, and many codes share one of three common payload classes (DeprecatedCall,
 * AndroidNotSupportedCall and NotIdenticalToDocumentationCall) instead of having a class of their
 * own.
 */
package com.Renrivo.android.chayns.calls.commands

import com.Renrivo.android.chayns.calls.action.base.AndroidNotSupportedCall
import com.Renrivo.android.chayns.calls.action.base.DeprecatedCall
import com.Renrivo.android.chayns.calls.action.base.NotIdenticalToDocumentationCall
import com.Renrivo.android.chayns.calls.action.base.RegisterErrorListenerCall
import com.Renrivo.android.chayns.calls.action.base.RootChaynsCall
import com.Renrivo.android.chayns.calls.action.general.AccessTokenChangeCall
import com.Renrivo.android.chayns.calls.action.general.AddErrorListenerCall
import com.Renrivo.android.chayns.calls.action.general.AddToCacheCall
import com.Renrivo.android.chayns.calls.action.general.AdvancedExternalLinkCall
import com.Renrivo.android.chayns.calls.action.general.AirdentifyAdvertisedCall
import com.Renrivo.android.chayns.calls.action.general.AssembleRedBearBeaconCall
import com.Renrivo.android.chayns.calls.action.general.AssembleViansLockCall
import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall
import com.Renrivo.android.chayns.calls.action.general.BackButtonCall
import com.Renrivo.android.chayns.calls.action.general.BarforceGetDisplayStorageInfo
import com.Renrivo.android.chayns.calls.action.general.BarforcePrintCall
import com.Renrivo.android.chayns.calls.action.general.BarforcePrintStatusCall
import com.Renrivo.android.chayns.calls.action.general.BarforceSetDisplayCall
import com.Renrivo.android.chayns.calls.action.general.BatteryStatusCall
import com.Renrivo.android.chayns.calls.action.general.BeaconMonitoringStatusCall
import com.Renrivo.android.chayns.calls.action.general.BikeControlCall
import com.Renrivo.android.chayns.calls.action.general.BleClientScanCall
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCallV2
import com.Renrivo.android.chayns.calls.action.general.BleServerCall
import com.Renrivo.android.chayns.calls.action.general.BleWifiConnectCall
import com.Renrivo.android.chayns.calls.action.general.BleWifiScanCall
import com.Renrivo.android.chayns.calls.action.general.BluetoothConnectCall
import com.Renrivo.android.chayns.calls.action.general.BluetoothConnectionListenerCall
import com.Renrivo.android.chayns.calls.action.general.BluetoothEnabledCall
import com.Renrivo.android.chayns.calls.action.general.BluetoothGetConnectedDeviceCall
import com.Renrivo.android.chayns.calls.action.general.BluetoothPairCall
import com.Renrivo.android.chayns.calls.action.general.BluetoothSearchCall
import com.Renrivo.android.chayns.calls.action.general.BluetoothWriteCall
import com.Renrivo.android.chayns.calls.action.general.CameraRecorderSnapCall
import com.Renrivo.android.chayns.calls.action.general.CameraRecorderStartCall
import com.Renrivo.android.chayns.calls.action.general.ChangeBottomTabIconCall
import com.Renrivo.android.chayns.calls.action.general.ChaynsLocationBrowserLoginCall
import com.Renrivo.android.chayns.calls.action.general.CheckGeoLocationPermissionCall
import com.Renrivo.android.chayns.calls.action.general.CheckStoragePermissionCall
import com.Renrivo.android.chayns.calls.action.general.CloseDialogCall
import com.Renrivo.android.chayns.calls.action.general.CloseDialogWebviewCall
import com.Renrivo.android.chayns.calls.action.general.CloseInternalURLCall
import com.Renrivo.android.chayns.calls.action.general.CloseOrRemoveSubTapp
import com.Renrivo.android.chayns.calls.action.general.ControlVolumeCall
import com.Renrivo.android.chayns.calls.action.general.CreateOrUpdateSubTapp
import com.Renrivo.android.chayns.calls.action.general.CreateShortCutCall
import com.Renrivo.android.chayns.calls.action.general.DateTimePickerCall
import com.Renrivo.android.chayns.calls.action.general.DavidServerListenerCall
import com.Renrivo.android.chayns.calls.action.general.DesignSettingsChanged
import com.Renrivo.android.chayns.calls.action.general.DetectBeaconsCall
import com.Renrivo.android.chayns.calls.action.general.DeviceStateCall
import com.Renrivo.android.chayns.calls.action.general.DisableOfflineViewCall
import com.Renrivo.android.chayns.calls.action.general.DisableSwipeBackGestureCall
import com.Renrivo.android.chayns.calls.action.general.DisplayBrightnessCall
import com.Renrivo.android.chayns.calls.action.general.DisplayOnCall
import com.Renrivo.android.chayns.calls.action.general.DownloadFileCall
import com.Renrivo.android.chayns.calls.action.general.EnableBluetoothCall
import com.Renrivo.android.chayns.calls.action.general.EnablePullToRefreshCall
import com.Renrivo.android.chayns.calls.action.general.ExternalLinkCall
import com.Renrivo.android.chayns.calls.action.general.FileUploadCall
import com.Renrivo.android.chayns.calls.action.general.FindBleAirdentifyCall
import com.Renrivo.android.chayns.calls.action.general.ForceRerenderWebviewCall
import com.Renrivo.android.chayns.calls.action.general.GetAccessStateCall
import com.Renrivo.android.chayns.calls.action.general.GetBeaconHistoryCall
import com.Renrivo.android.chayns.calls.action.general.GetBleDevicesCall
import com.Renrivo.android.chayns.calls.action.general.GetCachedFilesCall
import com.Renrivo.android.chayns.calls.action.general.GetCompassDataCall
import com.Renrivo.android.chayns.calls.action.general.GetGuardedAccountsCall
import com.Renrivo.android.chayns.calls.action.general.GetLastPushNotificationsCall
import com.Renrivo.android.chayns.calls.action.general.GetObjectAppCacheCall
import com.Renrivo.android.chayns.calls.action.general.GetPushNotificationsCall
import com.Renrivo.android.chayns.calls.action.general.GetQrScanConnectionCall
import com.Renrivo.android.chayns.calls.action.general.GetRadioInfoCall
import com.Renrivo.android.chayns.calls.action.general.GetSharingApps
import com.Renrivo.android.chayns.calls.action.general.GetSlitteDataCall
import com.Renrivo.android.chayns.calls.action.general.GetTappsCall
import com.Renrivo.android.chayns.calls.action.general.GetWebViewOptionsCall
import com.Renrivo.android.chayns.calls.action.general.GlobalDataCall
import com.Renrivo.android.chayns.calls.action.general.HeaterControlCall
import com.Renrivo.android.chayns.calls.action.general.HiddenQRScanCall
import com.Renrivo.android.chayns.calls.action.general.HotCardActionsCall
import com.Renrivo.android.chayns.calls.action.general.HotCardUpdatesCall
import com.Renrivo.android.chayns.calls.action.general.IWeechDataCall
import com.Renrivo.android.chayns.calls.action.general.IWeechSendActionCall
import com.Renrivo.android.chayns.calls.action.general.InteractionIndicator
import com.Renrivo.android.chayns.calls.action.general.IsNFCEnabledCall
import com.Renrivo.android.chayns.calls.action.general.IsPTREnabledCall
import com.Renrivo.android.chayns.calls.action.general.IsPermissionGrantedCall
import com.Renrivo.android.chayns.calls.action.general.ListBeaconsCall
import com.Renrivo.android.chayns.calls.action.general.LogcatReaderCall
import com.Renrivo.android.chayns.calls.action.general.LogoutCall
import com.Renrivo.android.chayns.calls.action.general.MokoPlugControlCall
import com.Renrivo.android.chayns.calls.action.general.NFCScanCardRecognitionCall
import com.Renrivo.android.chayns.calls.action.general.NavigateBackCall
import com.Renrivo.android.chayns.calls.action.general.NotifyAutoLoginResult
import com.Renrivo.android.chayns.calls.action.general.OnTappVisibilityChanged
import com.Renrivo.android.chayns.calls.action.general.OpenARViewCall
import com.Renrivo.android.chayns.calls.action.general.OpenCashDrawerCall
import com.Renrivo.android.chayns.calls.action.general.OpenCommunicationViewCall
import com.Renrivo.android.chayns.calls.action.general.OpenDialogWebviewCall
import com.Renrivo.android.chayns.calls.action.general.OpenPBAQRCodeCall
import com.Renrivo.android.chayns.calls.action.general.OpenPDFCall
import com.Renrivo.android.chayns.calls.action.general.OpenPhoneSettingsCall
import com.Renrivo.android.chayns.calls.action.general.OpenSettingsCall
import com.Renrivo.android.chayns.calls.action.general.OpenSlidingQRScannerCall
import com.Renrivo.android.chayns.calls.action.general.OpenUserPageCall
import com.Renrivo.android.chayns.calls.action.general.OrientationListenerCall
import com.Renrivo.android.chayns.calls.action.general.OtaRequestPermissionsCall
import com.Renrivo.android.chayns.calls.action.general.OtaSendCommandCall
import com.Renrivo.android.chayns.calls.action.general.OtaSetServerTimeStampCall
import com.Renrivo.android.chayns.calls.action.general.PageChangeListenerCall
import com.Renrivo.android.chayns.calls.action.general.PlayPromotionCall
import com.Renrivo.android.chayns.calls.action.general.PlaySoundCall
import com.Renrivo.android.chayns.calls.action.general.PlaybackControlCall
import com.Renrivo.android.chayns.calls.action.general.PlaybackURLCall
import com.Renrivo.android.chayns.calls.action.general.ProvideLocationTrackingCall
import com.Renrivo.android.chayns.calls.action.general.PsLockActionCall
import com.Renrivo.android.chayns.calls.action.general.PushDataCall
import com.Renrivo.android.chayns.calls.action.general.QRDetectedCall
import com.Renrivo.android.chayns.calls.action.general.QRScanCall
import com.Renrivo.android.chayns.calls.action.general.RefreshDataCall
import com.Renrivo.android.chayns.calls.action.general.RefreshRequestedCall
import com.Renrivo.android.chayns.calls.action.general.RefreshViewCall
import com.Renrivo.android.chayns.calls.action.general.RegisterNetworkListenerCall
import com.Renrivo.android.chayns.calls.action.general.RemoveFromCacheCall
import com.Renrivo.android.chayns.calls.action.general.RemoveOldPromotionCall
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall
import com.Renrivo.android.chayns.calls.action.general.RequestPermissionCall
import com.Renrivo.android.chayns.calls.action.general.RequestRatingDialogCall
import com.Renrivo.android.chayns.calls.action.general.RideDeviceActionCall
import com.Renrivo.android.chayns.calls.action.general.SaveEventCall
import com.Renrivo.android.chayns.calls.action.general.ScanDocumentCall
import com.Renrivo.android.chayns.calls.action.general.ScreenBlinkerCall
import com.Renrivo.android.chayns.calls.action.general.ScreencastCall
import com.Renrivo.android.chayns.calls.action.general.ScreenshotCall
import com.Renrivo.android.chayns.calls.action.general.SelectAlbumCall
import com.Renrivo.android.chayns.calls.action.general.SelectBottomTappCall
import com.Renrivo.android.chayns.calls.action.general.SelectSmartClientCall
import com.Renrivo.android.chayns.calls.action.general.SelectSmartClientEntryCall
import com.Renrivo.android.chayns.calls.action.general.SelectTappCall
import com.Renrivo.android.chayns.calls.action.general.SetActionCallbackCall
import com.Renrivo.android.chayns.calls.action.general.SetAdminSwitchCall
import com.Renrivo.android.chayns.calls.action.general.SetAppIconBadgeCall
import com.Renrivo.android.chayns.calls.action.general.SetAppSettingsCall
import com.Renrivo.android.chayns.calls.action.general.SetBeaconTxPowerCall
import com.Renrivo.android.chayns.calls.action.general.SetBonPrinterConfigCall
import com.Renrivo.android.chayns.calls.action.general.SetBottomTappsCall
import com.Renrivo.android.chayns.calls.action.general.SetCurrentPromotionSettingsCall
import com.Renrivo.android.chayns.calls.action.general.SetDialogHiddenCall
import com.Renrivo.android.chayns.calls.action.general.SetLanConfigOnBlePeripheralCall
import com.Renrivo.android.chayns.calls.action.general.SetLastUsedDavidServerCall
import com.Renrivo.android.chayns.calls.action.general.SetLocationSettingsCall
import com.Renrivo.android.chayns.calls.action.general.SetObjectAppCacheCall
import com.Renrivo.android.chayns.calls.action.general.SetPersonDataCallbackCall
import com.Renrivo.android.chayns.calls.action.general.SetRFIDNFCCallbackCall
import com.Renrivo.android.chayns.calls.action.general.SetScreenBrightnessCall
import com.Renrivo.android.chayns.calls.action.general.SetScreenOrientationCall
import com.Renrivo.android.chayns.calls.action.general.SetSettingsRadioCall
import com.Renrivo.android.chayns.calls.action.general.SetTappActionCallbackCall
import com.Renrivo.android.chayns.calls.action.general.SetUserLanguageCall
import com.Renrivo.android.chayns.calls.action.general.SetWebViewOptionsCall
import com.Renrivo.android.chayns.calls.action.general.ShareAttachmentsCall
import com.Renrivo.android.chayns.calls.action.general.ShareContentCall
import com.Renrivo.android.chayns.calls.action.general.ShowARModelCall
import com.Renrivo.android.chayns.calls.action.general.ShowAppInfoCall
import com.Renrivo.android.chayns.calls.action.general.ShowDialogCall
import com.Renrivo.android.chayns.calls.action.general.ShowInternalURL
import com.Renrivo.android.chayns.calls.action.general.ShowMyChaynsNotificationsDialogCall
import com.Renrivo.android.chayns.calls.action.general.ShowPictureCall
import com.Renrivo.android.chayns.calls.action.general.ShowSnackbarCall
import com.Renrivo.android.chayns.calls.action.general.ShowToast
import com.Renrivo.android.chayns.calls.action.general.ShowVideoCall
import com.Renrivo.android.chayns.calls.action.general.ShowWaitcursorCall
import com.Renrivo.android.chayns.calls.action.general.SpeechToTextCall
import com.Renrivo.android.chayns.calls.action.general.SpotifyAddRemoveFromLibrary
import com.Renrivo.android.chayns.calls.action.general.SpotifyConfigureOfflineListsCall
import com.Renrivo.android.chayns.calls.action.general.SpotifyForceRenewToken
import com.Renrivo.android.chayns.calls.action.general.SpotifyGetLibrary
import com.Renrivo.android.chayns.calls.action.general.SpotifyGetPlaybackFocusCall
import com.Renrivo.android.chayns.calls.action.general.SpotifyGetStatus
import com.Renrivo.android.chayns.calls.action.general.SpotifyInitCall
import com.Renrivo.android.chayns.calls.action.general.SpotifyLogoutCall
import com.Renrivo.android.chayns.calls.action.general.SpotifyModifyQueueCall
import com.Renrivo.android.chayns.calls.action.general.SpotifyPauseCall
import com.Renrivo.android.chayns.calls.action.general.SpotifyPlayCall
import com.Renrivo.android.chayns.calls.action.general.SpotifySetCallbacksCall
import com.Renrivo.android.chayns.calls.action.general.SpotifySetConfigCall
import com.Renrivo.android.chayns.calls.action.general.StartInternalActivityCall
import com.Renrivo.android.chayns.calls.action.general.StoreIWeechBookingCall
import com.Renrivo.android.chayns.calls.action.general.SwitchAccountCall
import com.Renrivo.android.chayns.calls.action.general.TakeHiddenPictureCall
import com.Renrivo.android.chayns.calls.action.general.TakeUploadImageCall
import com.Renrivo.android.chayns.calls.action.general.TappCommunicationCall
import com.Renrivo.android.chayns.calls.action.general.TextToSpeechCall
import com.Renrivo.android.chayns.calls.action.general.TobitAccessTokenRenewCall
import com.Renrivo.android.chayns.calls.action.general.TobitFacebookLoginCall
import com.Renrivo.android.chayns.calls.action.general.TobitLoginCall
import com.Renrivo.android.chayns.calls.action.general.TobitWebtokenLoginCall
import com.Renrivo.android.chayns.calls.action.general.ToggleTitleImageCall
import com.Renrivo.android.chayns.calls.action.general.TransparencyBarcodeScanCall
import com.Renrivo.android.chayns.calls.action.general.UpdateChaynsIDCall
import com.Renrivo.android.chayns.calls.action.general.UpdateFloatingActionButtonCall
import com.Renrivo.android.chayns.calls.action.general.UpdateTappCall
import com.Renrivo.android.chayns.calls.action.general.VibrateCall
import com.Renrivo.android.chayns.calls.action.general.ZimoGetDataCall
import com.Renrivo.android.chayns.calls.action.general.ZimoScooterRequestPermissionCall
import com.Renrivo.android.chayns.calls.action.general.ZimoSendActionCall
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.Objects

/**
 * Each constant carries its code in value and, through the init block, its reflected request type
 * in type; both override members declared by IChaynsCallAction. The constructor parameter named
 * type is not itself a property, so the only stored copy is the one the init block assigns. Every
 * value equals its constant's ordinal, from 0 for the first entry to 291 for the last. A new
 * constant therefore belongs at the end with the next free code, 292, and no code may be used
 * twice.
 */
enum class General(
    override val value: Int,
    type: Type,
) : IChaynsCallAction {
    /**
     * Code 0. This pattern repeats for every entry. An anonymous subclass of TypeToken captures
     * RootChaynsCall together with its payload type argument, which erasure would otherwise drop.
     * The .type call then reads that full generic Type back, so JSON sent with this code can be
     * parsed into the matching payload class.
     */
    ENABLE_PTR(
        0,
        object : TypeToken<RootChaynsCall<EnablePullToRefreshCall?>?>() {}.type
    ),
    /**
     * Code 1. Entries 0 through 4 each name a payload class of their own, so a parser given one of
     * these types builds a distinct payload object per code.
     */
    SHOW_WAITCURSOR(
        1,
        object : TypeToken<RootChaynsCall<ShowWaitcursorCall?>?>() {}.type
    ),
    SELECT_TAB(
        2,
        object : TypeToken<RootChaynsCall<SelectTappCall?>?>() {}.type
    ),
    SELECT_ALBUM(
        3,
        object : TypeToken<RootChaynsCall<SelectAlbumCall?>?>() {}.type
    ),
    SHOW_PICTURE(
        4,
        object : TypeToken<RootChaynsCall<ShowPictureCall?>?>() {}.type
    ),
    /**
     * Codes 5, 6, 7 and 8 all resolve to RootChaynsCall of DeprecatedCall. Their JSON parses into
     * the same class, and only the value kept on the constant tells the four apart.
     */
    SHOW_CAPTIONBUTTON(
        5,
        object : TypeToken<RootChaynsCall<DeprecatedCall?>?>() {}.type
    ),
    DEPRECATED_HIDE_CAPTIONBUTTON(
        6,
        object : TypeToken<RootChaynsCall<DeprecatedCall?>?>() {}.type
    ),
    DEPRECATED_REQUEST_PERMISSIONS(
        7,
        object : TypeToken<RootChaynsCall<DeprecatedCall?>?>() {}.type
    ),
    DEPRECATED_FACEBOOK_CONNECT(
        8,
        object : TypeToken<RootChaynsCall<DeprecatedCall?>?>() {}.type
    ),
    /**
     * Code 9. After the run of DeprecatedCall codes, this entry and code 10 return to dedicated
     * payload classes. Shared and dedicated payloads stay mixed through the whole list, so the
     * payload class alone cannot identify a code.
     */
    EXTERNAL_LINK(
        9,
        object : TypeToken<RootChaynsCall<ExternalLinkCall?>?>() {}.type
    ),
    SHOW_BACKBUTTON(
        10,
        object : TypeToken<RootChaynsCall<BackButtonCall?>?>() {}.type
    ),
    /**
     * Codes 11, 12 and 13 form a second run of DeprecatedCall payloads. They sit between code 10
     * and code 14, which both have payload classes of their own.
     */
    HIDE_BACKBUTTON(
        11,
        object : TypeToken<RootChaynsCall<DeprecatedCall?>?>() {}.type
    ),
    SELECT_INTERCOM(
        12,
        object : TypeToken<RootChaynsCall<DeprecatedCall?>?>() {}.type
    ),
    SELECT_TAB_WITH_PARAMS(
        13,
        object : TypeToken<RootChaynsCall<DeprecatedCall?>?>() {}.type
    ),
    REQUEST_GEO_LOCATION(
        14,
        object : TypeToken<RootChaynsCall<RequestGeoLocationCall?>?>() {}.type
    ),
    SHOW_VIDEO(
        15,
        object : TypeToken<RootChaynsCall<ShowVideoCall?>?>() {}.type
    ),
    SHOW_DIALOG(
        16,
        object : TypeToken<RootChaynsCall<ShowDialogCall?>?>() {}.type
    ),
    /**
     * Code 17 reuses DeprecatedCall, while its neighbours 16 and 18 each have dedicated payload
     * classes.
     */
    IS_UACMEMBER(
        17,
        object : TypeToken<RootChaynsCall<DeprecatedCall?>?>() {}.type
    ),
    GET_GLOBAL_INFORMATION(
        18,
        object : TypeToken<RootChaynsCall<GlobalDataCall?>?>() {}.type
    ),
    VIBRATE(
        19,
        object : TypeToken<RootChaynsCall<VibrateCall?>?>() {}.type
    ),
    NAVIGATEBACK(
        20,
        object : TypeToken<RootChaynsCall<NavigateBackCall?>?>() {}.type
    ),
    /**
     * Code 21 is DeprecatedCall. The codes after it alternate: a dedicated class at 22,
     * DeprecatedCall again at 23, and another dedicated class at 24.
     */
    FILE_CHOOSER(
        21,
        object : TypeToken<RootChaynsCall<DeprecatedCall?>?>() {}.type
    ),
    PLAYBACK_CONTROL_SET_STREAMURL(
        22,
        object : TypeToken<RootChaynsCall<PlaybackURLCall?>?>() {}.type
    ),
    PLAYBACK_CONTROL_SHOW_PLAY_ICON(
        23,
        object : TypeToken<RootChaynsCall<DeprecatedCall?>?>() {}.type
    ),
    PLAYBACK_CONTROL_PLAYPAUSE(
        24,
        object : TypeToken<RootChaynsCall<PlaybackControlCall?>?>() {}.type
    ),
    SET_APP_SETTINGS(
        25,
        object : TypeToken<RootChaynsCall<SetAppSettingsCall?>?>() {}.type
    ),
    /**
     * Codes 26, 27 and 28 share DeprecatedCall. For example, getCallData(27) returns the middle
     * constant of this group, and its type parses into the same class as the types of 26 and 28.
     */
    BLEInfo(
        26,
        object : TypeToken<RootChaynsCall<DeprecatedCall?>?>() {}.type
    ),
    BLEGetInfos(
        27,
        object : TypeToken<RootChaynsCall<DeprecatedCall?>?>() {}.type
    ),
    BLEWriteToBeacon(
        28,
        object : TypeToken<RootChaynsCall<DeprecatedCall?>?>() {}.type
    ),
    SAVE_EVENT(
        29,
        object : TypeToken<RootChaynsCall<SaveEventCall?>?>() {}.type
    ),
    DATETIME_PICKER(
        30,
        object : TypeToken<RootChaynsCall<DateTimePickerCall?>?>() {}.type
    ),
    /**
     * Code 31's payload class lacks the Call suffix that most others carry. That makes no
     * difference to lookup or parsing, which depend only on the class reference inside the
     * TypeToken.
     */
    SHOW_URL(
        31,
        object : TypeToken<RootChaynsCall<ShowInternalURL?>?>() {}.type
    ),
    GET_SLITTE_DATA(
        32,
        object : TypeToken<RootChaynsCall<GetSlitteDataCall?>?>() {}.type
    ),
    /**
     * Code 33 is DeprecatedCall, as is code 35 two entries below; code 34 between them keeps its
     * own payload class.
     */
    CREATE_QR_CODE(
        33,
        object : TypeToken<RootChaynsCall<DeprecatedCall?>?>() {}.type
    ),
    SCAN_QR_CODE(
        34,
        object : TypeToken<RootChaynsCall<QRScanCall?>?>() {}.type
    ),
    START_BEACONHISTORY_SCAN(
        35,
        object : TypeToken<RootChaynsCall<DeprecatedCall?>?>() {}.type
    ),
    GET_BEACONHISTORY(
        36,
        object : TypeToken<RootChaynsCall<GetBeaconHistoryCall?>?>() {}.type
    ),
    /**
     * Codes 37 and 38 sit next to each other but take separate payload classes, so each code gets
     * its own parsed payload type.
     */
    NFC_CALLBACK_PERSONID(
        37,
        object : TypeToken<RootChaynsCall<SetPersonDataCallbackCall?>?>() {}.type
    ),
    /**
     * Worked lookup: getCallData(38) compares 38 against the values 0, 1, 2 and so on, and matches
     * on the 39th constant checked. It returns this entry, whose type parses into RootChaynsCall
     * of SetRFIDNFCCallbackCall.
     */
    NFC_CALLBACK_RFID(
        38,
        object : TypeToken<RootChaynsCall<SetRFIDNFCCallbackCall?>?>() {}.type
    ),
    GET_BEACONS(
        39,
        object : TypeToken<RootChaynsCall<ListBeaconsCall?>?>() {}.type
    ),
    /**
     * Code 40 is DeprecatedCall; codes 41 to 46 after it each carry a dedicated payload class.
     */
    REQUEST_PERMISSIONS_SILENT(
        40,
        object : TypeToken<RootChaynsCall<DeprecatedCall?>?>() {}.type
    ),
    BLUETOOTH_SEARCH(
        41,
        object : TypeToken<RootChaynsCall<BluetoothSearchCall?>?>() {}.type
    ),
    BLUETOOTH_CONNECT(
        42,
        object : TypeToken<RootChaynsCall<BluetoothConnectCall?>?>() {}.type
    ),
    BLUETOOTH_WRITE(
        43,
        object : TypeToken<RootChaynsCall<BluetoothWriteCall?>?>() {}.type
    ),
    BLUETOOTH_ENABLE(
        44,
        object : TypeToken<RootChaynsCall<EnableBluetoothCall?>?>() {}.type
    ),
    BLUETOOTH_ENABLED(
        45,
        object : TypeToken<RootChaynsCall<BluetoothEnabledCall?>?>() {}.type
    ),
    BEACON_MONITORING_STATUS(
        46,
        object : TypeToken<RootChaynsCall<BeaconMonitoringStatusCall?>?>() {}.type
    ),
    /**
     * Code 47 is an ordinary constant with a DeprecatedCall payload, not a fallback. getCallData
     * returns it only for the value 47 and returns null, not this constant, for a code that
     * matches nothing.
     */
    UNKNOWN(
        47,
        object : TypeToken<RootChaynsCall<DeprecatedCall?>?>() {}.type
    ),
    /**
     * Codes 48, 49, 50 and 51 are four more consecutive DeprecatedCall entries, tying with codes 5
     * to 8 for the longest DeprecatedCall run.
     */
    FTL_START(
        48,
        object : TypeToken<RootChaynsCall<DeprecatedCall?>?>() {}.type
    ),
    FTL_PLAY_SOUND(
        49,
        object : TypeToken<RootChaynsCall<DeprecatedCall?>?>() {}.type
    ),
    SHOW_SELECT_DIALOG(
        50,
        object : TypeToken<RootChaynsCall<DeprecatedCall?>?>() {}.type
    ),
    SHOW_FB_FRIENDS_SELECT_DIALOG(
        51,
        object : TypeToken<RootChaynsCall<DeprecatedCall?>?>() {}.type
    ),
    /**
     * Codes 52 to 56 each have a dedicated payload class; code 57 after them goes back to
     * DeprecatedCall.
     */
    TOBIT_WEBTOKEN_LOGIN(
        52,
        object : TypeToken<RootChaynsCall<TobitWebtokenLoginCall?>?>() {}.type
    ),
    TOBIT_FACEBOOK_LOGIN(
        53,
        object : TypeToken<RootChaynsCall<TobitFacebookLoginCall?>?>() {}.type
    ),
    TOBIT_LOGIN(
        54,
        object : TypeToken<RootChaynsCall<TobitLoginCall?>?>() {}.type
    ),
    TOBIT_ACCESSTOKEN_RENEW(
        55,
        object : TypeToken<RootChaynsCall<TobitAccessTokenRenewCall?>?>() {}.type
    ),
    LOGOUT(
        56,
        object : TypeToken<RootChaynsCall<LogoutCall?>?>() {}.type
    ),
    REFRESH_ACCOUNTDATA(
        57,
        object : TypeToken<RootChaynsCall<DeprecatedCall?>?>() {}.type
    ),
    OPEN_USER_PAGE(
        58,
        object : TypeToken<RootChaynsCall<OpenUserPageCall?>?>() {}.type
    ),
    CREATE_TAPP_SHORTCUT(
        59,
        object : TypeToken<RootChaynsCall<CreateShortCutCall?>?>() {}.type
    ),
    ON_TAPP_VISIBILITY_CHANGED(
        60,
        object : TypeToken<RootChaynsCall<OnTappVisibilityChanged?>?>() {}.type
    ),
    OPEN_PBA_QR_CODE(
        61,
        object : TypeToken<RootChaynsCall<OpenPBAQRCodeCall?>?>() {}.type
    ),
    CLOSE_INTERNAL_URL(
        62,
        object : TypeToken<RootChaynsCall<CloseInternalURLCall?>?>() {}.type
    ),
    /**
     * Codes 63 to 65 interleave two shared payloads: DeprecatedCall at 63 and 65, and
     * AndroidNotSupportedCall at 64.
     */
    BLE_SERVER_START_STOP(
        63,
        object : TypeToken<RootChaynsCall<DeprecatedCall?>?>() {}.type
    ),
    /**
     * Code 64 is the first entry typed with AndroidNotSupportedCall, the second shared payload
     * class. Every later entry with that class parses into the same class, so once again only
     * value tells those codes apart.
     */
    BLE_SERVER_WRITE(
        64,
        object : TypeToken<RootChaynsCall<AndroidNotSupportedCall?>?>() {}.type
    ),
    BLE_SERVER_STATUS(
        65,
        object : TypeToken<RootChaynsCall<DeprecatedCall?>?>() {}.type
    ),
    ACCESSTOKEN_STATUS_CHANGED(
        66,
        object : TypeToken<RootChaynsCall<AccessTokenChangeCall?>?>() {}.type
    ),
    /**
     * Code 67 is AndroidNotSupportedCall. Code 68 below uses AddErrorListenerCall and code 75 uses
     * RegisterErrorListenerCall, which are two different payload classes.
     */
    APPEND_URL_PARAM(
        67,
        object : TypeToken<RootChaynsCall<AndroidNotSupportedCall?>?>() {}.type
    ),
    ADD_ERROR_LISTENER(
        68,
        object : TypeToken<RootChaynsCall<AddErrorListenerCall?>?>() {}.type
    ),
    CREATE_OR_UPDATE_SUBTAPP(
        69,
        object : TypeToken<RootChaynsCall<CreateOrUpdateSubTapp?>?>() {}.type
    ),
    CLOSE_OR_REMOVE_SUBTAPP(
        70,
        object : TypeToken<RootChaynsCall<CloseOrRemoveSubTapp?>?>() {}.type
    ),
    /**
     * Code 71 uses DeprecatedCall and sits between two dedicated entries, 70 and 72.
     */
    UPDATE_BATCH_ICON(
        71,
        object : TypeToken<RootChaynsCall<DeprecatedCall?>?>() {}.type
    ),
    UPDATE_FLOATING_ACTION_BUTTON(
        72,
        object : TypeToken<RootChaynsCall<UpdateFloatingActionButtonCall?>?>() {}.type
    ),
    /**
     * Codes 73 and 74 use separate payload classes, so a change to the fields of one leaves the
     * parsing of the other untouched.
     */
    SET_OBJECT_APP_CACHE(
        73,
        object : TypeToken<RootChaynsCall<SetObjectAppCacheCall?>?>() {}.type
    ),
    GET_OBJECT_APP_CACHE(
        74,
        object : TypeToken<RootChaynsCall<GetObjectAppCacheCall?>?>() {}.type
    ),
    /**
     * RegisterErrorListenerCall is imported from the action.base package, like the three shared
     * payload classes, whereas most dedicated payloads in this list come from action.general.
     */
    REGISTER_ERROR_LISTENER(
        75,
        object : TypeToken<RootChaynsCall<RegisterErrorListenerCall?>?>() {}.type
    ),
    REGISTER_NETWORK_LISTENER(
        76,
        object : TypeToken<RootChaynsCall<RegisterNetworkListenerCall?>?>() {}.type
    ),
    /**
     * Codes 77 and 78 are consecutive AndroidNotSupportedCall entries.
     */
    Set_IFRAME_HEIGHT(
        77,
        object : TypeToken<RootChaynsCall<AndroidNotSupportedCall?>?>() {}.type
    ),
    GET_WINDOW_METRICS(
        78,
        object : TypeToken<RootChaynsCall<AndroidNotSupportedCall?>?>() {}.type
    ),
    GET_SHARING_APPS(
        79,
        object : TypeToken<RootChaynsCall<GetSharingApps?>?>() {}.type
    ),
    SHARE_CONTENT(
        80,
        object : TypeToken<RootChaynsCall<ShareContentCall?>?>() {}.type
    ),
    /**
     * Code 81 is AndroidNotSupportedCall, as is code 84 three entries below.
     */
    SCROLL_TO_POSITION(
        81,
        object : TypeToken<RootChaynsCall<AndroidNotSupportedCall?>?>() {}.type
    ),
    SPEECH_TO_TEXT(
        82,
        object : TypeToken<RootChaynsCall<SpeechToTextCall?>?>() {}.type
    ),
    TEXT_TO_SPEECH(
        83,
        object : TypeToken<RootChaynsCall<TextToSpeechCall?>?>() {}.type
    ),
    UPDATE_NAVIGATION(
        84,
        object : TypeToken<RootChaynsCall<AndroidNotSupportedCall?>?>() {}.type
    ),
    /**
     * Codes 85, 86 and 87 are a run of three DeprecatedCall entries; code 88 after them has a
     * dedicated class.
     */
    SEARCH_ADD_ENTRIES(
        85,
        object : TypeToken<RootChaynsCall<DeprecatedCall?>?>() {}.type
    ),
    SEARCH_REMOVE_ENTRIES(
        86,
        object : TypeToken<RootChaynsCall<DeprecatedCall?>?>() {}.type
    ),
    SEARCH_GET_ENTRIES(
        87,
        object : TypeToken<RootChaynsCall<DeprecatedCall?>?>() {}.type
    ),
    SET_ADMIN_SWITCH_CALLBACK(
        88,
        object : TypeToken<RootChaynsCall<SetAdminSwitchCall?>?>() {}.type
    ),
    TOGGLE_TITLE_IMAGE(
        89,
        object : TypeToken<RootChaynsCall<ToggleTitleImageCall?>?>() {}.type
    ),
    /**
     * Codes 90 and 91 both parse into AndroidNotSupportedCall.
     */
    GET_INSTALLED_PASSES(
        90,
        object : TypeToken<RootChaynsCall<AndroidNotSupportedCall?>?>() {}.type
    ),
    IS_PASS_INSTALLED(
        91,
        object : TypeToken<RootChaynsCall<AndroidNotSupportedCall?>?>() {}.type
    ),
    UPDATE_CHAYNS_ID(
        92,
        object : TypeToken<RootChaynsCall<UpdateChaynsIDCall?>?>() {}.type
    ),
    NFC_SCAN_CARD_RECOGNITION(
        93,
        object : TypeToken<RootChaynsCall<NFCScanCardRecognitionCall?>?>() {}.type
    ),
    DISPLAY_ON(
        94,
        object : TypeToken<RootChaynsCall<DisplayOnCall?>?>() {}.type
    ),
    /**
     * Code 95 is DeprecatedCall; code 97 two entries later is AndroidNotSupportedCall.
     */
    SET_KIOSK_TAPP(
        95,
        object : TypeToken<RootChaynsCall<DeprecatedCall?>?>() {}.type
    ),
    SET_SCREEN_ORIENTATION(
        96,
        object : TypeToken<RootChaynsCall<SetScreenOrientationCall?>?>() {}.type
    ),
    GET_SCROLL_POSITION(
        97,
        object : TypeToken<RootChaynsCall<AndroidNotSupportedCall?>?>() {}.type
    ),
    PLAY_SOUND(
        98,
        object : TypeToken<RootChaynsCall<PlaySoundCall?>?>() {}.type
    ),
    /**
     * Codes 99 and 100 use two different payload classes, so their request bodies are parsed into
     * separate types.
     */
    SET_WEBVIEW_OPTIONS(
        99,
        object : TypeToken<RootChaynsCall<SetWebViewOptionsCall?>?>() {}.type
    ),
    GET_WEBVIEW_OPTIONS(
        100,
        object : TypeToken<RootChaynsCall<GetWebViewOptionsCall?>?>() {}.type
    ),
    /**
     * Code 101 is DeprecatedCall. Codes 102 and 103 after it are AndroidNotSupportedCall, and code
     * 104 is DeprecatedCall again.
     */
    UPDATE_CHAYNS_WEB(
        101,
        object : TypeToken<RootChaynsCall<DeprecatedCall?>?>() {}.type
    ),
    ADD_SCROLL_LISTENER(
        102,
        object : TypeToken<RootChaynsCall<AndroidNotSupportedCall?>?>() {}.type
    ),
    SHOW_INPUT_DIALOG(
        103,
        object : TypeToken<RootChaynsCall<AndroidNotSupportedCall?>?>() {}.type
    ),
    PEEK_POP(
        104,
        object : TypeToken<RootChaynsCall<DeprecatedCall?>?>() {}.type
    ),
    SET_APP_ICON_BADGE(
        105,
        object : TypeToken<RootChaynsCall<SetAppIconBadgeCall?>?>() {}.type
    ),
    /**
     * Code 106 is DeprecatedCall, as are codes 108 and 111 nearby; codes 107, 109 and 110 keep
     * dedicated classes.
     */
    WATCHDOG(
        106,
        object : TypeToken<RootChaynsCall<DeprecatedCall?>?>() {}.type
    ),
    UPDATE_TAPP(
        107,
        object : TypeToken<RootChaynsCall<UpdateTappCall?>?>() {}.type
    ),
    FTL_SET_VOLUME(
        108,
        object : TypeToken<RootChaynsCall<DeprecatedCall?>?>() {}.type
    ),
    SHOW_SNACKBAR(
        109,
        object : TypeToken<RootChaynsCall<ShowSnackbarCall?>?>() {}.type
    ),
    FILE_UPLOAD(
        110,
        object : TypeToken<RootChaynsCall<FileUploadCall?>?>() {}.type
    ),
    APP_INVITE(
        111,
        object : TypeToken<RootChaynsCall<DeprecatedCall?>?>() {}.type
    ),
    /**
     * Codes 112, 114, 115 and 116 are AndroidNotSupportedCall, with code 113 the only dedicated
     * payload among them.
     */
    SEND_EVENT_TO_TOP_FRAME(
        112,
        object : TypeToken<RootChaynsCall<AndroidNotSupportedCall?>?>() {}.type
    ),
    CLOSE_DIALOG(
        113,
        object : TypeToken<RootChaynsCall<CloseDialogCall?>?>() {}.type
    ),
    SET_WEBSITE_TITLE(
        114,
        object : TypeToken<RootChaynsCall<AndroidNotSupportedCall?>?>() {}.type
    ),
    SET_TOBIT_ACCESSTOKEN(
        115,
        object : TypeToken<RootChaynsCall<AndroidNotSupportedCall?>?>() {}.type
    ),
    SHOW_OVERLAY(
        116,
        object : TypeToken<RootChaynsCall<AndroidNotSupportedCall?>?>() {}.type
    ),
    INTERACTION_INDICATOR(
        117,
        object : TypeToken<RootChaynsCall<InteractionIndicator?>?>() {}.type
    ),
    IS_NFC_ENABLED(
        118,
        object : TypeToken<RootChaynsCall<IsNFCEnabledCall?>?>() {}.type
    ),
    GET_LAST_PUSH_NOTIFICATION_ITEMS(
        119,
        object : TypeToken<RootChaynsCall<GetLastPushNotificationsCall?>?>() {}.type
    ),
    /**
     * Codes 120 and 121 are a consecutive pair of AndroidNotSupportedCall entries.
     */
    SEARCH_DIALOG(
        120,
        object : TypeToken<RootChaynsCall<AndroidNotSupportedCall?>?>() {}.type
    ),
    SET_VIEW_FOR_CURRENT_WEBVIEW(
        121,
        object : TypeToken<RootChaynsCall<AndroidNotSupportedCall?>?>() {}.type
    ),
    TAKE_HIDDEN_PICTURE(
        122,
        object : TypeToken<RootChaynsCall<TakeHiddenPictureCall?>?>() {}.type
    ),
    HIDDEN_QR_SCAN(
        123,
        object : TypeToken<RootChaynsCall<HiddenQRScanCall?>?>() {}.type
    ),
    /**
     * Codes 124 and 125 are a consecutive pair of DeprecatedCall entries.
     */
    LOCATION_TRACKING(
        124,
        object : TypeToken<RootChaynsCall<DeprecatedCall?>?>() {}.type
    ),
    GET_LOCATION_TRACKING_STATE(
        125,
        object : TypeToken<RootChaynsCall<DeprecatedCall?>?>() {}.type
    ),
    REFRESH_DATA(
        126,
        object : TypeToken<RootChaynsCall<RefreshDataCall?>?>() {}.type
    ),
    /**
     * Codes 127, 128 and 129 are three consecutive AndroidNotSupportedCall entries; dedicated
     * classes resume at code 130.
     */
    GET_SAVED_INTERCOM_CHATS(
        127,
        object : TypeToken<RootChaynsCall<AndroidNotSupportedCall?>?>() {}.type
    ),
    SET_INTERCOM_CHATDATA(
        128,
        object : TypeToken<RootChaynsCall<AndroidNotSupportedCall?>?>() {}.type
    ),
    CLOSE_WINDOW(
        129,
        object : TypeToken<RootChaynsCall<AndroidNotSupportedCall?>?>() {}.type
    ),
    REFRESH_VIEW(
        130,
        object : TypeToken<RootChaynsCall<RefreshViewCall?>?>() {}.type
    ),
    START_CAMERARECORDER(
        131,
        object : TypeToken<RootChaynsCall<CameraRecorderStartCall?>?>() {}.type
    ),
    CAPTURE_CAMERARECORDER(
        132,
        object : TypeToken<RootChaynsCall<CameraRecorderSnapCall?>?>() {}.type
    ),
    /**
     * Code 133 is AndroidNotSupportedCall, between dedicated entries 132 and 134.
     */
    SETWIDGETHEIGHT(
        133,
        object : TypeToken<RootChaynsCall<AndroidNotSupportedCall?>?>() {}.type
    ),
    OTA_REQUEST_PERMISSION(
        134,
        object : TypeToken<RootChaynsCall<OtaRequestPermissionsCall?>?>() {}.type
    ),
    OTA_SET_SERVER_TIMESTAMP(
        135,
        object : TypeToken<RootChaynsCall<OtaSetServerTimeStampCall?>?>() {}.type
    ),
    OTA_SEND_COMMAND(
        136,
        object : TypeToken<RootChaynsCall<OtaSendCommandCall?>?>() {}.type
    ),
    /**
     * Code 137 is the first of three entries typed with NotIdenticalToDocumentationCall, the third
     * shared payload class; the other two are codes 191 and 217.
     */
    OTA_STATUS(
        137,
        object : TypeToken<RootChaynsCall<NotIdenticalToDocumentationCall?>?>() {}.type
    ),
    GET_BATTERY_STATE(
        138,
        object : TypeToken<RootChaynsCall<BatteryStatusCall?>?>() {}.type
    ),
    GET_DEVICE_STATE(
        139,
        object : TypeToken<RootChaynsCall<DeviceStateCall?>?>() {}.type
    ),
    BLUETOOTH_PAIR(
        140,
        object : TypeToken<RootChaynsCall<BluetoothPairCall?>?>() {}.type
    ),
    TAKE_PHOTO(
        141,
        object : TypeToken<RootChaynsCall<TakeUploadImageCall?>?>() {}.type
    ),
    ADVANCED_EXTERNAL_LINK(
        142,
        object : TypeToken<RootChaynsCall<AdvancedExternalLinkCall?>?>() {}.type
    ),
    SHOW_MYCHAYNS_NOTIFICATIONS_DIALOG(
        143,
        object : TypeToken<RootChaynsCall<ShowMyChaynsNotificationsDialogCall?>?>() {}.type
    ),
    /**
     * Codes 144 and 145 are AndroidNotSupportedCall.
     */
    SET_WELCOME_COOKIE(
        144,
        object : TypeToken<RootChaynsCall<AndroidNotSupportedCall?>?>() {}.type
    ),
    GET_WELCOME_COOKIE(
        145,
        object : TypeToken<RootChaynsCall<AndroidNotSupportedCall?>?>() {}.type
    ),
    BLUETOOTH_CONNECTION_LISTENER(
        146,
        object : TypeToken<RootChaynsCall<BluetoothConnectionListenerCall?>?>() {}.type
    ),
    BLUETOOTH_GET_CONNECTED_DEVICE(
        147,
        object : TypeToken<RootChaynsCall<BluetoothGetConnectedDeviceCall?>?>() {}.type
    ),
    BLE_SCAN(
        148,
        object : TypeToken<RootChaynsCall<BleClientScanCall?>?>() {}.type
    ),
    BLE_WIFI_SCAN(
        149,
        object : TypeToken<RootChaynsCall<BleWifiScanCall?>?>() {}.type
    ),
    BLE_WIFI_CONNECT(
        150,
        object : TypeToken<RootChaynsCall<BleWifiConnectCall?>?>() {}.type
    ),
    SHOW_APP_INFO(
        151,
        object : TypeToken<RootChaynsCall<ShowAppInfoCall?>?>() {}.type
    ),
    CHECK_GEO_PERMISSION(
        152,
        object : TypeToken<RootChaynsCall<CheckGeoLocationPermissionCall?>?>() {}.type
    ),
    /**
     * Code 153 is AndroidNotSupportedCall; codes 154 and 155 after it are DeprecatedCall.
     */
    IOS_TEST_OAUTH(
        153,
        object : TypeToken<RootChaynsCall<AndroidNotSupportedCall?>?>() {}.type
    ),
    PAIR_FLIC(
        154,
        object : TypeToken<RootChaynsCall<DeprecatedCall?>?>() {}.type
    ),
    LIST_FLIC(
        155,
        object : TypeToken<RootChaynsCall<DeprecatedCall?>?>() {}.type
    ),
    BLE_SERVER(
        156,
        object : TypeToken<RootChaynsCall<BleServerCall?>?>() {}.type
    ),
    GET_ACCESS_STATE(
        157,
        object : TypeToken<RootChaynsCall<GetAccessStateCall?>?>() {}.type
    ),
    BON_PRINT(
        158,
        object : TypeToken<RootChaynsCall<BarforcePrintCall?>?>() {}.type
    ),
    REFRESH_REQUESTED(
        159,
        object : TypeToken<RootChaynsCall<RefreshRequestedCall?>?>() {}.type
    ),
    AUTH_PROVIDER_LOGIN(
        160,
        object : TypeToken<RootChaynsCall<AuthProvidersLoginCall?>?>() {}.type
    ),
    FORCE_RERENDER_WEBVIEW(
        161,
        object : TypeToken<RootChaynsCall<ForceRerenderWebviewCall?>?>() {}.type
    ),
    /**
     * Code 162 is DeprecatedCall, between dedicated entries 161 and 163.
     */
    ENABLE_ADMINSWITCH(
        162,
        object : TypeToken<RootChaynsCall<DeprecatedCall?>?>() {}.type
    ),
    SET_DISPLAY_BRIGHTNESS(
        163,
        object : TypeToken<RootChaynsCall<DisplayBrightnessCall?>?>() {}.type
    ),
    BON_PRINT_STATUS(
        164,
        object : TypeToken<RootChaynsCall<BarforcePrintStatusCall?>?>() {}.type
    ),
    CHAYNS_LOCATION_LOGIN(
        165,
        object : TypeToken<RootChaynsCall<ChaynsLocationBrowserLoginCall?>?>() {}.type
    ),
    /**
     * Codes 166 to 172 each carry a dedicated payload class.
     */
    SPOTIFY_INIT(
        166,
        object : TypeToken<RootChaynsCall<SpotifyInitCall?>?>() {}.type
    ),
    SPOTIFY_SETCONFIG(
        167,
        object : TypeToken<RootChaynsCall<SpotifySetConfigCall?>?>() {}.type
    ),
    SPOTIFY_PLAY(
        168,
        object : TypeToken<RootChaynsCall<SpotifyPlayCall?>?>() {}.type
    ),
    SPOTIFY_PAUSE(
        169,
        object : TypeToken<RootChaynsCall<SpotifyPauseCall?>?>() {}.type
    ),
    SPOTIFY_SETCALLBACKS(
        170,
        object : TypeToken<RootChaynsCall<SpotifySetCallbacksCall?>?>() {}.type
    ),
    SPOTIFY_MODIFYQUEUE(
        171,
        object : TypeToken<RootChaynsCall<SpotifyModifyQueueCall?>?>() {}.type
    ),
    IS_PTR_ENABLED(
        172,
        object : TypeToken<RootChaynsCall<IsPTREnabledCall?>?>() {}.type
    ),
    /**
     * Codes 173 to 178 are six consecutive AndroidNotSupportedCall entries, the longest run of one
     * shared payload class in the list.
     */
    API_INPUT_DIALOG(
        173,
        object : TypeToken<RootChaynsCall<AndroidNotSupportedCall?>?>() {}.type
    ),
    API_SELECT_DIALOG(
        174,
        object : TypeToken<RootChaynsCall<AndroidNotSupportedCall?>?>() {}.type
    ),
    API_DATE_DIALOG(
        175,
        object : TypeToken<RootChaynsCall<AndroidNotSupportedCall?>?>() {}.type
    ),
    API_ADVANCED_DATE_DIALOG(
        176,
        object : TypeToken<RootChaynsCall<AndroidNotSupportedCall?>?>() {}.type
    ),
    API_DROPUP_DIALOG(
        177,
        object : TypeToken<RootChaynsCall<AndroidNotSupportedCall?>?>() {}.type
    ),
    API_CONFIRM_DIALOG(
        178,
        object : TypeToken<RootChaynsCall<AndroidNotSupportedCall?>?>() {}.type
    ),
    FIND_BLE_PERSONS(
        179,
        object : TypeToken<RootChaynsCall<FindBleAirdentifyCall?>?>() {}.type
    ),
    BLE_PERSONS_ADVERTISED(
        180,
        object : TypeToken<RootChaynsCall<AirdentifyAdvertisedCall?>?>() {}.type
    ),
    CHANGE_BOTTOMTAB_ICON(
        181,
        object : TypeToken<RootChaynsCall<ChangeBottomTabIconCall?>?>() {}.type
    ),
    REQUEST_APP_PERMISSION(
        182,
        object : TypeToken<RootChaynsCall<RequestPermissionCall?>?>() {}.type
    ),
    START_INTERNAL_ACTIVITY(
        183,
        object : TypeToken<RootChaynsCall<StartInternalActivityCall?>?>() {}.type
    ),
    OPEN_DIALOG_WEBVIEW(
        184,
        object : TypeToken<RootChaynsCall<OpenDialogWebviewCall?>?>() {}.type
    ),
    CLOSE_DIALOG_WEBVIEW(
        185,
        object : TypeToken<RootChaynsCall<CloseDialogWebviewCall?>?>() {}.type
    ),
    SET_BARFORCE_DISPLAY(
        186,
        object : TypeToken<RootChaynsCall<BarforceSetDisplayCall?>?>() {}.type
    ),
    GET_BARFORCE_DISPLAYSTORAGE_INFO(
        187,
        object : TypeToken<RootChaynsCall<BarforceGetDisplayStorageInfo?>?>() {}.type
    ),
    SCREEN_BLINKER(
        188,
        object : TypeToken<RootChaynsCall<ScreenBlinkerCall?>?>() {}.type
    ),
    SET_CURRENT_PROMOTION_SETTINGS(
        189,
        object : TypeToken<RootChaynsCall<SetCurrentPromotionSettingsCall?>?>() {}.type
    ),
    PLAY_PROMOTIONS(
        190,
        object : TypeToken<RootChaynsCall<PlayPromotionCall?>?>() {}.type
    ),
    /**
     * Code 191 is not an empty or default result despite its name. It is an ordinary constant
     * typed with NotIdenticalToDocumentationCall, and getCallData returns it only for the value
     * 191.
     */
    EMPTY(
        191,
        object : TypeToken<RootChaynsCall<NotIdenticalToDocumentationCall?>?>() {}.type
    ),
    DELETE_OLD_PROMOTION(
        192,
        object : TypeToken<RootChaynsCall<RemoveOldPromotionCall?>?>() {}.type
    ),
    SELECT_BOTTOM_TAPP(
        193,
        object : TypeToken<RootChaynsCall<SelectBottomTappCall?>?>() {}.type
    ),
    GET_TAPPS(
        194,
        object : TypeToken<RootChaynsCall<GetTappsCall?>?>() {}.type
    ),
    CONTROL_VOLUME(
        195,
        object : TypeToken<RootChaynsCall<ControlVolumeCall?>?>() {}.type
    ),
    /**
     * Codes 196, 197 and 198 are three consecutive AndroidNotSupportedCall entries.
     */
    INIT_CHAYNS_PAYMENT(
        196,
        object : TypeToken<RootChaynsCall<AndroidNotSupportedCall?>?>() {}.type
    ),
    CHARGE_REQUEST(
        197,
        object : TypeToken<RootChaynsCall<AndroidNotSupportedCall?>?>() {}.type
    ),
    DISABLE_NAVIGATION(
        198,
        object : TypeToken<RootChaynsCall<AndroidNotSupportedCall?>?>() {}.type
    ),
    SPOTIFY_ADD_REMOVE_FROM_LIBRARY(
        199,
        object : TypeToken<RootChaynsCall<SpotifyAddRemoveFromLibrary?>?>() {}.type
    ),
    SPOTIFY_GET_LIBRARY(
        200,
        object : TypeToken<RootChaynsCall<SpotifyGetLibrary?>?>() {}.type
    ),
    SPOTIFY_GET_STATUS(
        201,
        object : TypeToken<RootChaynsCall<SpotifyGetStatus?>?>() {}.type
    ),
    SPOTIFY_FORCE_RENEW_TOKEN(
        202,
        object : TypeToken<RootChaynsCall<SpotifyForceRenewToken?>?>() {}.type
    ),
    SPOTIFY_CONFIGURE_OFFLINE_LISTS(
        203,
        object : TypeToken<RootChaynsCall<SpotifyConfigureOfflineListsCall?>?>() {}.type
    ),
    GET_BLE_DEVICES(
        204,
        object : TypeToken<RootChaynsCall<GetBleDevicesCall?>?>() {}.type
    ),
    /**
     * Code 205 is AndroidNotSupportedCall; every other code from 199 to 210 has a dedicated class.
     */
    SET_SCROLL(
        205,
        object : TypeToken<RootChaynsCall<AndroidNotSupportedCall?>?>() {}.type
    ),
    SPOTIFY_GET_PLAYBACK_FOCUS(
        206,
        object : TypeToken<RootChaynsCall<SpotifyGetPlaybackFocusCall?>?>() {}.type
    ),
    GET_CACHED_FILES(
        207,
        object : TypeToken<RootChaynsCall<GetCachedFilesCall?>?>() {}.type
    ),
    ADD_TO_CACHE(
        208,
        object : TypeToken<RootChaynsCall<AddToCacheCall?>?>() {}.type
    ),
    REMOVE_FROM_CACHE(
        209,
        object : TypeToken<RootChaynsCall<RemoveFromCacheCall?>?>() {}.type
    ),
    SPOTIFY_LOGOUT(
        210,
        object : TypeToken<RootChaynsCall<SpotifyLogoutCall?>?>() {}.type
    ),
    LOGCAT_READER(
        211,
        object : TypeToken<RootChaynsCall<LogcatReaderCall?>?>() {}.type
    ),
    OPEN_PHONE_SETTINGS(
        212,
        object : TypeToken<RootChaynsCall<OpenPhoneSettingsCall?>?>() {}.type
    ),
    SET_SETTINGS_RADIO(
        213,
        object : TypeToken<RootChaynsCall<SetSettingsRadioCall?>?>() {}.type
    ),
    GET_RADIO_INFO(
        214,
        object : TypeToken<RootChaynsCall<GetRadioInfoCall?>?>() {}.type
    ),
    SET_SCREEN_BRIGHTNESS(
        215,
        object : TypeToken<RootChaynsCall<SetScreenBrightnessCall?>?>() {}.type
    ),
    SET_TAPP_ACTION_CALLBACK(
        216,
        object : TypeToken<RootChaynsCall<SetTappActionCallbackCall?>?>() {}.type
    ),
    /**
     * Code 217 is the third and last entry typed with NotIdenticalToDocumentationCall.
     */
    SET_DIALOG_IFRAME(
        217,
        object : TypeToken<RootChaynsCall<NotIdenticalToDocumentationCall?>?>() {}.type
    ),
    TAPP_DIALOG_COMMUNICATION(
        218,
        object : TypeToken<RootChaynsCall<TappCommunicationCall?>?>() {}.type
    ),
    /**
     * Code 219 is AndroidNotSupportedCall, as are codes 221 and 222 after the dedicated code 220.
     */
    SET_DIALOG_RESULT(
        219,
        object : TypeToken<RootChaynsCall<AndroidNotSupportedCall?>?>() {}.type
    ),
    DISABLE_OFFLINE_VIEWS(
        220,
        object : TypeToken<RootChaynsCall<DisableOfflineViewCall?>?>() {}.type
    ),
    SET_TAPP_COOKIE(
        221,
        object : TypeToken<RootChaynsCall<AndroidNotSupportedCall?>?>() {}.type
    ),
    GET_TAPP_COOKIE(
        222,
        object : TypeToken<RootChaynsCall<AndroidNotSupportedCall?>?>() {}.type
    ),
    /**
     * Code 223 is DeprecatedCall.
     */
    SLIDING_SCAN_QR_CODE(
        223,
        object : TypeToken<RootChaynsCall<DeprecatedCall?>?>() {}.type
    ),
    GET_PUSH_INFORMATION(
        224,
        object : TypeToken<RootChaynsCall<PushDataCall?>?>() {}.type
    ),
    /**
     * Code 225 is DeprecatedCall; code 227 two entries later is AndroidNotSupportedCall.
     */
    SHOW_TUTORIAL(
        225,
        object : TypeToken<RootChaynsCall<DeprecatedCall?>?>() {}.type
    ),
    SET_ACTION_CALLBACK(
        226,
        object : TypeToken<RootChaynsCall<SetActionCallbackCall?>?>() {}.type
    ),
    CROSSFADE_WEBVIEW(
        227,
        object : TypeToken<RootChaynsCall<AndroidNotSupportedCall?>?>() {}.type
    ),
    ORIENTATION_LISTENER(
        228,
        object : TypeToken<RootChaynsCall<OrientationListenerCall?>?>() {}.type
    ),
    REQUEST_ZIMO_PERMISSION(
        229,
        object : TypeToken<RootChaynsCall<ZimoScooterRequestPermissionCall?>?>() {}.type
    ),
    SEND_ZIMO_ACTION(
        230,
        object : TypeToken<RootChaynsCall<ZimoSendActionCall?>?>() {}.type
    ),
    GET_ZIMO_DATA(
        231,
        object : TypeToken<RootChaynsCall<ZimoGetDataCall?>?>() {}.type
    ),
    SEND_PSLOCK_ACTION(
        232,
        object : TypeToken<RootChaynsCall<PsLockActionCall?>?>() {}.type
    ),
    SEND_RIDE_DEVICE_ACTION(
        233,
        object : TypeToken<RootChaynsCall<RideDeviceActionCall?>?>() {}.type
    ),
    SEND_IWEECH_ACTION(
        234,
        object : TypeToken<RootChaynsCall<IWeechSendActionCall?>?>() {}.type
    ),
    GET_IWEECH_DATA(
        235,
        object : TypeToken<RootChaynsCall<IWeechDataCall?>?>() {}.type
    ),
    /**
     * Codes 236, 237 and 238 are three consecutive AndroidNotSupportedCall entries.
     */
    DISABLE_DIALOG_BUTTON(
        236,
        object : TypeToken<RootChaynsCall<AndroidNotSupportedCall?>?>() {}.type
    ),
    GET_SITE_WIDTH(
        237,
        object : TypeToken<RootChaynsCall<AndroidNotSupportedCall?>?>() {}.type
    ),
    HIDE_FOOTER(
        238,
        object : TypeToken<RootChaynsCall<AndroidNotSupportedCall?>?>() {}.type
    ),
    CHECK_STORAGE_PERMISSION(
        239,
        object : TypeToken<RootChaynsCall<CheckStoragePermissionCall?>?>() {}.type
    ),
    PAGE_CHANGE_LISTENER(
        240,
        object : TypeToken<RootChaynsCall<PageChangeListenerCall?>?>() {}.type
    ),
    OPEN_APP_SETTINGS(
        241,
        object : TypeToken<RootChaynsCall<OpenSettingsCall?>?>() {}.type
    ),
    /**
     * Code 242 is the last DeprecatedCall entry. Every code above it has either a dedicated class
     * or AndroidNotSupportedCall.
     */
    WEBCALL(
        242,
        object : TypeToken<RootChaynsCall<DeprecatedCall?>?>() {}.type
    ),
    SET_BOTTOM_TAPPS(
        243,
        object : TypeToken<RootChaynsCall<SetBottomTappsCall?>?>() {}.type
    ),
    DETECT_QR_CODE(
        244,
        object : TypeToken<RootChaynsCall<QRDetectedCall?>?>() {}.type
    ),
    GET_QR_READER_CONNECTION(
        245,
        object : TypeToken<RootChaynsCall<GetQrScanConnectionCall?>?>() {}.type
    ),
    SET_LOCATION_SETTINGS(
        246,
        object : TypeToken<RootChaynsCall<SetLocationSettingsCall?>?>() {}.type
    ),
    DOWNLOAD_FILE(
        247,
        object : TypeToken<RootChaynsCall<DownloadFileCall?>?>() {}.type
    ),
    SET_DIALOG_HIDDEN(
        248,
        object : TypeToken<RootChaynsCall<SetDialogHiddenCall?>?>() {}.type
    ),
    DISABLE_SWIPEBACK_GESTURE(
        249,
        object : TypeToken<RootChaynsCall<DisableSwipeBackGestureCall?>?>() {}.type
    ),
    SET_LAST_USED_DAVID_SERVER(
        250,
        object : TypeToken<RootChaynsCall<SetLastUsedDavidServerCall?>?>() {}.type
    ),
    STORE_IWEECH_BOOKING(
        251,
        object : TypeToken<RootChaynsCall<StoreIWeechBookingCall?>?>() {}.type
    ),
    SEND_BLE_LOCK_ACTION(
        252,
        object : TypeToken<RootChaynsCall<BleLockActionCall?>?>() {}.type
    ),
    OPEN_COMMUNICATION_VIEW(
        253,
        object : TypeToken<RootChaynsCall<OpenCommunicationViewCall?>?>() {}.type
    ),
    DESIGN_SETTINGS_CHANGED(
        254,
        object : TypeToken<RootChaynsCall<DesignSettingsChanged?>?>() {}.type
    ),
    OPEN_SLIDING_QR_SCANNER(
        255,
        object : TypeToken<RootChaynsCall<OpenSlidingQRScannerCall?>?>() {}.type
    ),
    NOTIFIY_AUTOLOGIN_RESULT(
        256,
        object : TypeToken<RootChaynsCall<NotifyAutoLoginResult?>?>() {}.type
    ),
    /**
     * Code 257 is AndroidNotSupportedCall.
     */
    ADD_KEY_LISTENER(
        257,
        object : TypeToken<RootChaynsCall<AndroidNotSupportedCall?>?>() {}.type
    ),
    SCREENSHOT(
        258,
        object : TypeToken<RootChaynsCall<ScreenshotCall?>?>() {}.type
    ),
    SCREENCAST(
        259,
        object : TypeToken<RootChaynsCall<ScreencastCall?>?>() {}.type
    ),
    /**
     * Code 260 uses BleLockActionCallV2, a class separate from the BleLockActionCall of code 252,
     * so the two codes parse into different payload classes.
     */
    SEND_BLE_LOCK_ACTION_V2(
        260,
        object : TypeToken<RootChaynsCall<BleLockActionCallV2?>?>() {}.type
    ),
    DETECT_BEACONS(
        261,
        object : TypeToken<RootChaynsCall<DetectBeaconsCall?>?>() {}.type
    ),
    ASSEMBLE_REDBEAR_BEACON(
        262,
        object : TypeToken<RootChaynsCall<AssembleRedBearBeaconCall?>?>() {}.type
    ),
    MOKOPLUG_CONTROL(
        263,
        object : TypeToken<RootChaynsCall<MokoPlugControlCall?>?>() {}.type
    ),
    SET_BEACON_TX_POWER(
        264,
        object : TypeToken<RootChaynsCall<SetBeaconTxPowerCall?>?>() {}.type
    ),
    TRANSPARENCY_BARCODE_SCAN(
        265,
        object : TypeToken<RootChaynsCall<TransparencyBarcodeScanCall?>?>() {}.type
    ),
    /**
     * Code 266 is the last AndroidNotSupportedCall entry. From 267 to 291, every code has a
     * dedicated payload class.
     */
    UPDATE_CHAYNS_WEB_DESIGN(
        266,
        object : TypeToken<RootChaynsCall<AndroidNotSupportedCall?>?>() {}.type
    ),
    ASSEMBLE_VIANS_LOCK(
        267,
        object : TypeToken<RootChaynsCall<AssembleViansLockCall?>?>() {}.type
    ),
    IS_PERMISSION_GRANTED(
        268,
        object : TypeToken<RootChaynsCall<IsPermissionGrantedCall?>?>() {}.type
    ),
    BIKE_CONTROL(
        269,
        object : TypeToken<RootChaynsCall<BikeControlCall?>?>() {}.type
    ),
    DAVID_SERVER_LISTENER(
        270,
        object : TypeToken<RootChaynsCall<DavidServerListenerCall?>?>() {}.type
    ),
    SELECT_SMARTCLIENT(
        271,
        object : TypeToken<RootChaynsCall<SelectSmartClientCall?>?>() {}.type
    ),
    SHOW_AR_MODEL(
        272,
        object : TypeToken<RootChaynsCall<ShowARModelCall?>?>() {}.type
    ),
    OPEN_PDF(
        273,
        object : TypeToken<RootChaynsCall<OpenPDFCall?>?>() {}.type
    ),
    REQUEST_RATING_DIALOG(
        274,
        object : TypeToken<RootChaynsCall<RequestRatingDialogCall?>?>() {}.type
    ),
    SET_LAN_CONFIG_ON_BLE_PERIPHERAL(
        275,
        object : TypeToken<RootChaynsCall<SetLanConfigOnBlePeripheralCall?>?>() {}.type
    ),
    SHOW_TOAST(
        276,
        object : TypeToken<RootChaynsCall<ShowToast?>?>() {}.type
    ),
    HEATER_CONTROL(
        277,
        object : TypeToken<RootChaynsCall<HeaterControlCall?>?>() {}.type
    ),
    GET_COMPASS_DATA(
        278,
        object : TypeToken<RootChaynsCall<GetCompassDataCall?>?>() {}.type
    ),
    REGISTER_SHARE_ATTACHMENTS(
        279,
        object : TypeToken<RootChaynsCall<ShareAttachmentsCall?>?>() {}.type
    ),
    OPEN_CASH_DRAWER(
        280,
        object : TypeToken<RootChaynsCall<OpenCashDrawerCall?>?>() {}.type
    ),
    SCAN_DOCUMENT(
        281,
        object : TypeToken<RootChaynsCall<ScanDocumentCall?>?>() {}.type
    ),
    OPEN_AR_VIEW(
        282,
        object : TypeToken<RootChaynsCall<OpenARViewCall?>?>() {}.type
    ),
    SET_BON_PRINTER_CONFIG(
        283,
        object : TypeToken<RootChaynsCall<SetBonPrinterConfigCall?>?>() {}.type
    ),
    SELECT_SMARTCLIENT_ENTRY(
        284,
        object : TypeToken<RootChaynsCall<SelectSmartClientEntryCall?>?>() {}.type
    ),
    GET_GUARDED_ACCOUNTS(
        285,
        object : TypeToken<RootChaynsCall<GetGuardedAccountsCall?>?>() {}.type
    ),
    SWITCH_ACCOUNT(
        286,
        object : TypeToken<RootChaynsCall<SwitchAccountCall?>?>() {}.type
    ),
    PROVIDE_LOCATION_TRACKING(
        287,
        object : TypeToken<RootChaynsCall<ProvideLocationTrackingCall?>?>() {}.type
    ),
    GET_PUSH_NOTIFICATIONS(
        288,
        object : TypeToken<RootChaynsCall<GetPushNotificationsCall?>?>() {}.type
    ),
    HOTCARD_UPDATES(
        289,
        object : TypeToken<RootChaynsCall<HotCardUpdatesCall?>?>() {}.type
    ),
    HOTCARD_ACTIONS(
        290,
        object : TypeToken<RootChaynsCall<HotCardActionsCall?>?>() {}.type
    ),
    /**
     * Code 291 is the last constant, so a new entry goes after it with value 292 to keep values
     * equal to ordinals. Its type argument lacks the question mark the other entries carry. Kotlin
     * nullability is not part of the JVM generic signature that TypeToken reads, so the reflected
     * Type has the same form as all the others.
     */
    SET_USER_LANGUAGE(
        291,
        object : TypeToken<RootChaynsCall<SetUserLanguageCall>?>() {}.type
    );

    /**
     * Has no initializer of its own; Kotlin accepts this because the init block assigns it before
     * construction of each constant finishes, and it is never reassigned afterwards.
     */
    override val type: Type

    companion object {
        /**
         * Returns the constant whose value equals the given code, or null when none does. values()
         * returns a fresh copy of all 292 constants, and find walks it in declaration order, so
         * one lookup costs up to 292 comparisons. Because every value equals its ordinal,
         * getCallData(n) for n in 0..291 returns the constant at index n. getCallData(-1) or
         * getCallData(292) returns null. If two constants ever shared a value, the one declared
         * first would be returned.
         */
        fun getCallData(value: Int): General? {
            // Callers must handle the null result: a code outside 0..291 yields no constant and so
            // no type to parse its body with.
            return values().find { it.value == value }
        }
    }

    /**
     * Runs once for each constant while the enum class initializes. Inside this block the bare
     * name type refers to the constructor parameter and this.type to the property, so the line
     * below copies the argument into the property.
     */
    init {
        // requireNonNull throws NullPointerException with the message typeToken must not be null
        // if a TypeToken ever produced null. Because this runs during enum initialization, such a
        // failure would stop General from initializing at all, and the first access to it would
        // fail, not just one lookup.
        this.type = Objects.requireNonNull(type, "typeToken must not be null")
    }
}
