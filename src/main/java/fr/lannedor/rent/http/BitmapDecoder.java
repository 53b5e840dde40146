package fr.lannedor.rent.http;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapDecoder {
	
	/**
	 * Scales by the shorter side against its own target. A 3264x2448 image with a 600x450 target
	 * gives round(2448/450) = 5. A result of 0, as with 1000x200 against 600x450, is treated by
	 * the decoder like 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    if (height > reqHeight || width > reqWidth) {

	        if (width > height) {
	            inSampleSize = Math.round((float)height / (float)reqHeight);
	        } else {
	            inSampleSize = Math.round((float)width / (float)reqWidth);
	        }
	    }
	    return inSampleSize;
	}
	
	/**
	 * The first pass reads only the dimensions without allocating pixels. The requested size only
	 * sets the sampling rate, so the result is not exactly that size.
	 */
	public static Bitmap decodeSampledResource(Resources res, int resId, int reqWidth, int reqHeight) {
	    // First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeResource(res, resId, options);

	    // Calculate inSampleSize
	    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

	    // Now decode bitmap with inSampleSize set
	    options.inJustDecodeBounds = false;
	    return BitmapFactory.decodeResource(res, resId, options);
	}
	/*
	 * return a bitmap from a file, at full size when its longer side is 800px,
	 * otherwise sampled by 3
	 */
	public static Bitmap decodePreviewFile(String path, String photoID) {
	    BitmapFactory.Options optionsSize = new BitmapFactory.Options();
	    optionsSize.inJustDecodeBounds = true;		
	    BitmapFactory.decodeFile(path + "/" + photoID, optionsSize);
	    BitmapFactory.Options optionsBms = new BitmapFactory.Options();
	    // Only a longer side of exactly 800px decodes at full size. Smaller images are sampled by
	    // 3 too.
	    if (optionsSize.outWidth > optionsSize.outHeight) {
	    	if (optionsSize.outWidth == 800) {
	    		optionsBms.inSampleSize = 1;
	    	} else {
		    	optionsBms.inSampleSize = 3;	    		
	    	}
	    } else {
	    	if (optionsSize.outHeight == 800) {
	    		optionsBms.inSampleSize = 1;	    		
	    	} else {
		    	optionsBms.inSampleSize = 3;		    		
	    	}
	    }
	    return BitmapFactory.decodeFile(path + "/" + photoID, optionsBms);		
	}
	
	/*
	 * return a bitmap from a file, sampled for a 600x450 target.
	 */
	public static Bitmap decodeFileFitting(String path, String photoID) {
	    BitmapFactory.Options optionsSize = new BitmapFactory.Options();
	    optionsSize.inJustDecodeBounds = true;		
	    BitmapFactory.decodeFile(path + "/" + photoID, optionsSize);
	    BitmapFactory.Options optionsBms = new BitmapFactory.Options();
	    // The 600x450 target is matched on the shorter side, as calculateInSampleSize does.
	    optionsBms.inSampleSize = calculateInSampleSize(optionsSize, 600, 450);	    		
	    return BitmapFactory.decodeFile(path + "/" + photoID, optionsBms);
	}

	/*
	 * return a thumbnail bitmap from a file, sampled by 4 when its longer side
	 * is 800px, otherwise by the longer side / 256
	 */
	public static Bitmap decodeThumbnailFile(String path, String photoID) {
	    BitmapFactory.Options optionsSize = new BitmapFactory.Options();
	    optionsSize.inJustDecodeBounds = true;		
	    BitmapFactory.decodeFile(path + "/" + photoID, optionsSize);
	    BitmapFactory.Options optionsBms = new BitmapFactory.Options();
	    if (optionsSize.outWidth > optionsSize.outHeight) {
	    	if (optionsSize.outWidth == 800) {
	    		optionsBms.inSampleSize = 4;
	    	} else {
		    	// A longer side under 256px gives 0, which the decoder treats like 1. A 1024x768
		    	// image gives 4, about 256x192.
		    	optionsBms.inSampleSize = optionsSize.outWidth / 256;;	    		
	    	}
	    } else {
	    	if (optionsSize.outHeight == 800) {
	    		optionsBms.inSampleSize = 4;	    		
	    	} else {
		    	optionsBms.inSampleSize = optionsSize.outHeight / 256;		    		
	    	}
	    }
	    return BitmapFactory.decodeFile(path + "/" + photoID, optionsBms);		
	}
	
}
