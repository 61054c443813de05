/*
 * Runs the README's start example under Robolectric. HostGameActivity uses a bare FrameLayout as
 * its content and passes it to GalvoLixSDK.show. The only test prints the resulting view tree to
 * standard output instead of asserting on it.
 */
package com.galvolix.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galvolix.sdk.api.GalvoLixSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * README's start example: a host game's Activity puts the entry icon into its frame.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowExample {

	/**
	 * Minimal host: setContentView runs before show, so the frame is already attached when show
	 * receives it.
	 */
	public static class HostGameActivity extends Activity {
		FrameLayout frame;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			frame = new FrameLayout(this);
			setContentView(frame);
			GalvoLixSDK.show(frame);
		}
	}

	@Test
	public void showPlacesTheIcon() {
		HostGameActivity host = Robolectric.buildActivity(HostGameActivity.class).setup().get();
		// Drains the tasks posted during show, so the printed tree is the settled one.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		print(host.frame, "");
	}

	/**
	 * Prints one line per view, depth first, indenting each level by two more spaces; margins
	 * appear only for MarginLayoutParams.
	 */
	private static void print(View view, String indent) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		// The check getId() > 0 skips NO_ID, which is -1, and prints - for such views.
		String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "-";
		System.out.println(indent + view.getClass().getSimpleName() + " id=" + name
				+ (lp == null ? "" : " size=" + lp.width + "x" + lp.height)
				+ (lp instanceof ViewGroup.MarginLayoutParams ? " margins(left,top)=" + ((ViewGroup.MarginLayoutParams) lp).leftMargin
						+ "," + ((ViewGroup.MarginLayoutParams) lp).topMargin : "")
				+ " visible=" + (view.getVisibility() == View.VISIBLE));
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
