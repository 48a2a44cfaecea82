// Stand-in for the Specto SDK's generated protobuf classes (dev.specto.proto, not on Maven Central):
// AppInfo and AndroidAppInfo with the builders ApplicationData fills. A built message holds the
// fields set on its builder (unset ones keep proto3's defaults); nothing is serialized or sent.
package dev.specto.proto

class AppinfoGenerated private constructor() {

    data class AppInfo(
        val appId: String,
        val appVersion: String,
        val appVersionName: String,
        val platform: Platform?,
        val sdkVersion: String,
        val isDebuggerAttached: Boolean,
        val androidAppInfo: AndroidAppInfo?
    ) {
        enum class Platform { ANDROID }

        class Builder internal constructor() {
            private var appId = ""
            private var appVersion = ""
            private var appVersionName = ""
            /**
             * An unset platform stays null in this stub, while a protobuf-generated getter gives
             * the enum's zero-numbered value.
             */
            private var platform: Platform? = null
            private var sdkVersion = ""
            private var isDebuggerAttached = false
            /**
             * An unset AndroidAppInfo stays null in this stub, while protobuf's getter returns the
             * message's default instance.
             */
            private var androidAppInfo: AndroidAppInfo? = null

            fun setAppId(value: String) = apply { appId = value }
            fun setAppVersion(value: String) = apply { appVersion = value }
            fun setAppVersionName(value: String) = apply { appVersionName = value }
            fun setPlatform(value: Platform) = apply { platform = value }
            fun setSdkVersion(value: String) = apply { sdkVersion = value }
            fun setIsDebuggerAttached(value: Boolean) = apply { isDebuggerAttached = value }
            fun setAndroidAppInfo(builder: AndroidAppInfo.Builder) = apply { androidAppInfo = builder.build() }

            fun build() = AppInfo(
                appId, appVersion, appVersionName, platform, sdkVersion, isDebuggerAttached, androidAppInfo
            )
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    data class AndroidAppInfo(val isDebuggable: Boolean, val buildId: String) {

        class Builder internal constructor() {
            private var isDebuggable = false
            private var buildId = ""

            fun setIsDebuggable(value: Boolean) = apply { isDebuggable = value }
            fun setBuildId(value: String) = apply { buildId = value }

            fun build() = AndroidAppInfo(isDebuggable, buildId)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }
}
