/*
 * SurfaceTexture that registers itself as its own frame listener and passes each texture that
 * signals a new frame to native code through deliverObject(58, ...).
 */
package com.dorralio.mynba2k16;

import android.graphics.SurfaceTexture;

public class CDSurfaceTexture extends SurfaceTexture implements SurfaceTexture.OnFrameAvailableListener
{
	private static final boolean DEBUG = false;
	private static final String TAG = CDSurfaceTexture.class.getSimpleName();

	public CDSurfaceTexture(int texName) 
	{
		super(texName);
		setOnFrameAvailableListener(this);

	}

	public void onFrameAvailable(SurfaceTexture surfaceTexture)
	{
		CDAndroidNativeCalls.deliverObject(58, surfaceTexture);
	}
}
