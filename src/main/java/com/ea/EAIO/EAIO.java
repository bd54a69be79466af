/*
 * Collects the app's storage locations from Android and the given activity and passes them, with
 * its asset manager, to native startup code; Shutdown is the matching native call.
 */
package com.ea.EAIO;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.File;

public class EAIO
{
	public static void	Startup( Activity activity )
	{
		File dataPath = Environment.getDataDirectory();
		File filesPath = activity.getFilesDir();
		File externalPath = Environment.getExternalStorageDirectory();
		File cachePath = activity.getCacheDir();

		// Each directory is turned into an absolute path string before it reaches native code,
		// which gets all four paths and the asset manager in one call.
		StartupNativeImpl( activity.getAssets(), dataPath.getAbsolutePath(), filesPath.getAbsolutePath(), externalPath.getAbsolutePath(), cachePath.getAbsolutePath() );
	}

	public static native void	Shutdown();

	private static native void	StartupNativeImpl( AssetManager assetManager, String dataPath, String filesPath, String externalPath, String cachePath );
}
