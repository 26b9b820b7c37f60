package com.pelritia.accesstogobyericomforsector;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelritia.accesstogobyericomforsector.SEC_APP.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Test
	public void launchShowsSplashLogoInContentView() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Main main = Robolectric.buildActivity(Main.class).setup().get();

		ViewGroup content = main.findViewById(android.R.id.content);
		assertEquals(main.m_View, content.getChildAt(0));
		ImageView logo = (ImageView) ((ViewGroup) content.getChildAt(1)).getChildAt(0);
		BitmapDrawable shown = (BitmapDrawable) logo.getDrawable();
		assertEquals(R.drawable.splashscreenlogo, shadowOf(shadowOf(shown.getBitmap()).getCreatedFromBitmap()).getCreatedFromResId());
		main.StopTimer();
	}
}
