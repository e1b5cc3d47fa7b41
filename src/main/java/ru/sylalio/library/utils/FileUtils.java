package ru.sylalio.library.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtils {

	/**
	 * Returns a scaled Bitmap from a given Uri.
	 *
	 * @param context the context
	 * @param uri     the uri of the target image
	 * @param reqSize the size that the smallest side of the target image should be
	 */
	public static Bitmap decodeScaledBitmapFromResource(Context context,
														Uri uri,
														int reqSize) {
		// A null uri returns null.
		if (uri == null) return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		int scale = 1;

		// The first pass reads only the dimensions.
		options.inJustDecodeBounds = true;

		try (InputStream inputStream =
					 context.getContentResolver().openInputStream(uri)) {
			BitmapFactory.decodeStream(inputStream, null, options);
			int width = options.outWidth;
			int height = options.outHeight;
			// Floor of the smaller ratio. For example, 4000x3000 with reqSize 1000 gives min(4, 3)
			// = 3. The decoder rounds inSampleSize down to a power of two and treats 0 as 1. If
			// reqSize is 0, the division throws, the exception is caught, and scale stays 1.
			scale = Math.min(width / reqSize, height / reqSize);
		} catch (Exception e) {
			// bounds could not be read, keep the default scale
		}

		// Reopened because the first pass consumed the stream.
		try (InputStream inputStream =
					 context.getContentResolver().openInputStream(uri)) {
			options.inJustDecodeBounds = false;
			// RGB_565 halves memory compared with ARGB_8888 and drops alpha.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inSampleSize = scale;
			return BitmapFactory.decodeStream(inputStream, null, options);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns a scaled Bitmap from given File.
	 *
	 * @param file    target File
	 * @param reqSize the size that the smallest side of the target image should be
	 */
	public static Bitmap decodeScaledBitmapFromFile(File file, int reqSize) {
		if (file == null) return null;
		return decodeScaledBitmapFromFile(file.getPath(), reqSize);
	}

	/**
	 * Returns a scaled Bitmap from given local file path.
	 *
	 * @param path    target local file path
	 * @param reqSize the size that the smallest side of the target image should be
	 */
	public static Bitmap decodeScaledBitmapFromFile(String path, int reqSize) {
		if (path == null) return null;

		BitmapFactory.Options options = new BitmapFactory.Options();

		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		int width = options.outWidth;
		int height = options.outHeight;
		// Unlike the Uri version, a reqSize of 0 throws here.
		int scale = Math.min(width / reqSize, height / reqSize);

		options.inJustDecodeBounds = false;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inSampleSize = scale;

		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * The longer side becomes maxSize and the aspect ratio is kept. For example, 4000x3000 with
	 * 1000 gives 1000x750. Smaller images are scaled up.
	 */
	public static Bitmap resizeBitmapBeforeRecognition(Bitmap src,
													   int maxSize) {
		int outWidth;
		int outHeight;
		int inWidth = src.getWidth();
		int inHeight = src.getHeight();
		if (inWidth > inHeight) {
			outWidth = maxSize;
			outHeight = (inHeight * maxSize) / inWidth;
		} else {
			outHeight = maxSize;
			outWidth = (inWidth * maxSize) / inHeight;
		}
		return Bitmap.createScaledBitmap(src, outWidth, outHeight, false);
	}

	/**
	 * Children go first because a non-empty directory cannot be deleted.
	 */
	public static void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				deleteRecursive(child);

		fileOrDirectory.delete();
	}

	public static File createFileInCacheDir(Context context) throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat(
				"yyyyMMdd_HHmmss",
				Locale.ENGLISH
		).format(new Date());

		// createTempFile adds a unique suffix, so calls within the same second don't collide.
		return File.createTempFile(
				timeStamp,
				".jpg",
				context.getCacheDir()
		);
	}

	public static File createFileInExternalDir(Context context) throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat(
				"yyyyMMdd_HHmmss", Locale.ENGLISH
		).format(new Date());
		// A null external dir makes createTempFile use the default temp directory.
		return File.createTempFile(
				timeStamp,
				".jpg",
				context.getExternalFilesDir(null)
		);
	}
}
