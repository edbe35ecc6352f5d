/*
 * Checkbox preference whose title can wrap over several lines instead of being shown on one line.
 * Its constructors forward to CheckBoxPreference, and only view binding is changed.
 */
package com.norretia.Alan.Walker.Greatest.Hits;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference
{

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
	{
		super(context, attrs, defStyle, defStyleRes);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context)
	{
		super(context);
	}

	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder)
	{
		super.onBindViewHolder(holder);

		// Let long titles wrap instead of being cut off.
		TextView titleView = (TextView)holder.findViewById(android.R.id.title);
		// The layout may have no view with the standard title ID, so a missing title is skipped.
		if (titleView != null)
		{
			titleView.setSingleLine(false);
		}
	}
}
