/*
 * getDimensionPixelSize converts the dimension to whole pixels for the device's density;
 * hasReferenceWidth is false when the result is 0 or less.
 */
package com.norretia.Alan.Walker.Greatest.Hits;

import android.content.Context;

/**
 * The reference width is the screen width, in pixels, that the starting span counts of the
 * track grids were chosen for (R.dimen.reference_width).
 */
final class DisplayUtils
{
	private DisplayUtils()
	{
	}

	static boolean hasReferenceWidth(Context context)
	{
		return getReferenceWidth(context) > 0;
	}

	static int getReferenceWidth(Context context)
	{
		return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
	}
}
