package uz.via.android.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageUtils {

	public static final int IMG_WIDTH = 1024;
	public static final int IMG_HEIGHT = 1024;

	/**
	 * Writes the picture, scaled down to fit width x height and turned upright by its EXIF
	 * orientation, to a new PNG file
	 *
	 * @return the new file
	 */
	public static File resizeAndRotate(File file, int width, int height) throws IOException {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);

		int degrees = 0;
		switch (new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degrees = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degrees = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degrees = 270;
				break;
		}
		// sizes below are of the upright picture
		final boolean turned = degrees % 180 != 0;
		final int uprightWidth = turned ? options.outHeight : options.outWidth;
		final int uprightHeight = turned ? options.outWidth : options.outHeight;

		// decode no larger than needed, then scale the rest of the way
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		while (uprightWidth / (options.inSampleSize * 2) >= width && uprightHeight / (options.inSampleSize * 2) >= height) {
			options.inSampleSize *= 2;
		}
		final Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
		if (bitmap == null) {
			throw new IOException("Cannot decode " + file);
		}
		final int bitmapWidth = turned ? bitmap.getHeight() : bitmap.getWidth();
		final int bitmapHeight = turned ? bitmap.getWidth() : bitmap.getHeight();
		final float scale = Math.min(1f, Math.min((float) width / bitmapWidth, (float) height / bitmapHeight));
		final Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		matrix.postRotate(degrees);
		final Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

		final File newFile = File.createTempFile("img", ".png");
		final OutputStream out = new FileOutputStream(newFile);
		try {
			result.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		return newFile;
	}

	/**
	 * @return the picture at path decoded with the sample size, or null
	 */
	public static Bitmap getBitmap(String path, int sampleSize) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}
}
