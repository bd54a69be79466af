// Stand-in for the game's native library: the natives of com.ea.EAIO.EAIO.
package nativehost;

import android.content.res.AssetManager;

import com.ea.EAIO.EAIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Both natives only log their arguments to NativeLog.
 */
@Implements(EAIO.class)
public class ShadowEAIO {
    @Implementation
    protected static void Shutdown() {
        NativeLog.record("Shutdown");
    }

    @Implementation
    protected static void StartupNativeImpl(AssetManager assetManager, String dataPath, String filesPath,
            String externalPath, String cachePath) {
        NativeLog.record("StartupNativeImpl", assetManager, dataPath, filesPath, externalPath, cachePath);
    }
}
