/*
 * Converts dp to pixels, reads screen, status bar, action bar and navigation bar sizes, hit-tests
 * points against views, and draws a blurred, downscaled copy of a bitmap into an ImageView. The
 * overloads without a Context use the HSingApplication instance. Navigation bar height combines a
 * framework resource flag, a system property override and a scan of the top activity's decor view.
 */
package com.quavovo.hsing.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ScreenUtils {
	
	@Deprecated
	public static int dipToPx(Context context, float dip) {
    	
		 // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 3dp at
		 // density 1.5 gives 4.5 + 0.5 = 5.0, which becomes 5.
		 return (int)(dip * context.getResources().getDisplayMetrics().density + 0.5F);
	}
	
	public static float dipToPxFloat(Context context, float dip) {
    	
		 // No cast follows the 0.5, so 10dp at density 1.5 returns 15.5.
		 return (dip * context.getResources().getDisplayMetrics().density + 0.5F);
	}

	public static int dipToPx(float dip) {

		 return (int)(dip * HSingApplication.getInstance().getResources().getDisplayMetrics().density + 0.5F);
	}

	public static float dipToPxFloat(float dip) {

		 return (dip * HSingApplication.getInstance().getResources().getDisplayMetrics().density + 0.5F);
	}

	// whether the point (x, y) in window coordinates lies strictly inside the view
	public static boolean isPointInView(View view, int x, int y) {
		int[] location = new int[2];
		view.getLocationInWindow(location);
		// The comparisons are strict, so a point on any edge of the view counts as outside.
		return x > location[0] && x < location[0] + view.getWidth() && y > location[1] && y < location[1] + view.getHeight();
	}
	
	@Deprecated
	public static int getScreenWidth(Context context) {
    	
		return ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
	}
	
	@SuppressWarnings("deprecation")
	public static int getScreenWidth() {
    	
		return ((WindowManager)HSingApplication.getInstance().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
	}

	
	@Deprecated
	public static int getScreenHeight(Context context) {
		return ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
	}
	
	@SuppressWarnings("deprecation")
	public static int getScreenHeight() {
		return ((WindowManager)HSingApplication.getInstance().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
	}
	
	public static int getStatusBarHeight(Context context){
	       int result = 0;
	       try{
	    	   int resourceId;
		       // Reflection reads the framework's internal status_bar_height resource id; any
		       // failure along the way is caught and 0 is returned.
		       Class<?> c=Class.forName("com.android.internal.R$dimen");
		       Object o=c.newInstance();			
		       Field field=c.getField("status_bar_height");
		       int x=Integer.parseInt(field.get(o).toString()); 
		       resourceId = x; 
			   result = context.getResources().getDimensionPixelSize(resourceId);  
	       }catch(Exception e){
	    	   e.printStackTrace();
	       } 
	       return result;
	}

	public static int getActionBarHeight(Context context) {
		return context.getResources().getDimensionPixelSize(
				R.dimen.action_bar_height);

	}

	public static boolean hasNavigationBar(Context context) {
		Resources rs = context.getResources();
		// getIdentifier returns 0 when the framework lacks the flag, which sends control to the
		// permanent menu key fallback below.
		int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
		if (id != 0) {
			boolean hasNavigationBar = rs.getBoolean(id);
			if (hasNavigationBar) {
			
				// The property is consulted only when the flag says true: "1" hides the bar, "0"
				// keeps it, and null or any other value leaves the flag as it was.
				String sNavBarOverride = readSystemProperty();
				if ("1".equals(sNavBarOverride)) {
					hasNavigationBar = false;
				} else if ("0".equals(sNavBarOverride)) {
					hasNavigationBar = true;
				}
			}
			return hasNavigationBar;
		}
		
		return !ViewConfiguration.get(context)
				.hasPermanentMenuKey();
	}

	@SuppressWarnings("deprecation")
	public static boolean hasNavigationBarView() {
		Activity act = ActivityNavigator.getTopActivity();
		// With no top activity the bar is assumed to be present.
		if (act == null) return true;
		
		ViewGroup decorView = (ViewGroup) act.getWindow().getDecorView();
		
		if (decorView != null) {
			for (int i = 0; i < decorView.getChildCount(); i++) {
				decorView.getChildAt(i).getContext().getPackageName();
				// Children with id -1 (View.NO_ID) are skipped before looking up the resource
				// entry name; the bar counts as shown only when a child named
				// navigationBarBackground exists.
				if (decorView.getChildAt(i).getId() != -1 && "navigationBarBackground".equals(act.getResources().getResourceEntryName(decorView.getChildAt(i).getId()))) {
			         return true;
			     }           
			}
		}
		
		return false;
	}
	
	public static int getActionBarSize(Context context) {
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();
		if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv,
				true)) {
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,
					context.getResources().getDisplayMetrics());
		}
		return actionBarHeight;
	}
	
	@SuppressLint("NewApi")
	public static int getNavigationBarHeight(Context context) {
		int navigationBarHeight = 0;
		// The height is nonzero only when the decor view scan, the resource flag and the
		// navigation_bar_height dimen all agree.
		if (!hasNavigationBarView()) {
			return navigationBarHeight;
		}
		else if (hasNavigationBar(context)) {
			Resources rs = context.getResources();
			int id = rs.getIdentifier("navigation_bar_height", "dimen", "android");
			if (id > 0) {
				navigationBarHeight = rs.getDimensionPixelSize(id);
			}
		}
		return navigationBarHeight;
	}
	
	public static void blurImageView(Bitmap bkg, ImageView view) {

		float scaleFactor = 8;
	
		float radius = 2;
		
		// Dividing by the scale factor shrinks the target, so a 400x240 view gets a 50x30 overlay,
		// which keeps the blur cheap.
		int imageWidth = (int) (view.getMeasuredWidth() / scaleFactor);
		int imageHeight = (int) (view.getMeasuredHeight() / scaleFactor);

		
		// A view not yet measured, or smaller than 8 pixels in either dimension, just shows the
		// unblurred bitmap.
		if (imageWidth <= 0 || imageHeight <= 0) {
			view.setImageBitmap(bkg);
			return;
		}
		
		Bitmap overlay = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(overlay);
		// Translating by the view's offset and scaling by 1/8 maps the part of bkg under the view
		// onto the small overlay.
		canvas.translate(-view.getLeft() / scaleFactor, -view.getTop() / scaleFactor);
		canvas.scale(1 / scaleFactor, 1 / scaleFactor);
		Paint paint = new Paint();
		paint.setFlags(Paint.FILTER_BITMAP_FLAG);
		
		// A recycled bitmap leaves the view's image unchanged.
		if (!bkg.isRecycled()) {
			canvas.drawBitmap(bkg, 0, 0, paint);
			
			try {
				view.setImageBitmap(StackBlur.blur(overlay, (int) radius, true));
			} catch (Exception ex) {
				ex.printStackTrace();
				// If the blur throws, the view falls back to the original bitmap.
				view.setImageBitmap(bkg);
			}
		}
	}
	
	private static String readSystemProperty() {
	    
	    String systemProperty = null;
	    // Below KitKat no override is read, and any reflection failure also returns null.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
	        return systemProperty;
	    }
	    
	    try {
	        final Class<?> savedSystemProperties = Class.forName("android.os.SystemProperties");

	        final Method savedSystemProperty = savedSystemProperties.getDeclaredMethod("get", String.class);
	        if (savedSystemProperty != null) {
	            savedSystemProperty.setAccessible(true);
	            systemProperty = (String) savedSystemProperty.invoke(null, "qemu.hw.mainkeys");
	        }
	        
	    } catch (Throwable e) {
	    	
	    }
	    
	    return systemProperty;
	}
}
