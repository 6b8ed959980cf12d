package com.elrevik.app.host

import android.os.incremental.IncrementalManager
import java.io.FileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Part of the device stand-in: the APK signature verifier memory-maps the file through
 * java.nio.DirectByteBuffer, which the JVM does not let Android's classes reach. Reporting every
 * file as incremental makes the verifier read it with plain reads instead, as a device does for
 * files that it cannot map.
 */
@Implements(IncrementalManager::class, isInAndroidSdk = false)
class ShadowIncrementalManager {
    companion object {
        @JvmStatic
        @Implementation
        fun isIncrementalFileFd(fd: FileDescriptor?) = true
    }
}
