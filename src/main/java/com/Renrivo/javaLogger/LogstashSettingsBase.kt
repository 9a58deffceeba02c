package com.renrivo.javaLogger

import java.io.File

/**
 * Settings for logging to logstash, made by a platform [Builder].
 */
open class LogstashSettingsBase protected constructor(
    val machineName: String?,
    val logApiUid: String?,
    val logApiVersionName: String?,
    val logApiVersionCode: Int,
    val appName: String?,
    val appVersion: String?,
    val sysVersion: String?,
    val identifier: String?,
    val userAgent: String?,
    val fileBufferLocation: File?
) {
    /**
     * Setters return the builder's own type [T], so chains keep the platform builder's methods.
     */
    abstract class Builder<T : Builder<T>> {
        private var machineName: String? = null
        private var logApiUid: String? = null
        private var logApiVersionName: String? = null
        private var logApiVersionCode: Int = 0
        private var appName: String? = null
        private var appVersion: String? = null
        private var sysVersion: String? = null
        private var identifier: String? = null
        private var userAgent: String? = null
        private var fileBufferLocation: File? = null

        @Suppress("UNCHECKED_CAST")
        private fun self(): T = this as T

        fun setMachineName(machineName: String?): T {
            this.machineName = machineName
            return self()
        }

        fun setLogApiUid(logApiUid: String?): T {
            this.logApiUid = logApiUid
            return self()
        }

        fun setLogApiVersionName(logApiVersionName: String?): T {
            this.logApiVersionName = logApiVersionName
            return self()
        }

        fun setLogApiVersionCode(logApiVersionCode: Int): T {
            this.logApiVersionCode = logApiVersionCode
            return self()
        }

        fun setAppName(appName: String?): T {
            this.appName = appName
            return self()
        }

        fun getAppName(): String? = appName

        fun setAppVersion(appVersion: String?): T {
            this.appVersion = appVersion
            return self()
        }

        fun setSysVersion(sysVersion: String?): T {
            this.sysVersion = sysVersion
            return self()
        }

        fun setIdentifier(identifier: String?): T {
            this.identifier = identifier
            return self()
        }

        fun getIdentifier(): String? = identifier

        fun setUserAgent(userAgent: String?): T {
            this.userAgent = userAgent
            return self()
        }

        /**
         * Directory where logs wait while they can't be sent.
         */
        fun setFileBufferLocation(fileBufferLocation: File?): T {
            this.fileBufferLocation = fileBufferLocation
            return self()
        }

        /**
         * Base64 of data, from the platform's encoder.
         */
        protected abstract fun toBase64(data: String): String

        open fun build(): LogstashSettingsBase {
            return LogstashSettingsBase(
                machineName,
                logApiUid,
                logApiVersionName,
                logApiVersionCode,
                appName,
                appVersion,
                sysVersion,
                identifier,
                userAgent,
                fileBufferLocation
            )
        }
    }
}
