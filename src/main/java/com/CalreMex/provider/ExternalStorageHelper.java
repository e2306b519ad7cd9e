package com.CalreMex.provider;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Define operations for save a file in the External Storage
 */
public final class ExternalStorageHelper{
	/**
	 * Only MEDIA_MOUNTED counts as writable. A read-only mount makes saveFile and deleteFile
	 * return false without touching the file.
	 */
	private static final String TAG="ExternalStorageHelper";
	private Context context;
	
	
	public ExternalStorageHelper(Context context){
		this.context = context;
	}
	
	/**
	 * Check if external storage is available for read
	 * @return true if it is mounted, read-write or read-only
	 */
	private boolean isReadable(){
		boolean readable = false;
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)){
			readable = true;
		}
		return readable;
	}
	
	/**
	 * Check if external storage is available for write
	 * @return true if it is available in write
	 */
	private boolean isWritable(){
		boolean writable = false;
		String state = Environment.getExternalStorageState();
		Log.d(TAG,state);
		if(Environment.MEDIA_MOUNTED.equals(state)){
			writable = true;
		}
		return writable;
	}
	
	/**
	 * Create the local file path using the context to get the External Storage Path.
	 * @return The local file path with the file name.
	 */
	public  String createPathFromName(String filename){ 
		//External file path for the application
	    File file = new File(context.getExternalFilesDir(null), filename);
		// getExternalFilesDir can return null when storage is unavailable. The File constructor
		// then treats filename as a path on its own.
		return file.getAbsolutePath();
	}
	

	/**
	 * Save the file info only if the SDCARD is writable.
	 */	
	public boolean saveFile(byte[] fileData, String file_path){
		boolean fileSaved = false;
		if (!isWritable()) {
            Log.w(TAG, "SD Disk is not writable");
		}else{
			File file = new File(file_path);
			// FileNotFoundException is a subclass of IOException, so its catch must stay before
			// the IOException one.
			try {
	            // FileOutputStream truncates an existing file, so saving to a path already in use
	            // replaces its contents.
	            OutputStream outputStream = new FileOutputStream(file);
	            try {
	            	outputStream.write(fileData);
	            } finally {
	            	outputStream.close();
	            }
	            fileSaved = true;
	        } catch (FileNotFoundException e) {
	            Log.w(TAG, "File could not be found: " + file.getAbsolutePath(), e);
	        } catch (IOException e) {
	            Log.w(TAG, "Could not write file to disk: " + file.getAbsolutePath(), e);
	        }
		}
		return fileSaved;
	}
	
	/**
	 * Delete the file in the path if the SDCARD is writable.
	 */	
	public boolean deleteFile(String file_path) {		
		boolean fileDeleted = false;
        if (!isWritable()) {
            Log.w(TAG, "SD Disk is not writable");
        } else {
            File file = new File(file_path);
            // delete returns false both when nothing exists at the path and when removal fails.
            fileDeleted = file.delete();
        }
       return fileDeleted;
	}

}
