/*
 * Holds menu logo names and colours as shared statics and loads bitmaps from the app's private
 * files. Creating an instance overwrites the two menu colours from resources, so the hex defaults
 * apply only until the first construction.
 */
package com.lanmenex.swiffpay.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanmenex.kazkom.emv.R;

import java.io.FileInputStream;

public final class MenuResources {
	public static Bitmap logo = null;
	public static String logoNormal = "menu_logo.png";
	public static String logoSelected = "menu_logo.png";
	public static int colorNotSelected = 0xff575757;
	public static int colorSelected = 0xff09aec2;
	public static int colorWhite = 0xffffffff;
	public static int colorGrey = 0xff999999;

	private Context context;

	public MenuResources(Context context) {
		this.context = context;
		colorNotSelected = this.context.getResources().getColor(R.color.menu_not_selected);
		colorSelected = this.context.getResources().getColor(R.color.menu_selected);
	}

	// Loads a bitmap from the app's private file storage, or null on failure
	public final Bitmap loadBitmap(String filename) {
		Bitmap bitmap = null;
		try {
			// openFileInput looks the name up in the app's private file directory, for example
			// logoNormal's menu_logo.png; a missing file throws and yields null.
			FileInputStream fis = this.context.openFileInput(filename);
			bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
		} catch (Exception ex) {
			ex.getMessage();
			bitmap = null;
		}
		return bitmap;
	}
}
