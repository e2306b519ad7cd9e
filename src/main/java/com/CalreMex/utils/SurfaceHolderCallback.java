/*
 * Drives a camera preview on a SurfaceHolder. surfaceCreated opens the camera, and surfaceChanged
 * restarts the preview on the constructor's holder and sets the picture size. surfaceDestroyed
 * stops the preview and releases the camera. takePicture does nothing while no camera is open, and
 * previewing records whether stopPreview must run before a restart.
 */
package com.CalreMex.utils;

import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

public class SurfaceHolderCallback implements SurfaceHolder.Callback {
	
	private static final String TAG = "SurfaceHolderCallback";
	
	SurfaceHolder surfaceHolder;
	Camera camera;
	boolean previewing = false;
	
	public SurfaceHolderCallback(SurfaceHolder surfaceHolder) {
		this.surfaceHolder = surfaceHolder;
	}
	
	public void takePicture(Camera.ShutterCallback myShutterCallback, Camera.PictureCallback myPictureCallback_RAW, Camera.PictureCallback myPictureCallback_JPG) {
		if (camera != null) {
			if (SafetyLOG.LOG) Log.d(TAG, "camera is not null");
			camera.takePicture(myShutterCallback, myPictureCallback_RAW, myPictureCallback_JPG);
		}
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (SafetyLOG.LOG) Log.d(TAG, "surfaceChanged()");
		if (previewing) {
			camera.stopPreview();
			previewing = false;
		}
		if (camera != null) {
			try {
				// Uses the holder given to the constructor, not the callback's argument. On
				// IOException previewing stays false, but the picture size below is still applied.
				camera.setPreviewDisplay(surfaceHolder);
				camera.startPreview();
				previewing = true;
			} catch (IOException e) {
				Log.w(TAG, "IOException", e);
			}

		}
		
		// no camera available, nothing to configure
		if (camera == null) {
			return;
		}
		
		Camera.Parameters params = camera.getParameters();
		
		List<Camera.Size> sizes = params.getSupportedPictureSizes();
		
		if (SafetyLOG.LOG) Log.d(TAG, "number of sizes: " + sizes.size());
		
		// Picks the middle entry by its position in the list as reported, not by resolution: with
		// 7 sizes it takes index 3, with 1 size index 0.
		Camera.Size mSize = sizes.get(sizes.size()/2);
		
		if (SafetyLOG.LOG) Log.d(TAG, "Supported width " + mSize.width);
		if (SafetyLOG.LOG) Log.d(TAG, "Supported height " + mSize.height);
		
		params.setPictureSize(mSize.width, mSize.height);
		
		camera.setParameters(params);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (SafetyLOG.LOG) Log.d(TAG, "surfaceCreated()");
		// With no argument this opens the first back-facing camera; on a device without one the
		// field stays null.
		camera = Camera.open();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (SafetyLOG.LOG) Log.d(TAG, "surfaceDestroyed() - ");
		// Clearing camera and previewing lets a later surfaceCreated and surfaceChanged start
		// afresh.
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
			previewing = false;
		}
	}
}
