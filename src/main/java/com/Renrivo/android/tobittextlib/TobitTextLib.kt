package com.renrivo.android.tobittextlib

import android.content.Context
import android.content.pm.ApplicationInfo
import androidx.preference.PreferenceManager
import com.google.gson.JsonParser
import com.renrivo.android.tobittextlib.extensions.capitalized
import com.renrivo.loggerInterface.LogData
import com.renrivo.loggerInterface.LogInstance
import java.util.Locale
import kotlin.jvm.JvmStatic

object TobitTextLib {

    private lateinit var applicationContext: Context

    private val TAG: String = TobitTextLib::class.java.simpleName
    private const val userLangKey = "PREF_TOBITTEXTLIB_USER_LANG"
    private const val LANG_CODE_EN = "en"
    private val syncLogger = Object()
    private var activeLang: String? = null
    private lateinit var activeFatLib: Map<String, String>
    private lateinit var enFatLib: Map<String, String>
    private var lastLibBuildAttemptLang: String? = null

    private lateinit var libs: List<String>
    private lateinit var prefixes: List<String>
    private var isDebug: Boolean = false
    private lateinit var rawLibsFileName: String
    internal var log: LogInstance? = null

    fun getAppLang(): String = getUserLangPreference() ?: Locale.getDefault().language

    /**
     * Builds one map from every lib in list order for the language. Keys must be unique across
     * libs. A missing lib gives an empty map, which callers read as "no lib for this language".
     * The finally block records the language even when the call fails or retries.
     */
    private fun getFatLibForLocale(
            lang: String,
            isRetryAfterRawParse: Boolean = false
    ): Map<String, String> {
        try {
            val fatLib = mutableMapOf<String, String>()

            libs.forEach { lib ->
                val libData = TobitTextLibData.getText(applicationContext, lib, lang)
                if (!libData.isNullOrEmpty()) {
                    val smallLib = JsonParser.parseString(libData).asJsonObject

                    smallLib.entrySet().forEach { entry ->
                        if (fatLib.containsKey(entry.key)) {
                            // A key found in two libs is treated as corrupt data and takes the
                            // rebuild path below, not the missing-lib path.
                            throw DuplicateTextStringException(
                                    "Provided libs may not contain duplicate keys. Found \"${entry.key}\" with values \"${fatLib[entry.key]}\" and \"${entry.value.asString}\""
                            )
                        }
                        // A value that is not a JSON primitive makes asString throw, which also
                        // takes the rebuild path.
                        fatLib[entry.key] = entry.value.asString
                    }
                } else {
                    throw LibMissingException(
                            "Missing tobitTextLib for " + TobitTextLibData.getLibIdentifier(lib, lang)
                    )
                }
            }

            return fatLib
        } catch (e: Exception) {
            return when (e) {
                is LibMissingException -> mutableMapOf()
                else -> {
                    when {
                        isDebug ->
                                throw IllegalStateException(
                                        "At least one of the libs is in an invalid state. You should act immediately! Details in the inner exception.",
                                        e
                                )
                        // Only one rebuild from the bundled raw file is tried. If it fails again,
                        // an empty map is returned instead of recursing.
                        isRetryAfterRawParse -> mutableMapOf()
                        else -> {
                            // Re-extract the pre-fetched libs and try once more
                            RawLib.parseAndSave(applicationContext, rawLibsFileName, false)
                            getFatLibForLocale(lang, true)
                        }
                    }
                }
            }
        } finally {
            lastLibBuildAttemptLang = lang
        }
    }

    private fun getUserLangPreference(): String? {
        try {
            return PreferenceManager.getDefaultSharedPreferences(applicationContext).getString(
                    userLangKey,
                    null
            )
        } catch (e: Exception) {
            e.printStackTrace()

            log?.e(TAG, e, "Cannot get user language.")

            return null
        }
    }

    private fun setUserLangPreference(lang: String?) {
        try {
            PreferenceManager.getDefaultSharedPreferences(applicationContext).edit()
                    .putString(userLangKey, lang)
                    .apply()
        } catch (e: Exception) {
            e.printStackTrace()

            log?.e(TAG, e, "Cannot set user language.")
        }
    }

    private fun checkAndSwapActiveLibIfNecessary() {
        // The active map already matches the wanted language, so nothing is rebuilt or swapped.
        if (activeLang != null && getAppLang() == activeLang) return

        // Skip if the last build attempt was already made for the current language
        if (activeLang != null && lastLibBuildAttemptLang != null && lastLibBuildAttemptLang == getAppLang()) return

        // English is never rebuilt here. The map built during init is reused.
        if (getAppLang() == LANG_CODE_EN) {
            swapActiveLib(enFatLib, LANG_CODE_EN)
            return
        }

        val newFatLib = getFatLibForLocale(getAppLang())

        if (newFatLib.isNotEmpty()) {
            swapActiveLib(newFatLib, getAppLang())
        } else {
            // With no usable lib, downloads are started for the wanted language and English is
            // shown until they arrive.
            if (enableUpdates) {
                log?.w(TAG, "No lib for language \"${getAppLang()}\" found. Starting download. Using \"${LANG_CODE_EN}\" for now.")
                libs.forEach { lib ->
                    TobitTextLibAPI.checkLibForUpdateAndDownloadIfNecessary(applicationContext, lib, getAppLang())
                }
            }
            swapActiveLib(enFatLib, LANG_CODE_EN)
        }
    }

    private fun swapActiveLib(nextLib: Map<String, String>, nextLang: String) {
        log?.d(TAG, "Changing active language to \"$nextLang\"")

        activeFatLib = nextLib
        activeLang = nextLang
        // A successful swap clears the build-attempt marker.
        lastLibBuildAttemptLang = ""

        if (enableUpdates) {
            libs.forEach { lib ->
                TobitTextLibAPI.checkLibForUpdateAndDownloadIfNecessary(applicationContext, lib, nextLang)
            }
        }
    }

    private fun handleTextStringNotResolved(key: String): String {
        if (isDebug) {
            throw IllegalArgumentException("No string for \"$key\" found. Check the key for a potential typo!")
        } else {
            return getFallbackFromKey(key)
        }
    }

    /**
     * Every occurrence of each prefix is removed, not only a leading one. Empty segments are
     * dropped. For example, with prefix "chat_", the key "chat_settings_title" leaves the words
     * "settings" and "title". They are capitalized and joined as "! " + first + " > " + second. A
     * key made only of prefixes and underscores yields "! ".
     */
    private fun getFallbackFromKey(keyWithPrefix: String): String {
        var input = keyWithPrefix

        prefixes.forEach { prefix ->
            input = input.replace(prefix, "")
        }

        val words = input.split("_").filter { it.isNotBlank() }.map { it.capitalized() }

        var fallback = "! "
        words.forEachIndexed { index, s ->
            fallback += when (index) {
                0 -> s
                else -> " > $s"
            }
        }

        return fallback
    }

    /**
     * Sets an internal logger so library related log messages can be viewed and exchanged externally.
     *
     * @param logger            Log instance to forward the log messages to.
     */
    @JvmStatic
    fun setLogger(logger: LogInstance) {
        synchronized(syncLogger) {
            log = logger
        }
    }

    /**
     * Initialize TobitTextLib.
     *
     * @param context                            Any context is ok as input to retrieve the application context from.
     * @param libs                               List of resource text libraries and their prefix. The sorting is important, as duplicate keys are not permitted.
     * @param preFetchedLibsFilenameWithoutExtension  Name of the pre-fetched libs file that is included in the apk package. Leave out any file extension.
     * @param enableUpdates                      This may be set to false, if text libraries may not update or be fetched when a language is required. Defaults to the current value of [enableUpdates].
     * @param isDebug                            In debug, additional checks will cause exceptions, where the library would continue to run in release. Defaults to true, if the installed app still has the debug flag.
     */
    @JvmStatic
    fun init(
            context: Context,
            libs: List<Pair<String, String>>,
            preFetchedLibsFilenameWithoutExtension: String,
            enableUpdates: Boolean = this.enableUpdates,
            isDebug: Boolean = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    ) {

        log?.v(TAG, "Init TobitTextLib")

        applicationContext = context.applicationContext

        this.libs = libs.map { it.first }

        this.rawLibsFileName = preFetchedLibsFilenameWithoutExtension

        this.prefixes = libs.map { it.second }

        // isDebug and enableUpdates are assigned before any lib is built, because the build reads
        // isDebug.
        this.enableUpdates = enableUpdates
        this.isDebug = isDebug

        // The bundled libs are extracted before English is built, so the English map can come from
        // them.
        RawLib.parseAndSave(context, preFetchedLibsFilenameWithoutExtension, true)

        // English must exist before the swap check, since that check may fall back to it.
        enFatLib = getFatLibForLocale(LANG_CODE_EN)

        checkAndSwapActiveLibIfNecessary()
    }

    /**
     * Sets a runtime language that overrides the locale. Null removes the override.
     *
     * @param lang              Two letter language code.
     * @return                  True, if the active language differs from the resulting app language. False otherwise.
     */
    @JvmStatic
    fun setUserLang(lang: String?): Boolean {
        if (!this::libs.isInitialized) {
            log?.e(TAG, "Cannot set user language. Libs not initialized", LogData().add("lang", lang))
            if (isDebug) {
                throw IllegalStateException("Library was not initialized. Call the init() method!")
            } else {
                return false
            }
        }

        val previousLang = activeLang

        // Locale.ROOT keeps lowercasing independent of the device locale, for example the Turkish
        // dotless i.
        val nextLang = lang?.lowercase(Locale.ROOT)
        setUserLangPreference(nextLang)

        checkAndSwapActiveLibIfNecessary()

        // The result compares the previous active language with the resulting app language, not
        // with the new active one. It is true even when the new language had no lib and English is
        // active instead.
        return previousLang != getAppLang()
    }

    /**
     * Returns the appropriate translation of a text. If no translation can be found, the English variant is returned instead. Should this be unavailable, a fallback built from the key is returned (or an exception is thrown in debug).
     *
     * @param key               The key for the translation, preferably with the prefix.
     * @param fallback          Returned if the library was not initialized.
     * @return                  Translation, English variant, fallback from the key or the given fallback.
     */
    @JvmStatic
    @JvmOverloads
    fun getTextString(key: String, fallback: String = key): String {
        if (!this::libs.isInitialized) {
            log?.e(TAG, "libs not initialized", LogData().add("key", key))
            if (isDebug) {
                throw IllegalStateException("Library was not initialized. Call the init() method!")
            } else {
                return fallback
            }
        }

        checkAndSwapActiveLibIfNecessary()

        // Lookup order is the active language, then English, then the key-derived fallback (or an
        // exception in debug).
        return activeFatLib[key] ?: enFatLib[key] ?: handleTextStringNotResolved(key)
    }

    /**
     * Returns the appropriate translation of a text, with the given replacements applied.
     *
     * @param key               The key for the translation, preferably with the prefix.
     * @param replacements      Pairs whose first part is replaced in the text by the string form of the second part.
     * @param fallback          Returned if the library was not initialized.
     * @return                  Translation with the replacements applied.
     */
    @JvmStatic
    @JvmOverloads
    fun getTextString(key: String, vararg replacements: Pair<String, Any?>, fallback: String = key): String {
        var text: String = getTextString(key, fallback)

        // Replacements run in order over the growing text, so a later pair can match text inserted
        // by an earlier one.
        replacements.forEach { replacement ->
            text = text.replace(replacement.first, replacement.second.toString())
        }

        return text
    }

    /**
     * Indicates whether or not the provided libraries are checked for updates and downloaded when new language packages are available or required at runtime.
     *
     * Default: true
     */
    @JvmStatic
    var enableUpdates: Boolean = true
            set(value) {
                // Downloads start only on a switch from false to true. They cover the active
                // language, English and the app language, each listed once.
                if (!field && value && activeLang != null) {
                    val libs = arrayListOf(activeLang!!)

                    if (activeLang != LANG_CODE_EN) libs.add(LANG_CODE_EN)
                    if (activeLang != getAppLang()) libs.add(getAppLang())

                    libs.forEach { lang ->
                        this.libs.forEach { lib ->
                            TobitTextLibAPI.checkLibForUpdateAndDownloadIfNecessary(applicationContext, lib, lang)
                        }
                    }
                }

                field = value
            }

}
