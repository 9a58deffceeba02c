/*
 * Static logging helpers that send each message to two places. Each level first forwards to an
 * optional LogInstance, set through setLogInstance, under a section tag built from a fixed prefix
 * with the MAC address, the caller's tag and a device, SDK and library-version suffix. It then
 * writes the message to Logcat through LogcatUtil with the caller's plain tag. Access to
 * logInstance is serialized by syncLogInstance, while the Logcat call runs outside the lock.
 */
package com.renrivo.labs.deviceControlLibrary.Util

import android.os.Build

import com.renrivo.labs.deviceControlLibrary.DeviceControlModule
import com.renrivo.loggerInterface.LogData
import com.renrivo.loggerInterface.LogInstance

class LogUtil {
    companion object {
        /**
         * Null turns off forwarding; Logcat output still happens.
         */
        private var logInstance: LogInstance? = null

        const val dataField = "info"
        /**
         * Computed once when the companion is initialized, so device name, SDK level and library
         * version stay fixed for the process.
         */
        private val V_TAG =
            "; device: ${BaseUtil.getDeviceName()}, av: ${Build.VERSION.SDK_INT}, libv: ${DeviceControlModule.getVersionCode()}"

        /**
         * Also fixed at initialization; the MAC address comes from BaseUtil.
         */
        private val TAG = "ble_devicecontrol_android" + "_mac-" + BaseUtil.getMacAddr() + ", "

        private val syncLogInstance = Any()

        fun setLogInstance(instance: LogInstance?) {
            synchronized(syncLogInstance) {
                this.logInstance = instance
            }
        }

        /**
         * Wraps one string under the key dataField for the logData overloads.
         */
        fun createLogData(data: String?): LogData {
            val logData = LogData()
            logData.add(dataField, data)
            return logData
        }

        /**
         * For tag NotificationSimulator this gives the prefix with the MAC, then
         * NotificationSimulator, then the device, av and libv suffix.
         */
        private fun getLogSection(customTag: String): String {
            return TAG + customTag + V_TAG
        }

        /**
         * Every level follows this pattern: forward under the lock with the composed section, then
         * log to Logcat with the plain tag after releasing it.
         */
        fun v(Tag: String, message: String?) {
            synchronized(syncLogInstance) {
                logInstance?.v(getLogSection(Tag), message)
            }
            LogcatUtil.v(Tag, message)
        }

        fun v(Tag: String, message: String?, logData: LogData?) {
            synchronized(syncLogInstance) {
                logInstance?.v(getLogSection(Tag), message, logData)
            }
            LogcatUtil.v(Tag, message, logData)
        }

        fun d(Tag: String, message: String?) {
            synchronized(syncLogInstance) {
                logInstance?.d(getLogSection(Tag), message)
            }
            LogcatUtil.d(Tag, message)
        }

        fun d(Tag: String, message: String?, logData: LogData?) {
            synchronized(syncLogInstance) {
                logInstance?.d(getLogSection(Tag), message, logData)
            }
            LogcatUtil.d(Tag, message, logData)
        }

        fun i(Tag: String, message: String?) {
            synchronized(syncLogInstance) {
                logInstance?.i(getLogSection(Tag), message)
            }
            LogcatUtil.i(Tag, message)
        }

        fun i(Tag: String, message: String?, logData: LogData?) {
            synchronized(syncLogInstance) {
                logInstance?.i(getLogSection(Tag), message, logData)
            }
            LogcatUtil.i(Tag, message, logData)
        }

        fun w(Tag: String, message: String?) {
            synchronized(syncLogInstance) {
                logInstance?.w(getLogSection(Tag), message)
            }
            LogcatUtil.w(Tag, message)
        }

        fun w(Tag: String, message: String?, logData: LogData?) {
            synchronized(syncLogInstance) {
                logInstance?.w(getLogSection(Tag), message, logData)
            }
            LogcatUtil.w(Tag, message, logData)
        }

        /**
         * A null throwable falls back to the message-only calls on both outputs.
         */
        fun w(Tag: String, throwable: Exception?, message: String?) {
            if (throwable != null) {
                synchronized(syncLogInstance) {
                    logInstance?.w(getLogSection(Tag), throwable, message, null)
                }
                LogcatUtil.w(Tag, throwable, message)
            } else {
                synchronized(syncLogInstance) {
                    logInstance?.w(getLogSection(Tag), message)
                }
                LogcatUtil.w(Tag, message)
            }
        }


        /**
         * Logcat gets only the message and throwable here; logData reaches logInstance alone, in
         * both branches.
         */
        fun w(Tag: String, throwable: Exception?, message: String?, logData: LogData?) {
            if (throwable != null) {
                synchronized(syncLogInstance) {
                    logInstance?.w(getLogSection(Tag), throwable, message, logData)
                }
                LogcatUtil.w(Tag, throwable, message)
            } else {
                synchronized(syncLogInstance) {
                    logInstance?.w(getLogSection(Tag), message, logData)
                }
                LogcatUtil.w(Tag, message)
            }
        }

        fun e(Tag: String, message: String?) {
            synchronized(syncLogInstance) {
                logInstance?.e(getLogSection(Tag), message)
            }
            LogcatUtil.e(Tag, message)
        }

        fun e(Tag: String, throwable: Exception?, message: String?) {
            if (throwable != null) {
                synchronized(syncLogInstance) {
                    logInstance?.e(getLogSection(Tag), throwable, message, null)
                }
                LogcatUtil.e(Tag, throwable, message)
            } else {
                synchronized(syncLogInstance) {
                    logInstance?.e(getLogSection(Tag), message)
                }
                LogcatUtil.e(Tag, message)
            }
        }

        /**
         * Same as the warning overload: with or without a throwable, logData goes only to
         * logInstance, never to Logcat.
         */
        fun e(Tag: String, throwable: Exception?, message: String?, logData: LogData?) {
            if (throwable != null) {
                synchronized(syncLogInstance) {
                    logInstance?.e(getLogSection(Tag), throwable, message, logData)
                }
                LogcatUtil.e(Tag, throwable, message)
            } else {
                synchronized(syncLogInstance) {
                    logInstance?.e(getLogSection(Tag), message, logData)
                }
                LogcatUtil.e(Tag, message)
            }
        }
    }
}
