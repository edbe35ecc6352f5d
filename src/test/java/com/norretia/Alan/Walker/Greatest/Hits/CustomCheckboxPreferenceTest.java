/*
 * Checks under Robolectric that binding a CustomCheckboxPreference to the support library's stock
 * preference row removes the title's line cap, so a long title wraps instead of being cut.
 */
package com.norretia.Alan.Walker.Greatest.Hits;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest
{
	@Test
	public void longTitleWrapsWhenBound()
	{
		Context context = RuntimeEnvironment.getApplication();
		View view = LayoutInflater.from(context).inflate(android.support.v7.preference.R.layout.preference, null);
		CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
		preference.setTitle("A title far too long to stand on one line of a preference screen");
		preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
		// Integer.MAX_VALUE is TextView's value for no line limit, so this passes only if binding
		// left the title uncapped.
		assertEquals(Integer.MAX_VALUE, ((TextView)view.findViewById(android.R.id.title)).getMaxLines());
	}
}
