/*
 * Shrinks image files over 100 KB by decoding them with a sample size aimed at 800x600 and saving
 * the result through BitmapUtil.saveImg, returning the new path. In every other case (gif suffix,
 * small file, out of memory, null save result, any exception) it returns the input path unchanged.
 * The decoded bitmap is recycled in finally on every exit.
 */
package cn.lorrolor.utils.imageutil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class ImageCompress {

	/**
	 * 压缩图片 如果是gif则返回本身文件
	 */
	public static String compressImageFile(String imagefile) {
		BitmapFactory.Options bitop;
		Bitmap cameraBitmap = null;
		try{
			// The test is on the case-sensitive text suffix only; the file is not read.
			if(imagefile.endsWith("gif")){
				return imagefile;
			}
			File file = new File(imagefile);
				// The limit is 1024 * 100 = 102400 bytes; a missing file has length 0 and so is
				// returned as is.
				if (file.length() > 1024 * 100) {
					bitop = new BitmapFactory.Options();
					bitop.inJustDecodeBounds = true;
					try {
						BitmapFactory.decodeFile(imagefile, bitop);
						// The bounds-only decode above fills outWidth and outHeight before the
						// sample size is computed.
						bitop.inJustDecodeBounds = false;
						bitop.inSampleSize = BitmapUtil.calculateInSampleSize(bitop,800,600);
						// Sample sizes outside 1..39 fall back to 1, which decodes at full size.
						if (bitop.inSampleSize <= 0 || bitop.inSampleSize >= 40) {
							bitop.inSampleSize = 1;
						}
						cameraBitmap = BitmapFactory.decodeFile(imagefile, bitop);
					} catch (OutOfMemoryError ooe) {
						return imagefile;
					}
				} else {
					return imagefile;
				}
				
				String imgName = System.currentTimeMillis() + "as";
				String resultfile = BitmapUtil.saveImg(file, cameraBitmap, imgName);
				// A null result leaves the original path as the answer, so callers always get a
				// usable path.
				if(resultfile == null) {
					return imagefile;
				}
				imagefile = resultfile;
		}catch(Exception e){
			return imagefile;
		}finally{
			// The finally block runs after each return too, so the bitmap is released only after
			// saveImg has finished with it.
			if(cameraBitmap!=null && !cameraBitmap.isRecycled()){
				cameraBitmap.recycle();
			}
		}
		return imagefile;
	}
}
