/*
 * Robolectric tests of the ExtUtils promo slots. An https server answers the slot config and a
 * plain http server serves the banner, and both count their hits. ExtUtils keeps the parsed config
 * in its static EXT_CONFIG field. That field is cleared before and after each test, and before
 * each new config within a test, or the earlier answer would be reused. gate lets a test hold the
 * config reply back to see what happens when it arrives late.
 */
package com.galvolix.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.galvolix.sdk.activity.GalvoLixActivity;
import com.galvolix.sdk.activity.MatchBattleActivity;
import com.galvolix.sdk.utils.ExtUtils;
import com.galvolix.sdk.utils.UIUtils;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import static com.galvolix.sdk.HallTest.game;
import static com.galvolix.sdk.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Promo slots; the config is served over https on this machine as ext-config.example. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.RecordingWebView.class)
public class ExtTest {

	private HttpsServer config;
	private HttpServer images;
	private int[] configHits;
	private int[] bannerHits;
	private volatile String cfg;
	/**
	 * A count of zero lets requests through at once. A test swaps in a count of 1 to hold the
	 * reply until countDown.
	 */
	private volatile CountDownLatch gate = new CountDownLatch(0);

	@Before
	public void startServers() throws Exception {
		fixDeviceId();
		grantPermissions();
		// Clears the cached config so the first slot in each test fetches it again.
		ReflectionHelpers.setStaticField(ExtUtils.class, "EXT_CONFIG", null);
		config = httpsServer();
		configHits = serve(config, "/static-data/config/exts_cfg.json", 200, () -> {
			gate.await();
			return cfg.getBytes(StandardCharsets.UTF_8);
		});
		images = server();
		bannerHits = serve(images, "/banner.png", 200, png());
	}

	@After
	public void stopServers() {
		config.stop(0);
		images.stop(0);
		ReflectionHelpers.setStaticField(ExtUtils.class, "EXT_CONFIG", null);
	}

	private String slot(String key, String fields) {
		// Builds one slot entry: show true, the banner URL, the extra fields, and one ext whose
		// appUrl a tap opens. fields must start with a comma when it is not empty.
		return "\"" + key + "\":{\"show\":true,\"img\":\"" + url(images, "/banner.png") + "\"" + fields
				+ ",\"exts\":[{\"phoneType\":\"other\",\"startMode\":2,\"appUrl\":\"" + url(images, "/app") + "\"}]}";
	}

	@Test
	public void theSinglePageSlotShowsTheBannerAndATapOpensTheStore() throws Exception {
		// single_list gets height 240 and width 1080, and game_loading is turned off.
		cfg = "{" + slot("single_list", ",\"height\":240,\"width\":1080") + ",\"game_loading\":{\"show\":false}}";
		GalvoLixActivity hall = HallTest.startHall();
		page(HallTest.hallPage(hall), "GalvoLix", "{\"type\":1001,\"data\":{\"games\":[" + game(11, "S", 1, "") + "]}}");
		final FrameLayout slot = (FrameLayout) hall.findViewById("id_kk_game_layout_single_ext");
		waitFor(() -> slot.getVisibility() == View.VISIBLE);
		assertTrue(slot.getBackground() instanceof BitmapDrawable);
		// Sizes go through UIUtils.math, so the design values 240 and 1080 are scaled to the
		// screen.
		assertEquals(UIUtils.math(240), slot.getLayoutParams().height);
		assertEquals(UIUtils.math(1080), slot.getLayoutParams().width);
		slot.performClick();
		assertEquals(Uri.parse(url(images, "/app")), shadowOf(hall).getNextStartedActivity().getData());

		MatchBattleActivity screen = Robolectric.buildActivity(MatchBattleActivity.class,
				new Intent().putExtra("game_info", game(11, "S", 1, ""))).setup().get();
		Thread.sleep(300);
		idle();
		// The game screen reused the cached config: the server still saw only one request, and
		// game_loading stays hidden.
		assertEquals(1, configHits[0]);
		assertEquals(View.GONE, screen.findViewById("id_kk_game_loading_layout_ext").getVisibility());
	}

	@Test
	public void aClosedScreensSlotIsNotFilledWhenTheConfigComesLate() throws Exception {
		// The config reply is held until after the screen is destroyed.
		gate = new CountDownLatch(1);
		cfg = "{" + slot("game_loading", ",\"height\":100") + "}";
		ActivityController<MatchBattleActivity> screen = Robolectric.buildActivity(MatchBattleActivity.class,
				new Intent().putExtra("game_info", game(11, "S", 1, ""))).setup();
		screen.pause().stop().destroy();
		gate.countDown();
		waitFor(() -> configHits[0] == 1);
		Thread.sleep(500);
		idle();
		// No banner request is made: the destroyed screen's slot is skipped once the config
		// arrives.
		assertEquals(0, bannerHits[0]);
	}

	/** A slot of the public battle-list entry in a plain frame, after its config has had time to come. */
	private FrameLayout battleSlot(Activity activity) throws Exception {
		FrameLayout frame = new FrameLayout(activity);
		activity.setContentView(frame);
		// The frame starts hidden, so a later VISIBLE can only come from ExtUtils.
		frame.setVisibility(View.GONE);
		ExtUtils.extBattleGameListTop(new Handler(Looper.getMainLooper()), frame);
		// The sleep and idle let the background config request and its main-thread work finish.
		Thread.sleep(400);
		idle();
		return frame;
	}

	@Test
	public void showFlagHeightAndClickRules() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		cfg = "{\"battle_list\":{\"show\":false,\"img\":\"" + url(images, "/banner.png") + "\",\"height\":240}}";
		// With show false, the slot stays hidden and the banner is never fetched.
		assertEquals(View.GONE, battleSlot(activity).getVisibility());
		assertEquals(0, bannerHits[0]);

		ReflectionHelpers.setStaticField(ExtUtils.class, "EXT_CONFIG", null);
		cfg = "{" + slot("battle_list", "") + "}";
		// Without a height, the banner is still fetched and set as the background, but the slot
		// stays hidden.
		FrameLayout noHeight = battleSlot(activity);
		waitFor(() -> bannerHits[0] == 1 && noHeight.getBackground() != null);
		assertEquals(View.GONE, noHeight.getVisibility());

		ReflectionHelpers.setStaticField(ExtUtils.class, "EXT_CONFIG", null);
		// With click false, the slot shows but a tap starts nothing.
		cfg = "{" + slot("battle_list", ",\"height\":100,\"click\":false") + "}";
		final FrameLayout noClick = battleSlot(activity);
		waitFor(() -> noClick.getVisibility() == View.VISIBLE);
		noClick.performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aReplyThatIsNotJsonFillsNothingAndTheNextSlotAsksAgain() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		cfg = "not json";
		// A reply that is not JSON is not cached. The next slot requests the config again, which
		// is hit 2, and only that second slot shows.
		FrameLayout first = battleSlot(activity);
		assertEquals(1, configHits[0]);
		cfg = "{" + slot("battle_list", ",\"height\":100") + "}";
		final FrameLayout second = battleSlot(activity);
		assertEquals(2, configHits[0]);
		waitFor(() -> second.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, first.getVisibility());
	}

	@Test
	public void withTheServerDownNothingShows() throws Exception {
		// With no server, the slot stays hidden and gets no background.
		config.stop(0);
		FrameLayout frame = battleSlot(Robolectric.buildActivity(Activity.class).setup().get());
		assertEquals(View.GONE, frame.getVisibility());
		assertNull(frame.getBackground());
	}
}
