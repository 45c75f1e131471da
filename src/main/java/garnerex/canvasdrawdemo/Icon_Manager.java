/*
 * Loads typefaces from the app's assets by file name and keeps them in a static map, so later
 * requests for the same name reuse the stored Typeface.
 */
package garnerex.canvasdrawdemo;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class Icon_Manager {

	private static Hashtable<String, Typeface> cached_icons = new Hashtable<String, Typeface>();

	public static Typeface get_icons(String font_name, Context context)
	{
		Typeface tf = cached_icons.get(font_name);
		if(tf == null)
		{
			tf = Typeface.createFromAsset(context.getAssets(), font_name);
			cached_icons.put(font_name, tf);
		}
	
	  return tf;
	
	}
}
