/*
 * Static MediaStore helpers with no shared state. One saves a bitmap into the image gallery and
 * returns its Uri, one resolves a content Uri to a file path through the DATA column, and one
 * deletes the image row with the highest id.
 */
package br.com.dorvotia.mobponto.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;

/**
 * Image Utils
 */
public class ImageUtil {

	public static Uri getImageUri(Context context, Bitmap inImage) throws Exception {
	    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	    inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
	    // insertImage stores the bitmap under the title "Title" and returns the new row's Uri as a
	    // string.
	    String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), inImage, "Title", null);
	    
	    return Uri.parse(path);
	}
	
	public static String getRealPathFromURI(Context context, Uri contentUri) throws Exception {
	    Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null);
	    try {
	        // Only the first row is read. The cursor is closed in finally whether or not reading
	        // succeeds.
	        cursor.moveToFirst();
	        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
	        return cursor.getString(idx);
	    } finally {
	        if (cursor != null) cursor.close();
	    }
	}
	
	/**
	 * Delete last captured camera image!
	 * @param context
	 */
    public static void deleteLastCapturedImage(Context context){
		
    	String[] projection = { MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DISPLAY_NAME,
    			MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID };
    	
    	Cursor c = null;
    	
    	try{
    		
    		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    		
    		// Rows are sorted ascending by _ID, so moveToLast lands on the row with the largest
    		// id.
    		if( uri != null ){ c = context.getContentResolver().query(uri, projection, null, null, MediaStore.Images.Media._ID); }
    		
    		if (c != null && c.moveToLast()) {
			   String id = c.getString(c.getColumnIndex(MediaStore.Files.FileColumns._ID));
			   
			   // The row is deleted by that id. Any failure is ignored, so callers get no signal.
			   context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "=" + id, null);
		    }
    		
    	}catch(Exception e){
			// ignore
		}finally{
			if( c != null ){ c.close(); }
		}
    	
    }
	
}
