/*
 * Image helpers for a chat client: decode large photos at a reduced sample size, apply EXIF
 * rotation, recompress to JPEG and write into the app picture directory, plus center-cropping,
 * hashing and saving downloaded images to the public Pictures folder. compressImage and
 * getImageThumbnail both go through getSmallBitmap, which uses calculateInSampleSize,
 * readPictureDegree and rotaingBitmap; the thumbnail path then writes through saveImg. Writes go
 * to GlobalUtilFactory's picdir, created on demand, with names built from the current time in
 * milliseconds. Most failures are caught and answered with the input path, null or an empty string
 * instead of an exception.
 */
package cn.lorrolor.utils.imageutil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import cn.bumptech.xnglide.Glide;
import cn.bumptech.xnglide.request.FutureTarget;
import cn.lorrolor.filecenter.FileUtil;
import cn.lorrolor.http.NtThreadPools;
import cn.lorrolor.utils.base.GlobalUtilFactory;
import cn.lorrolor.utils.common.ToastUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class BitmapUtil {

    //根据相片路径获取bitmap
    public static String compressImage(String pathName) {
        // 根据文件路径获取bitmap
        Bitmap btImage = null;
        File file = null;
        // If storage is not mounted or the picture can't be decoded, the original path is
        // returned.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Decodes with a sample size aimed at roughly 600x600 and EXIF rotation applied, then
            // saves as JPEG quality 70; the source file is left untouched.
            btImage = getSmallBitmap(pathName, 600, 600);
            if (btImage == null) {
                return pathName;
            }
            String sdCardDir = GlobalUtilFactory.getGlobalUtil().picdir;
            File dirFile = new File(sdCardDir);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
            long time = System.currentTimeMillis();
            // The name is the current millisecond count followed by "as.jpg", so two calls within
            // the same millisecond target the same file.
            file = new File(sdCardDir, time + "as" + ".jpg");
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file);
                btImage.compress(Bitmap.CompressFormat.JPEG, 70, out);
                System.out.println("_________保存到____sd______指定目录文件夹下____________________");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.d("ImageTools","报异常了");
            }
            try {
                if (out != null) {
                    out.flush();
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file != null ? file.getPath() : pathName;
    }

    /**
     * 生成缩略图：按比例缩小(约200x200)、按EXIF旋转后存入图片目录，返回其路径；失败时返回原图路径。
     */
    public static String getImageThumbnail(String picturePath) {
        try {
            Bitmap small = getSmallBitmap(picturePath, 200, 200);
            String thumb = saveImg(small, System.currentTimeMillis() + "thumb");
            // The two-argument saveImg does not recycle, so it is done here. If getSmallBitmap
            // returned null, saveImg catches the failure and returns null, then recycle throws,
            // the outer catch takes it and the original path is returned.
            small.recycle();
            if (thumb != null) {
                return thumb;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return picturePath;
    }

    /**
     * Dithering and bilinear filtering for the scaled draw in centerCrop.
     */
    private static final int PAINT_FLAGS = Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG;

    public static Bitmap getSmallBitmap(String pathName, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // 设置为true，这样就不会真正的将bitmap加载进内存，避免OOM
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);
        // 计算缩放比例
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // 当inJustDecodeBounds设为false时
        // 表示Bitmap被真正的加载进内存
        options.inJustDecodeBounds = false;
        // Returns null if the file can't be decoded; null is then returned.
        Bitmap bit = BitmapFactory.decodeFile(pathName, options);
        if (bit == null) {
            return null;
        }
        bit.getByteCount();
        // 旋转相片
        int degree = readPictureDegree(pathName);
        Log.i("相片角度", "相片角度 " + degree);
        if (0 != degree) {
            // rotaingBitmap returns null on OutOfMemoryError, and then this method returns null
            // too; the unrotated bitmap is not recycled.
            bit = rotaingBitmap(bit, degree);
        }
        return bit;
    }

    /**
     * 压缩图片
     *
     * @param bm The bitmap that you want compressed
     * @return 压缩后的图片数组
     */
    public static byte[] bitampToByteArray(Bitmap bm) {
        ByteArrayOutputStream baos = null;
        byte[] imageBytes = null;
        if (bm != null) {
            try {
                int quality = 80;
                baos = new ByteArrayOutputStream();
                // PNG is lossless and ignores quality, so the loop below stops once quality
                // reaches 0.
                bm.compress(Bitmap.CompressFormat.PNG, quality, baos);
                // Size is compared in whole KiB by integer division: 102500 bytes counts as 100
                // and skips the loop, while 103424 bytes counts as 101 and enters it.
                if (baos.toByteArray().length / 1024 > 100) {
                    while (baos.toByteArray().length / 1024 > 100 && quality > 0) {
                        baos.reset();
                        quality -= 10;
                        bm.compress(Bitmap.CompressFormat.PNG, quality, baos);
                    }
                }
                // Stays null when bm is null or an IOException occurs.
                imageBytes = baos.toByteArray();
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return imageBytes;
    }

    // 保存从服务器返回的图片
    public static String saveImg(File file, Bitmap bitamp, String targetUrl) throws Exception {
        // Writes bitamp as JPEG quality 100 with no size reduction, rotated by the EXIF angle read
        // from file, to picdir/targetUrl.jpg, replacing any earlier file; returns the absolute
        // path, or null once any exception is caught.
        FileOutputStream fos = null;
        ByteArrayOutputStream baos = null;
        try {
            String path = GlobalUtilFactory.getGlobalUtil().picdir;
            if (!new File(path).exists()) {
                new File(path).mkdirs();
            }
            File mfile = new File(path, targetUrl + ".jpg");
            if (mfile.exists()) {
                mfile.delete();
            }
            int degree = readPictureDegree(file.getAbsolutePath());
            if (0 != degree) {
                bitamp = rotaingBitmap(bitamp, degree);
            }
            int quality = 100;
            baos = new ByteArrayOutputStream();
            bitamp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            fos = new FileOutputStream(mfile);
            fos.write(baos.toByteArray());
            fos.flush();
            return mfile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Recycles whatever bitamp holds, on success or failure: the caller's bitmap when
                // no rotation happened, otherwise the rotated copy, which leaves the caller's
                // original unrecycled.
                if (bitamp != null && !bitamp.isRecycled()) {
                    bitamp.recycle();
                }
                if (baos != null) {
                    baos.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    // 保存从服务器返回的图片
    public static String saveImg(Bitmap bitamp, String targetUrl) throws Exception {
        FileOutputStream fos = null;
        ByteArrayOutputStream baos = null;
        try {
            String path = GlobalUtilFactory.getGlobalUtil().picdir;
            if (!new File(path).exists()) {
                new File(path).mkdirs();
            }
            // An existing file of the same name is deleted first, so the returned path always
            // holds this call's output.
            File mfile = new File(path, targetUrl + ".jpg");
            if (mfile.exists()) {
                mfile.delete();
            }
            // Quality starts at 80 and drops by 10 while the output exceeds 100 KiB, stopping at 0
            // at the latest: at most eight recompressions (70, 60, ... 0).
            int quality = 80;
            baos = new ByteArrayOutputStream();
            bitamp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            // 如果大于100k 压缩到100k
            if (baos.toByteArray().length / 1024 > 100) {
                while (baos.toByteArray().length / 1024 > 100) {
                    baos.reset();
                    quality -= 10;
                    if (quality < 0)
                        quality = 0;
                    bitamp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                    if (quality == 0)
                        break;
                }
            }
            fos = new FileOutputStream(mfile);
            fos.write(baos.toByteArray());
            fos.flush();
            // Unlike the File overload, this one leaves recycling the bitmap to the caller.
            return mfile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * 读取图片属性：旋转的角度
     *
     * @param path 图片绝对路径
     * @return degree旋转的角度
     */
    public static int readPictureDegree(String path) {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Only the three pure rotations map to a degree; flipped, transposed, missing or
            // unreadable orientations all give 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
        }
        return degree;
    }

    /**
     * 按图片的旋转角度生成图片
     *
     * @param bitmap 原始图片的bitmap对象
     * @param angle        图片的旋转角度
     * @return Bitmap 旋转过后的bitmap
     */
    public static Bitmap rotaingBitmap(Bitmap bitmap, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap resizedBitmap = null;

        try {
            // For 90 and 270 degrees the result has width and height swapped. On OutOfMemoryError
            // null is returned, and the input bitmap is not recycled here either way.
            resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
        }

        return resizedBitmap;
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // 源图片的高度和宽度
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // Example for a 4000x3000 photo and a 600x600 target: heightRatio = round(5.0) = 5,
        // widthRatio = round(6.67) = 7, and the smaller, 5, is chosen. Images already within the
        // target keep 1.
        if (height > reqHeight || width > reqWidth) {
            // 计算出实际宽高和目标宽高的比率
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            // 选择宽和高中最小的比率作为inSampleSize的值，这样可以保证最终图片的宽和高
            // 一定都会大于等于目标的宽和高。
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    public static Bitmap centerCrop(Bitmap toCrop, int width, int height) {

        Bitmap toReturn;
        // Null input gives null; a matching size or a zero target dimension returns the input
        // itself, not a copy.
        if (toCrop == null) {
            toReturn = null;
        } else if (toCrop.getWidth() == width && toCrop.getHeight() == height) {

            toReturn = toCrop;
        } else if (width == 0 || height == 0){

            toReturn = toCrop;
        }else{

        /*
         * Compute the scaling factors to fit the new height and width,
         * respectively. To cover the final image, the final scaling will be the
         * bigger of these two.
         */
            float dx = 0, dy = 0;
            Matrix m = new Matrix();
            float scale;
            // Cross-multiplication compares aspect ratios without division. For 400x200 into
            // 100x100 the source is wider, so scale = 100/200 = 0.5, the scaled width is 200 and
            // dx = (100 - 200) * 0.5 = -50, trimming 50 px from each side.
            if (toCrop.getWidth() * height > width * toCrop.getHeight()) {
                scale = (float) height / (float) toCrop.getHeight();
                dx = (width - toCrop.getWidth() * scale) * 0.5f;
            } else {
                scale = (float) width / (float) toCrop.getWidth();
                dy = (height - toCrop.getHeight() * scale) * 0.5f;
            }

            m.setScale(scale, scale);
            m.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
            // RGB_565 has no alpha channel, so transparent areas of the source are lost.
            toReturn = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(toReturn);
            Paint paint = new Paint(PAINT_FLAGS);
            canvas.drawBitmap(toCrop, m, paint);
        }
        return toReturn;
    }
    
    /**
     * 存储图片到本地
     */
    public static void saveImageToSD(final Activity context, final String sourceUrl) {

	// Runs on a pool thread because target.get() blocks until Glide finishes the download.
	NtThreadPools.getInstance().getThread().execute(new Runnable() {
	    @Override
	    public void run() {
		try {
		    final Context context1 = context.getApplicationContext();

		    // 以原始尺寸下载
		    FutureTarget<File> target = Glide.with(context1)
			    .load(sourceUrl)
			    .downloadOnly(Integer.MIN_VALUE, Integer.MIN_VALUE);

		    final String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/";
		    final File file = new File(path);
		    if (!file.exists()) {
			file.mkdirs();
		    }

		    final File savedFile = new File(path + target.get().getName());
		    // copyFile's result picks the toast: 0 saved, 1 already present, 2 failed; any other
		    // value shows nothing.
		    final int result = FileUtil.copyFile(target.get(), path + target.get().getName());

		    // Toasts must be shown on the UI thread, so the result is posted back through the
		    // Activity.
		    context.runOnUiThread(new Runnable() {
			@Override
			public void run() {

			    switch (result) {
				case 0:
				    ToastUtils.getInstance().showToast(context1, "保存成功");
				    // Scans the copied file.
				    scanPhoto(context1, savedFile);
				    break;

				case 1:
				    ToastUtils.getInstance().showToast(context1, "已存在该图片,文件目录为 : " + path);
				    break;

				case 2:
				    ToastUtils.getInstance().showToast(context1, "保存失败");
				    break;
			    }
			}
		    });

		} catch (Exception e) {
		    // Download or copy failures are only printed; no toast is shown.
		    e.printStackTrace();
		}
	    }
	});

    }

    /**
     * 触发广播 使系统能发现新增图片
     */
    public static void scanPhoto(Context ctx, File imgFile) {
	Intent mediaScanIntent = new Intent(
		Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	Uri contentUri = Uri.parse("file://" + imgFile.getAbsolutePath());
	mediaScanIntent.setData(contentUri);
	ctx.sendBroadcast(mediaScanIntent);
    }
    
    /**
     * 获取MD5值，用来校验图片是否相同。
     */
    public static String md5ForBitmap(Bitmap bmp) {
	String md5Hash = "";
	try {
	    // convert bitmap to byte
	    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	    // Hashes the JPEG-encoded bytes, not raw pixels, so the value depends on the encoder as
	    // well as the image.
	    bmp.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
	    byte[] bitmapdata = outputStream.toByteArray();

	    // hash bytes with MD5
	    MessageDigest messageDigest = MessageDigest.getInstance("MD5");
	    messageDigest.update(bitmapdata);

	    byte[] digestedBytes = messageDigest.digest();
	    // BigInteger drops leading zero digits, so the hex string can be shorter than 32
	    // characters; an empty string means MD5 was unavailable.
	    md5Hash = new BigInteger(1, digestedBytes).toString(16);
	} catch (NoSuchAlgorithmException e) {
	    e.printStackTrace();
	}
	return md5Hash;
    }
}
