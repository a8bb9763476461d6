package uts.sdk.modules

import android.system.ErrnoException
import android.system.OsConstants
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption

/**
 * Stand-in for the device's rename(2) behind android.system.Os.rename, which Robolectric leaves as
 * a no-op: the file is moved over the target in one atomic step, as on the device. Robolectric
 * keeps one shadow for the one Linux object, so robolectric.properties names this for every test.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class ShadowDeviceRename : ShadowLinux() {
	@Implementation
	protected fun rename(oldPath: String, newPath: String) {
		try {
			Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.ATOMIC_MOVE)
		} catch (error: IOException) {
			throw ErrnoException("rename", OsConstants.EIO)
		}
	}
}
