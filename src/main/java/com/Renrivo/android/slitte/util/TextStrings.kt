package com.Renrivo.android.slitte.util

/**
 * Texts the app shows, grouped by screen or feature, with English defaults.
 *
 * Kotlin callers read most texts as properties; Java callers and some Kotlin callers use the getter
 * form. Texts read in both forms are a @JvmField next to a @JvmStatic getter, so the two don't clash.
 * Getters with parameters build the text around the given value.
 */
object TextStrings {

    object General {
        @JvmField val ok = "OK"
        @JvmStatic fun getOk(): String = ok

        val cancel = "Cancel"
        val save = "Save"
        val reload = "Reload"
        val login = "Log in"
        val logout = "Log out"
        val takingLongerThanExpected = "This is taking longer than expected..."
        val removeIncognitoText = "Leaving incognito mode..."

        @JvmStatic fun getYes(): String = "Yes"
        @JvmStatic fun getNo(): String = "No"
        @JvmStatic fun getIncognitoExplanationText(): String =
            "In incognito mode you use the app without your account. Nothing you do is linked to you, and your personal content is hidden until you switch back."
    }

    object SplashScreen {
        val webViewNotFound = "Android System WebView is missing or disabled. Please install or enable it to use this app."
    }

    object DataPrivacyScreen {
        val title = "Your privacy"
        // Must contain privacyPolicyWord, which becomes the link to the policy.
        val text = "To run this app, we process some of your data. You can find out which data and why in our privacy policy."
        val privacyPolicyWord = "privacy policy"
        val acceptBtn = "Accept and continue"
    }

    object StartLogin {
        val noNetwork = "No internet connection. Please check your connection and try again."
        val exitPrompt = "Press back again to close the app."
    }

    object ForceLogin {
        val description = "Please log in to use this app."
    }

    object Main {
        object AccountsMenu {
            val switchAccount = "Switch account"
            val searchAccount = "Search accounts"
            val incognitoAccount = "Incognito"
            val addAccount = "Add account"
        }
    }

    object Tabs {
        val more = "More"

        object Albums {
            val subtitle = "All photo albums at a glance"
            fun getTitle(locationName: String): String = "Photo albums of $locationName"
        }
    }

    object Settings {
        object General {
            val notificationsTitle = "Notifications"
            val notificationsSummary = "Applies to all notification types"
            @JvmStatic fun getAppStartSoundTitle(): String = "App start sound"
            @JvmStatic fun getOpenSourceTitle(): String = "Open source licences"
            @JvmStatic fun getVersionTitle(): String = "Version"
        }

        object Additional {
            @JvmStatic fun getOpenDeveloperOptions(): String = "Developer options"
        }

        object Advanced {
            @JvmStatic fun getChaynsAsLauncherTitle(): String = "Use as launcher"
            @JvmStatic fun getChaynsAsLauncherSummary(): String = "Use this app as your home screen"
        }

        object Developer {
            @JvmStatic fun getWebviewDebuggingTitle(): String = "WebView debugging"
            @JvmStatic fun getChaynsCodeApiTitle(): String = "Live code API"
            @JvmStatic fun getChaynsCodeApiSummary(): String = "Resolve scanned codes with the live API"
            @JvmStatic fun getEnablePagesMenuTitle(): String = "Enable pages menu"
            @JvmStatic fun getTroubleShootingTitle(): String = "Troubleshooting"
            @JvmStatic fun getTroubleShootingSummary(): String = "Delete local data and restart the app"
            @JvmStatic fun getTroubleShootingDeleteConfirmation(): String =
                "Do you really want to delete all local data? You will be logged out and the app restarts."
        }
    }

    object PushSettings {
        object PushTypes {
            val display = "Display"
            val sound = "Sound"
            val vibration = "Vibration"
        }

        object PushTopics {
            val email = "Emails"
        }
    }

    object Notifications {
        fun getSummaryTitle(count: Int): String = if (count == 1) "1 new notification" else "$count new notifications"

        object Email {
            @JvmField val noSubject = "(No subject)"
            @JvmStatic fun getNoSubject(): String = noSubject

            object Actions {
                @JvmField val agree = "Agree"
                @JvmStatic fun getAgree(): String = agree

                val markAsRead = "Mark as read"
                val delete = "Delete"

                fun getMarkAsReadFailed(subject: String): String = "$subject could not be marked as read."
                fun getDeleteFailed(subject: String): String = "$subject could not be deleted."
                fun getAgreeFailed(subject: String): String = "Your agreement to $subject could not be sent."
            }
        }

        object Beacons {
            val title = "You are nearby"
            val message = "Tap to see what is on offer here."
        }
    }

    object NotificationChannels {
        object Email {
            object Normal {
                @JvmStatic fun getGroupName(): String = "Emails"
                @JvmStatic fun getPriorityHighChannelName(): String = "Emails: high priority"
                @JvmStatic fun getPriorityNormalChannelName(): String = "Emails: normal priority"
                @JvmStatic fun getPriorityLowChannelName(): String = "Emails: low priority"
            }

            object CC {
                @JvmStatic fun getGroupName(): String = "Emails in CC"
                @JvmStatic fun getPriorityHighChannelName(): String = "Emails in CC: high priority"
                @JvmStatic fun getPriorityNormalChannelName(): String = "Emails in CC: normal priority"
                @JvmStatic fun getPriorityLowChannelName(): String = "Emails in CC: low priority"
            }

            object Vip {
                @JvmStatic fun getGroupName(): String = "VIP emails"
                @JvmStatic fun getPriorityHighChannelName(): String = "VIP emails: high priority"
                @JvmStatic fun getPriorityNormalChannelName(): String = "VIP emails: normal priority"
                @JvmStatic fun getPriorityLowChannelName(): String = "VIP emails: low priority"
            }

            object Silent {
                @JvmStatic fun getChannelName(): String = "Emails: silent"
            }
        }

        object Beacons {
            val channelName = "Nearby"
        }
    }

    object LocationTrackingService {
        val defaultNotificationTitle = "Location sharing"
        val defaultNotificationText = "Your location is being shared."
        val notificationStopActionText = "Stop"
        val errorNotificationText = "Location sharing was interrupted."
        val errorNotificationActionRetry = "Retry"

        fun getDefaultDialogText(): String = "To share your location in the background, please allow location access all the time."
        fun getDefaultDialogOkBtn(): String = "Allow"
        fun getDefaultDialogCancelBtn(): String = "Cancel"
    }

    object QRScanner {
        @JvmField val resolveError = "The code could not be resolved."
        @JvmStatic fun getResolveError(): String = resolveError

        fun getResolveErrorNetworkExtra(): String = "Please check your internet connection."
        fun getCodeFound(): String = "Code found"

        object Scan {
            val noCodeFound = "No code found."
        }
    }

    object Shortcuts {
        fun getShortcutsNotSupportedToast(): String = "Your home screen does not support shortcuts."
        fun getShortcutCreatedToast(name: String?): String = "Shortcut to $name created"

        object QRScanner {
            fun getShortLabel(): String = "Scanner"
            fun getLongLabel(): String = "QR code scanner"
        }
    }

    object ShareExtension {
        val cancelBtn = "Cancel"
        val noFilePermissions = "Sharing needs access to your files. Please allow it in the app settings."

        object TargetChooser {
            val title = "Share"
            val description = "Where do you want to share this?"
        }

        object InvalidFormat {
            val general = "This format cannot be shared."
            val intercom = "This format cannot be sent as a message."
            val david = "This format cannot be attached to an email."
        }

        object Upload {
            val dialogTitle = "Uploading..."

            object Error {
                val notLoggedIn = "Please log in to share content."
                val cantReadData = "The shared data could not be read."
                val fileTooBigIntercom = "The file is too big to be sent as a message."
                val fileTooBigDavid = "The file is too big to be attached to an email."
                val fileEmpty = "The file is empty."
                val noDavidServer = "No mail server was found for your account."
                val offline = "You are offline. Please check your internet connection."
                val unknwon = "An unknown error occurred. Please try again."
            }
        }
    }

    object ChaynsWebView {
        fun getServerErrorGeneral(): String = "The page could not be loaded. Please try again later."
        fun getNoAppToHandle(): String = "No app found to open this link."
    }

    object FileViewHelper {
        val downloadError = "The file could not be downloaded."
        val openAttachment = "Open attachment"
    }

    object PermissionDisclosure {
        val bluetoothRequestMessage =
            "This app uses Bluetooth to find nearby devices and beacons, also when the app is closed or not in use."
        val locationRequestMessage =
            "This app uses your location to find nearby places and offers, also when the app is closed or not in use."
        val locationRequestExactRequiredMessage =
            "This feature needs your exact location. Please allow precise location access."
        val acceptBtn = "Continue"
        val skipBtn = "Skip"
    }

    object ImageSlider {
        val imageNotLoaded = "The image could not be loaded."
    }

    object ArViewer {
        object Gallery {
            val deleteMenuItem = "Delete"
            val shareMenuItem = "Share"
        }
    }

    object UnityPlayer {
        object Dialog {
            val arNotSupported = "Augmented reality is not supported on this device."
            val downloadError = "The AR content could not be downloaded."
        }
    }

    object ChaynsCalls {
        object Call110 {
            val chooserTitle = "Choose image"
        }
    }
}
