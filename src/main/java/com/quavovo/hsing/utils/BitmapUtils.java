/*
 * Static helpers that turn raw resources, files, streams and drawables into Android bitmaps, and
 * bitmaps back into PNG or JPEG files and bytes, while keeping memory use low. Some decoders
 * compute an inSampleSize up front from a bounds-only pass (getSampleOptions and
 * decodeSampledStream, both through calculateInSampleSize). Others retry after OutOfMemoryError
 * with a larger sample size (decodeSampledBitmap and decodeFileSafely), capped by MAX_Scale. In
 * decodeSampledBitmap, JPEG data goes to the native JpegDecoder under a lock on the shared
 * displayOptions object. compressFileToLimit lowers JPEG quality until a file fits a byte limit.
 */
package com.quavovo.hsing.utils;

import JNI.pack.JpegDecoder;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.quavovo.hsing.HSingApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {
	/***
	 * Bitmap创建公共
	 */
	public static Bitmap decodeResource(int resId){
		// RGB_565 stores two bytes per pixel instead of four and drops alpha. The purgeable and
		// input-shareable flags are hints that newer Android versions ignore.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inPurgeable = true;
		options.inInputShareable = true;
		// The stream is always closed in the finally block, even if decoding throws; a null result
		// means the data could not be decoded.
		InputStream is = HSingApplication.getInstance().getResources().openRawResource(resId);
		try {
			return BitmapFactory.decodeStream(is,null, options);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static Bitmap decodeFile(File file){
		FileInputStream fis;
		try {
			// A missing file is logged and yields null; otherwise decodeStream takes over the
			// stream and closes it.
			fis = new FileInputStream(file);
			return decodeStream(fis);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Decodes through the stream's file descriptor and closes fis in every case, so the caller
	 * must not use it afterwards. It returns null for a null stream, an I/O error or undecodable
	 * data.
	 */
	public static Bitmap decodeStream(FileInputStream fis){
		if (fis == null){
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDither = false;
		options.inPurgeable = true;
		// A 16 KB scratch buffer for the decoder, allocated on each call.
		options.inTempStorage = new byte[16 * 1024];
		options.inInputShareable = true;
		Bitmap tempBmp = null;
		try {
			tempBmp = BitmapFactory.decodeFileDescriptor(
                    fis.getFD(), null, options);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return tempBmp;
	}
	/**
	 * Replaces any file at temPath with a PNG of the bitmap and returns its path, or null when the
	 * file cannot be opened for writing. PNG is lossless, so the quality of 100 has no effect.
	 */
	public static String saveBitmapAsPng(String temPath, Bitmap bitmap) {
		File f = new File(temPath);
		try {
			// The old file is deleted first so the write starts from an empty file. Errors while
			// creating the file are ignored and surface when the output stream is opened.
			if (f.exists()) {
				f.delete();
			}
			f.createNewFile();
		} catch (IOException e) {

		}

		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f);
		} catch (FileNotFoundException e) {

			e.printStackTrace();
			return null;
		}
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
		try {
			fOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return f.getPath();
	}
	/**
	 * Renders the drawable at its intrinsic size, which must be positive because createBitmap
	 * rejects zero or negative dimensions.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();
		// Any drawable that is not fully opaque gets ARGB_8888 so its transparency survives;
		// opaque ones use the smaller RGB_565.
		Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
				: Bitmap.Config.RGB_565;
		Bitmap bitmap = Bitmap.createBitmap(w, h, config);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());
		drawable.draw(canvas);
		return bitmap;
	}
	/**
	 * 对于Bitmap的缩放
	 */
	public static Bitmap scaleBitmap(Bitmap source, int w, int h) {
		// Stretches the bitmap to exactly w by h without keeping the aspect ratio: a 200x100
		// source asked for 100x100 gets scale factors 0.5 and 1.0. The final true turns on
		// bilinear filtering.
		int width = source.getWidth();
		int height = source.getHeight();
		float scaleWidth = ((float) w / width);
		float scaleHeight = ((float) h / height);
		Matrix mat = new Matrix();
		mat.postScale(scaleWidth, scaleHeight);
		Bitmap temp = Bitmap.createBitmap(source, 0, 0, width, height, mat,
				true);
		return temp;
	}
	/**比例缩放 粗糙的算法 */
    private static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // 图片原生像素(未经过缩放时的宽,高)
        final int height = options.outHeight;
        final int width = options.outWidth;
        // Reads the size filled in by a bounds-only decode, so options must come from an
        // inJustDecodeBounds pass.
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            // 计算图片和目标的宽度比和高度比
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            // 降到最小的一边可以使图片的压缩尺寸降到最小(舍去小数点应该是此算法的问题所在导致精度不准)
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
            // 比例舍入为0时至少为1，否则下面的循环不会结束
            if (inSampleSize < 1) {
                inSampleSize = 1;
            }

            // The starting factor is the rounded smaller ratio, doubled while the sampled image
            // still has more than twice the requested pixels. For 4000x1000 into 400x400, the
            // ratios are 3 and 10, so it starts at 3. Then 4,000,000/9 ≈ 444,444 exceeds the cap
            // of 320,000, so it doubles to 6, and 4,000,000/36 ≈ 111,111 ends the loop with 6.
            final float totalPixels = width * height;
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize*=2;
            }
        }

        return inSampleSize;
    }
	/**
	 * Needs two streams over the same image because the bounds-only decode consumes is1; is2 is
	 * handed on for the real decode.
	 */
	public static Bitmap decodeSampledStream(InputStream is1,InputStream is2,
											 int reqWidth, int reqHeight) {
		// First decode with inJustDecodeBounds=true to check dimensions
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// 先获取对应的宽、高(此时options输出outWidth,outHeight)
		BitmapFactory.decodeStream(is1, null, options);
		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		// With is2 non-null, the resources and the resource id are not used.
		return decodeSampledBitmap(null,0,is2,options);
	}
	/**比例缩放 粗糙的算法 */
	public static Bitmap decodeSampledBitmap(Resources resources , int resId,
											 InputStream is) {
		// Same as the four-argument form, with fresh default options.
		return decodeSampledBitmap(resources,resId,is,null);
	}
	/***缩放范围最多2的5次方**/
	private static final int MAX_Scale = 32;
	/**
	 * Decodes from is, or from the raw resource resId when is is null, and closes the stream
	 * before returning. JPEG data goes to the native decoder and is scaled with
	 * createScaledBitmap; other data goes to BitmapFactory. Returns null once the retries run past
	 * MAX_Scale.
	 */
	public static Bitmap decodeSampledBitmap(Resources resources , int resId,
											 InputStream is,BitmapFactory.Options options) {
		/** 最终生成的位图 **/
		Bitmap bm = null;
		if (options == null){
			options = new BitmapFactory.Options();
		}
		int lastScale = 1;
		// Each call starts at sample size 1, whatever the options held before.
		options.inSampleSize = 1;
		if (is == null){
			is = resources.openRawResource(resId);
		}
		//JPEG数据交给本地解码器解码，其余格式重置流后用BitmapFactory解码
		int[] pixels = null;
		int width = 1;
		int height = 1;
		try {
			// Reads the bytes that available() reports in one read call, then checks for the JPEG
			// start marker FF D8 and end marker FF D9.
			int length = is.available();
			byte[] data = new byte[length];
			is.read(data);
			if ((data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8
					&& (data[length - 2] & 0xff) == 0xff && (data[length - 1] & 0xff) == 0xd9) {
				// The decode and the following getWidth and getHeight calls are held under one
				// lock, so another thread's decode cannot run between them and change the reported
				// size.
				synchronized (displayOptions) {
					pixels = JpegDecoder.decodeJpeg(data, length);
					width = JpegDecoder.getWidth();
					height = JpegDecoder.getHeight();
				}
			} else {
				// Non-JPEG data is read again from the start by BitmapFactory, so the stream must
				// support reset.
				is.reset();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		//内存不足时加大缩放比例重试
		while (true) {
			try {
				// The factor compounds: lastScale goes 1, 2, 4, 8, 16, 32, so across the attempts
				// the sample size is 1, 2, 8, 64, 1024 and 32768 times the start. A sixth
				// OutOfMemoryError pushes lastScale to 64, above MAX_Scale, and null is returned.
				options.inSampleSize*=lastScale;
				if (pixels != null) {
					Bitmap source = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
					// For native pixels the scaled copy is width/inSampleSize by
					// height/inSampleSize, so 1600x1200 with sample size 2 gives 800x600.
					bm = options.inSampleSize > 1
							? Bitmap.createScaledBitmap(source, width / options.inSampleSize,
							height / options.inSampleSize, true)
							: source;
				} else {
					// The failed attempt consumed the stream, so it is rewound before trying
					// again.
					if (lastScale > 1) {
						is.reset();
					}
					bm = BitmapFactory.decodeStream(is, null,options);
				}
				break;
			}catch (OutOfMemoryError oe){
				lastScale*=2;
				if (lastScale > MAX_Scale){
					bm = null;
					break;
				}
			} catch(Exception e){
				e.printStackTrace();
			}
		}
		if(is != null){
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bm;
	}
    /**
     * Decodes path, retrying after OutOfMemoryError with the same compounding scale as
     * decodeSampledBitmap and returning null past MAX_Scale. The starting sample size comes from
     * the options passed in, such as those built by getSampleOptions.
     */
    public static Bitmap decodeFileSafely(String path,BitmapFactory.Options options) {
        Bitmap bitmap = null;
		if (options == null){
			options = new BitmapFactory.Options();
		}
        int lastScale = 1;

        while (true) {
            try {
                options.inSampleSize*=lastScale;
                bitmap = BitmapFactory.decodeFile(path, options);
                break;
            } catch (OutOfMemoryError e) {
                lastScale*=2;
                if (lastScale> MAX_Scale){
                    bitmap = null;
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

	/**
	 * Returns options ready for a scaled decode of the file at path (when resId is 0) or of the
	 * raw resource resId. Returns null when either requested size is zero or negative.
	 */
	public static BitmapFactory.Options getSampleOptions(Resources resources, int resId,
														 String path, int reqWidth, int reqHeight,BitmapFactory.Options options) {
		if (reqWidth<=0 || reqHeight<=0){
			return null;
		}
		if (options == null){
			options = new BitmapFactory.Options();
		}
		// First decode with inJustDecodeBounds=true to check dimensions
		options.inJustDecodeBounds = true;
		//先获取对应的宽、高
		if (resId == 0) {
			BitmapFactory.decodeFile(path, options);
		} else {
			InputStream is = resources.openRawResource(resId);
			BitmapFactory.decodeStream(is, null, options);
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		// Switched back off so the returned options decode pixels rather than only bounds.
		options.inJustDecodeBounds = false;
		return options;
	}
	/**
	 * 将Bitmap转换为byte[]
	 */
	public static byte[] bitmapToBytes(Bitmap bitmap,boolean needRecycle) {
		// Encodes as lossless PNG. With needRecycle, the bitmap's pixels are released after
		// encoding, so the caller must not draw it again.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		if (needRecycle) {
			bitmap.recycle();
		}
		byte[] bytes = baos.toByteArray();
		try {
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bytes;
	}

	/**
	 * Returns file unchanged when it already fits maxLen or cannot be decoded. Otherwise it
	 * re-encodes the image as JPEG into a fixed upload.jpg in the temp directory, which each call
	 * overwrites.
	 */
	public static File compressFileToLimit(File file,int maxLen){
		//只有大于最大限制以上才开始压缩
		if (file.length() > maxLen){
			try {
				File uploadFile = new File(FileUtils.getTempDir(),"upload.jpg");
				Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
				if (bitmap == null) {
					return file;
				}
				// Quality steps through 90, 80 and so on down to 10, stopping at the first write
				// that fits. If even quality 10 is too large, the loop ends at quality 0 and the
				// last, oversized file is returned.
				int quality = 90;
				do {
					if(quality <= 0){
						break;
					}
					FileOutputStream fos = new FileOutputStream(uploadFile);
					try {
						bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
						quality -= 10;
						fos.flush();
					} finally {
						fos.close();
					}
				}while (uploadFile.length() > maxLen);
				return uploadFile;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// An I/O error while writing also ends here, with the original file.
		return file;
	}

	/**
	 * Shared image-loader settings: no placeholder images, memory and disk caching, exact scaling,
	 * EXIF orientation honoured and RGB_565 output. The same object also serves as the lock around
	 * native JPEG decoding.
	 */
	public static DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(null)
			.showImageForEmptyUri(null)
			.showImageOnFail(null)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
}
