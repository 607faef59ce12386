package com.ralrevio.common.display;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.ralrevio.common.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This class is a helper for bitmap operations.
 * 
 */
public class DisplayBitmapHelper {

	private final static Logger logger 				= new Logger(DisplayBitmapHelper.class);
	
	/**
	 * Save a bitmap as PNG at the given file.
	 * 
	 * @param bitmap to be saved
	 * @param file the destination file
	 * @return true if the bitmap was saved, false otherwise
	 */
	public static boolean save(Bitmap bitmap, File file) {
		// An existing file is never overwritten. In that case this returns false and leaves the
		// file untouched.
		logger.d("save", file);
		
		if (!file.exists()) {
			
			// If file does not already exist, save file
			
			FileOutputStream fileOutputStream = null;
			
			try {
				// If opening or writing fails, any file created is deleted and the result is false.
				fileOutputStream = new FileOutputStream(file);
				
				if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)) {
					return true;
				}
				file.delete();
			} catch (FileNotFoundException e) {
				logger.e("save", e.getMessage());
				e.printStackTrace();
				file.delete();
			} finally {
				// Close file streams
				
				if (fileOutputStream != null) {
					// The stream is closed even after the return true in the try block runs.
					try {
						fileOutputStream.close();
					} catch (IOException e) {
						logger.e("save", e.getMessage());
						e.printStackTrace();
					}
				}
			}
		}
		else logger.e("save cannot save, file exists", file);
		
		return false;
	}
	
	public static Bitmap load(File file) {
		return load(file.getAbsolutePath());
	}
	
	public static Bitmap load(String file) {
		logger.d("load", file);
		return BitmapFactory.decodeFile(file);
	}
	
	/**
	 * Resize an existing bitmap to the dimensions specified. 
	 * 
	 * 
	 * @param image bitmap
	 * @param h height
	 * @param w width
	 */
	public static Bitmap resize(Bitmap image, int h, int w) {
		// Note that the order is height then width. For example, 100x50 to w=200, h=25 gives
		// scaleX 2.0 and scaleY 0.5.
		final int width = image.getWidth();
		final int height = image.getHeight();
		final float scaleX = w / (float)width;
		final float scaleY = h / (float)height;
		
		Matrix matrix = new Matrix();
		matrix.postScale(scaleX, scaleY);
		
		// The filter flag is off, so scaling does not smooth the pixels.
		return Bitmap.createBitmap(image, 0, 0, width, height, matrix, false);
	}
	

}
