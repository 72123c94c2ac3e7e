/*
 * Launches the main screen through the normal create, start, resume and visible steps, then prints
 * its title and every text on screen for a quick look, without asserting anything.
 */
package com.be.android.gpslocationlite;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts GpsLocationLite as the phone's launcher does and prints what its screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		Activity app = Robolectric.buildActivity(GpsLocationLite.class).create().start().resume().visible().get();
		System.out.println(app.getTitle());
		print(app.findViewById(android.R.id.content));
	}

	private static void print(View view) {
		if (view instanceof TextView) {
			// Views with no id print with an empty name. Buttons print here too, since they are
			// TextViews.
			String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
			System.out.println(name + ": " + ((TextView) view).getText());
		} else if (view instanceof ListView) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getCount(); i++) {
				print(list.getAdapter().getView(i, null, list));
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
