/*
 * Robolectric tests of the SDK entry points: GalvoLixSDK.show through a host activity, and
 * GalvoLixSDK.startGame. A local https server answers the icon config and the icon image. The
 * server reads cfg at request time, so a test sets it before each show, and configHits counts
 * config requests so that show() can wait for a fresh one. The tests check the floating icon's
 * size and start position, the new-version dot, what a tap opens, and where a drag leaves the
 * icon.
 */
package com.galvolix.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.galvolix.sdk.ShowExample.HostGameActivity;
import com.galvolix.sdk.activity.GalvoLixActivity;
import com.galvolix.sdk.activity.MatchBattleActivity;
import com.galvolix.sdk.api.GalvoLixApiLayout;
import com.galvolix.sdk.api.GalvoLixSDK;
import com.galvolix.sdk.utils.UIUtils;
import com.sun.net.httpserver.HttpsServer;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static com.galvolix.sdk.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** GalvoLixSDK.show and startGame; the icon config is served over https on this machine as config.example. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.RecordingWebView.class)
public class EntryTest {

	/**
	 * Game with id 7, used both as the game_info of a click_page 1 config and as the argument to
	 * startGame. Its url is the page the game screen must load.
	 */
	private static final String GAME = "{\"id\":7,\"name\":\"g7\",\"label\":\"G7\",\"url\":\"file:///x/index.html\",\"playMode\":1,\"openType\":1}";
	private HttpsServer config;
	private int[] configHits;
	/**
	 * volatile because the server thread reads it while the test thread writes it.
	 */
	private volatile String cfg;

	@Before
	public void startConfigServer() throws Exception {
		fixDeviceId();
		config = httpsServer();
		// The supplier runs on every request, so changing cfg between shows changes the next
		// answer.
		configHits = serve(config, "/static-data/config/icon_cfg.json", 200, () -> cfg.getBytes(StandardCharsets.UTF_8));
		serve(config, "/icon.png", 200, png());
	}

	@After
	public void stopConfigServer() {
		config.stop(0);
	}

	private String cfg(int version) {
		// Builds a config with the given version and the local icon URL. With click_page 0, a tap
		// opens the hall without a game.
		return "{\"version\":" + version + ",\"icon_path\":\"https://config.example/icon.png\",\"click_page\":0}";
	}

	/** A host game's screen after show, once its config request has been answered. */
	private GalvoLixApiLayout show() throws Exception {
		// The count is read before the host is built, so the wait needs a new request rather than
		// one made earlier.
		final int before = configHits[0];
		HostGameActivity host = Robolectric.buildActivity(HostGameActivity.class).setup().get();
		waitFor(() -> configHits[0] > before);
		// The sleep plus idle give the reply's handling time to reach the main looper after the
		// request was counted.
		Thread.sleep(300);
		idle();
		return (GalvoLixApiLayout) host.frame.getChildAt(0);
	}

	private static View child(View icon, String name) {
		return icon.findViewById(UIUtils.getViewId(icon.getContext(), name));
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private static void drag(View view, float fromX, float fromY, float toX, float toY) {
		// A move between down and up makes the gesture a drag rather than the down-up tap used
		// elsewhere.
		touch(view, MotionEvent.ACTION_DOWN, fromX, fromY);
		touch(view, MotionEvent.ACTION_MOVE, toX, toY);
		touch(view, MotionEvent.ACTION_UP, toX, toY);
	}

	@Test
	public void showPutsTheIconAndATapOpensTheHall() throws Exception {
		cfg = cfg(3);
		final GalvoLixApiLayout icon = show();
		FrameLayout frame = (FrameLayout) icon.getParent();
		int width = frame.getResources().getDisplayMetrics().widthPixels;
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) icon.getLayoutParams();
		assertEquals(1, frame.getChildCount());
		// The icon side scales from 140 on a 1080-wide design. For example, a 720-pixel screen
		// gives 720 * 140 / 1080 = 93 after integer division.
		assertEquals(width * 140 / 1080, params.width);
		assertEquals(params.width, params.height);
		assertEquals(0, params.leftMargin);
		// The icon starts at the left edge, half a screen width down; for example, 360 on a
		// 720-wide screen.
		assertEquals(width / 2, params.topMargin);
		// The image and the dot come from the background config reply, so the test polls for them.
		waitFor(() -> child(icon, "id_kk_game_icon").getBackground() instanceof BitmapDrawable
				&& child(icon, "id_kk_game_new_game_point").getVisibility() == View.VISIBLE);

		// Down and up at one point is a tap. It opens the hall with no game_info and hides the
		// dot.
		touch(icon, MotionEvent.ACTION_DOWN, 5, 200);
		touch(icon, MotionEvent.ACTION_UP, 5, 200);
		idle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(GalvoLixActivity.class.getName(), started.getComponent().getClassName());
		assertFalse(started.hasExtra("game_info"));
		assertEquals(View.GONE, child(icon, "id_kk_game_new_game_point").getVisibility());
	}

	@Test
	public void aTapWithClickPageOneOpensTheHallWithTheGame() throws Exception {
		// click_page 1 with game_info makes a tap pass that game to the hall as a JSON string. The
		// icon_path here is empty.
		cfg = "{\"version\":5,\"icon_path\":\"\",\"click_page\":1,\"game_info\":" + GAME + "}";
		GalvoLixApiLayout icon = show();
		touch(icon, MotionEvent.ACTION_DOWN, 5, 200);
		touch(icon, MotionEvent.ACTION_UP, 5, 200);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(GalvoLixActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(7, new org.json.JSONObject(started.getStringExtra("game_info")).getInt("id"));
	}

	@Test
	public void theDotShowsForANewVersionOnlyUntilItIsTapped() throws Exception {
		cfg = cfg(3);
		// The dot stays through repeated shows of version 3 until a tap. It then stays hidden for
		// version 3 and returns once the served version rises to 4.
		GalvoLixApiLayout icon = show();
		assertEquals(View.VISIBLE, child(icon, "id_kk_game_new_game_point").getVisibility());
		icon = show();
		assertEquals(View.VISIBLE, child(icon, "id_kk_game_new_game_point").getVisibility());
		touch(icon, MotionEvent.ACTION_DOWN, 5, 200);
		touch(icon, MotionEvent.ACTION_UP, 5, 200);

		icon = show();
		assertEquals(View.GONE, child(icon, "id_kk_game_new_game_point").getVisibility());
		cfg = cfg(4);
		icon = show();
		assertEquals(View.VISIBLE, child(icon, "id_kk_game_new_game_point").getVisibility());
	}

	@Test
	public void withNoConfigTheIconStaysAsItIs() throws Exception {
		// With the server stopped before the host starts, no config arrives.
		config.stop(0);
		HostGameActivity host = Robolectric.buildActivity(HostGameActivity.class).setup().get();
		View icon = host.frame.getChildAt(0);
		android.graphics.drawable.Drawable background = child(icon, "id_kk_game_icon").getBackground();
		// Half a second lets the failed request finish before the check, which shows the first
		// background and no dot.
		Thread.sleep(500);
		idle();
		assertSame(background, child(icon, "id_kk_game_icon").getBackground());
		assertEquals(View.GONE, child(icon, "id_kk_game_new_game_point").getVisibility());
	}

	@Test
	public void aDragSnapsToTheNearerSideAndOpensNothing() throws Exception {
		cfg = cfg(3);
		GalvoLixApiLayout icon = show();
		FrameLayout frame = (FrameLayout) icon.getParent();
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) icon.getLayoutParams();
		View point = child(icon, "id_kk_game_new_game_point");
		assertTrue(icon.getWidth() > 0);

		// The icon is dragged near the right edge and far below the frame. It snaps to the right
		// side and is clamped to the bottom, so each margin equals the frame size minus the icon
		// size.
		drag(icon, 10, 200, frame.getWidth() - 20, 10000);
		idle();
		assertEquals(frame.getWidth() - icon.getWidth(), params.leftMargin);
		assertEquals(frame.getHeight() - icon.getHeight(), params.topMargin);
		// The dot's left margin follows the side: 0 when docked right, UIUtils.math(95) after
		// docking left.
		assertEquals(0, ((android.widget.RelativeLayout.LayoutParams) point.getLayoutParams()).leftMargin);

		// A drag ending at x 30, nearer the left, snaps the icon back to the left edge.
		drag(icon, frame.getWidth() - 20, 300, 30, 300);
		idle();
		assertEquals(0, params.leftMargin);
		assertEquals(UIUtils.math(95), ((android.widget.RelativeLayout.LayoutParams) point.getLayoutParams()).leftMargin);
		// Neither drag started an activity, although each ended with an up event.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void startGameOpensTheHallThenTheGameAndLeavingReturnsToTheHall() throws Exception {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		// A string that is not JSON starts nothing.
		GalvoLixSDK.startGame(game, "not json");
		assertNull(shadowOf(game).getNextStartedActivity());

		GalvoLixSDK.startGame(game, GAME);
		Intent toHall = shadowOf(game).getNextStartedActivity();
		assertEquals(GalvoLixActivity.class.getName(), toHall.getComponent().getClassName());
		// The hall opened with a game starts the game screen within a second and passes the same
		// JSON on as game_info.
		GalvoLixActivity hall = Robolectric.buildActivity(GalvoLixActivity.class, toHall).setup().get();
		idleFor(1000);
		Intent toGame = shadowOf(hall).getNextStartedActivity();
		assertEquals(MatchBattleActivity.class.getName(), toGame.getComponent().getClassName());
		assertEquals(GAME, toGame.getStringExtra("game_info"));

		MatchBattleActivity screen = Robolectric.buildActivity(MatchBattleActivity.class, toGame).setup().get();
		assertEquals("file:///x/index.html", shadowOf((android.webkit.WebView) screen.findViewById("id_webview_js")).getLastLoadedUrl());
		// Changing game finishes the game screen and starts the hall again.
		screen.findViewById("id_kk_game_btn_change_game").performClick();
		assertTrue(screen.isFinishing());
		assertEquals(GalvoLixActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
