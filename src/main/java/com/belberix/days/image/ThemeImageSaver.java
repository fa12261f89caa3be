/*
 * Turns a picked image into a screen-sized JPEG background. decodeScaledBitmap opens the content
 * URI twice: once for the bounds and once to decode with a sample size. It then scales the result
 * to cover the screen and turns it by the stored orientation. saveThemeImage cuts a screen-sized
 * region from the top-left corner and writes it to the custom theme path. Any failure along the
 * way yields false.
 */
package com.belberix.days.image;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ThemeImageSaver {
	public static boolean saveThemeImage(Uri uri,Context context){
		boolean ret=false;
		Bitmap bitmap=decodeScaledBitmap(uri, context);
		if(bitmap!=null){
			DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
			// The scaling in decodeScaledBitmap makes both sides at least the screen size, so this
			// region fits inside the bitmap.
			Bitmap cropBitmap=Bitmap.createBitmap(bitmap,0,0,displayMetrics.widthPixels,displayMetrics.heightPixels,null,false);

			File file=new File(StorageDirs.getCustomThemePath());
			if(!file.getParentFile().exists()){
				file.getParentFile().mkdirs();
			}
			FileOutputStream out=null;
			try {
				if(!file.exists()){
					file.createNewFile();
				}
				out=new FileOutputStream(file);
				cropBitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
				// Bitmap.createBitmap can return the source itself when the region covers the
				// whole bitmap. For that reason cropBitmap is checked again before recycling, so
				// the same bitmap is not recycled twice.
				if(!bitmap.isRecycled()){
					bitmap.recycle();
				}
				if(!cropBitmap.isRecycled()){
					cropBitmap.recycle();
				}

				// This is reached only after the JPEG has been written. Any exception leaves ret
				// false.
				ret=true;
			}catch (Exception e) {
			}finally{
				try {
					if(out!=null){
						out.close();
					}
				} catch (IOException e1) {
				}
			}
		}
		return ret;
	}

	private static Bitmap decodeScaledBitmap(Uri uri,Context context){
		Bitmap bitmap=null;
		try {
			ContentResolver resolver=context.getContentResolver();
			InputStream in=resolver.openInputStream(uri);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			Rect outPadding = new Rect();
			// This bounds-only pass fills outWidth and outHeight without allocating pixels. It
			// consumes the stream, which is why the stream is opened again.
			BitmapFactory.decodeStream(in, outPadding, options);
			int max = Math.max(options.outWidth, options.outHeight);
			options.inSampleSize = calculateSampleSize(max);
			options.inJustDecodeBounds = false;
			in.close();
			in = resolver.openInputStream(uri);

			Bitmap b = BitmapFactory.decodeStream(in, outPadding, options);
			in.close();

			DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
			double rateW= (double)displayMetrics.widthPixels/b.getWidth();
			double rateH= (double)displayMetrics.heightPixels/b.getHeight();
			// The larger ratio makes the image cover the screen on both axes. For a 1080x1920
			// screen and a 2000x1500 decode, rateW is 0.54 and rateH is 1.28, which gives
			// 2560x1920.
			double rate=rateW>rateH ? rateW : rateH;

			// Truncating to int can leave a side one pixel short of the screen. The comparison
			// then uses the screen size instead.
			int width=(int)(b.getWidth()*rate)>=displayMetrics.widthPixels ? (int)(b.getWidth()*rate) : displayMetrics.widthPixels;
			int height=(int)(b.getHeight()*rate)>=displayMetrics.heightPixels ? (int)(b.getHeight()*rate) : displayMetrics.heightPixels;
			bitmap=Bitmap.createScaledBitmap(b, width, height,false);

			int degree=0;
			// The media store's orientation column is used when the resolver returns a cursor.
			// Otherwise the EXIF tag is read from the URI path, and any orientation not listed
			// stays at 0.
			Cursor cursor=resolver.query(uri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
			if(cursor!=null){
				if(cursor.getCount()==1){
					cursor.moveToFirst();
					degree=cursor.getInt(0);
				}
				cursor.close();
			}else{
				ExifInterface exif = new ExifInterface(uri.getPath());
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
				switch(orientation){
					case ExifInterface.ORIENTATION_ROTATE_90:
						degree = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						degree = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						degree = 270;
						break;
				}
			}
			if(degree!=0){
				Matrix matrix=new Matrix();
				matrix.postRotate(degree);
				// A quarter turn swaps width and height, so the turned bitmap is scaled again to
				// cover the screen.
				if(degree%180!=0){
					float scale=Math.max(1f,Math.max((float)displayMetrics.widthPixels/bitmap.getHeight(),(float)displayMetrics.heightPixels/bitmap.getWidth()));
					matrix.postScale(scale,scale);
				}
				bitmap=Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			}
		} catch (Exception e) {
			bitmap=null;
		}
		return bitmap;
	}
	/**
	 * Halves n until it is at most 4096 and returns the matching power of two. For example, 10000
	 * passes through 5000 to 2500 and gives 4, and any n up to 4096 gives 1.
	 */
	private static int calculateSampleSize(int n) {
		int ret = 1;
		while (n > 4096) {
			n /= 2;
			ret *= 2;
		}
		return ret;
	}
}
