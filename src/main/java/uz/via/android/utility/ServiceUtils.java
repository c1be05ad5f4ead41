package uz.via.android.utility;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public class ServiceUtils {
	public static Display getDisplay(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// Display of the window manager for the given context.
		return wm.getDefaultDisplay();
	}

	public static Point getPoint(Context mContext) {
		Point size = new Point();
		Display display = getDisplay(mContext);
		// Display.getSize is used from HONEYCOMB_MR2 (API 13) on; otherwise the width and height
		// getters fill the point.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(size);
		} else
			size.set(display.getWidth(), display.getHeight());
		return size;
	}

	/**
	 * Returns an Android {@link Display} for the view's context
	 *
	 * @param view
	 * @return display
	 */
	public static Display getDisplay(View view) {
		return getDisplay(view.getContext());
	}

	/**
	 * Returns the display width
	 *
	 * @param context
	 * @return width
	 */
	public static int getDisplayWidth(Context context) {
		int size = 0;
		Point p = new Point();
		// getSize exists from HONEYCOMB_MR2 on; older versions read the width straight from the
		// Display.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			getDisplay(context).getSize(p);
			size = p.x;
		} else {
			Display display = getDisplay(context);
			size = display.getWidth();
		}
		return size;
	}

	public static int getDisplayHeight(Context context) {
		int size = 0;
		Point p = new Point();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			getDisplay(context).getSize(p);
			size = p.y;
		} else {
			Display display = getDisplay(context);
			size = display.getHeight();
		}
		return size;
	}

	/**
	 * Returns the display width
	 *
	 * @param view
	 * @return width
	 */
	public static int getDisplayWidth(View view) {
		return getDisplayWidth(view.getContext());
	}

	/**
	 * Helper method to convert from dps to pixels
	 *
	 * @param view
	 * @param dp
	 * @return pixels
	 */
	public static float getPixels(View view, int dp) {
		return getPixels(view.getResources(), dp);
	}

	/**
	 * Helper method to convert from dps to pixels
	 *
	 * @param resources
	 * @param dp
	 * @return pixels
	 */
	public static float getPixels(Resources resources, int dp) {
		// Result scales with screen density: 10 dp at density 1.5 gives 15.0 px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				resources.getDisplayMetrics());
	}

	/**
	 * Helper method to convert from dps to pixels
	 *
	 * @param view
	 * @param dp
	 * @return pixels
	 */
	public static int getIntPixels(View view, int dp) {
		return getIntPixels(view.getResources(), dp);
	}

	/**
	 * Helper method to convert from dps to pixels
	 *
	 * @param context
	 * @param dp
	 * @return pixels
	 */
	public static int getIntPixels(Context context, int dp) {
		return getIntPixels(context.getResources(), dp);
	}

	/**
	 * Helper method to convert from dps to pixels
	 *
	 * @param resources
	 * @param dp
	 * @return pixels
	 */
	public static int getIntPixels(Resources resources, int dp) {
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				resources.getDisplayMetrics());
		// Adding 0.5 before flooring rounds half up: 3 dp at density 1.5 is 4.5 px, giving 5.
		return (int) Math.floor(0.5f + px);
	}
}
