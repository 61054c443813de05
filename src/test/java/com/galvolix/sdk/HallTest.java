/*
 * Robolectric tests of the game hall. Each test starts GalvoLixActivity and feeds its hall WebView
 * bridge messages through TestSupport.page. It then checks the views the activity builds and the
 * messages it sends back to the page, read from the RecordingWebView shadow. Before each test a
 * local HTTP server starts and serves one PNG under /icon/, so the game list can point tile icons
 * at it and the test can count the fetches. The static helpers game, startHall and hallPage are
 * reused by SingleGameTest, so changes to their output affect both classes.
 */
package com.galvolix.sdk;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvolix.sdk.activity.GalvoLixActivity;
import com.galvolix.sdk.jsbridge.BridgeHandler;
import com.galvolix.sdk.jsbridge.BridgeWebView;
import com.galvolix.sdk.jsbridge.CallBackFunction;
import com.galvolix.sdk.utils.DevUtils;
import com.galvolix.sdk.view.magicindicator.MagicIndicator;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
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

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.RecordingWebView.class)
public class HallTest {

	private HttpServer icons;
	/**
	 * One-element counter returned by serve; iconHits[0] goes up by one on each request under
	 * /icon/.
	 */
	private int[] iconHits;

	@Before
	public void startIconServer() throws Exception {
		// Runs before the activity starts, so the id the activity reads matches DevUtils.getDevId
		// in the assertions.
		fixDeviceId();
		icons = server();
		// Every path under /icon/ answers 200 with the same PNG bytes, so 1.png, 2.png and 5.png
		// all resolve.
		iconHits = serve(icons, "/icon/", 200, png());
	}

	@After
	public void stopIconServer() {
		// A delay of 0 stops the server at once instead of waiting for open exchanges to finish.
		icons.stop(0);
	}

	static String game(int id, String label, int playMode, String extra) {
		return "{\"id\":" + id + ",\"name\":\"n" + id + "\",\"label\":\"" + label + "\",\"playMode\":" + playMode
				+ ",\"url\":\"file:///x/" + id + ".html\",\"color\":\"336699\",\"playCount\":" + (id * 10) + extra + "}";
	}

	/** Two single games, two battle games and a debug game. */
	String list() {
		// Holds a %d placeholder for String.format, so String.format(icon, 3) yields an icon field
		// whose URL ends in /icon/3.png on the local server.
		String icon = ",\"icon\":\"" + url(icons, "/icon/") + "%d.png\"";
		// Games with play mode 1 (S1, S2 and the debug D1) are interleaved with games with mode 2
		// (B1, B2), so the tests also see whether each split keeps input order; D1 has debug true
		// and no icon field.
		return "{\"games\":[" + game(1, "S1", 1, String.format(icon, 1)) + "," + game(2, "B1", 2, String.format(icon, 2)) + ","
				+ game(3, "S2", 1, String.format(icon, 3)) + "," + game(4, "D1", 1, ",\"debug\":true") + ","
				+ game(5, "B2", 2, String.format(icon, 5)) + "]}";
	}

	/**
	 * setup() runs the activity through create, start and resume; the idle afterwards drains
	 * main-looper tasks posted during startup before any test touches the views.
	 */
	static GalvoLixActivity startHall() {
		GalvoLixActivity hall = Robolectric.buildActivity(GalvoLixActivity.class).setup().get();
		idle();
		return hall;
	}

	/**
	 * This findViewById takes a resource name, so it belongs to GalvoLixActivity rather than the
	 * framework's int overload; the result is cast to WebView.
	 */
	static WebView hallPage(GalvoLixActivity hall) {
		return (WebView) hall.findViewById("id_webview_hall");
	}

	/**
	 * Reads the label text of each tile the grid has created as a child; getChildCount counts only
	 * created children, so callers wait for the expected count first.
	 */
	static List<String> labels(GridView grid) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			// The label id is looked up by name at run time in the app package's resources.
			out.add(((TextView) grid.getChildAt(i).findViewById(
					grid.getResources().getIdentifier("id_text_game_label", "id", grid.getContext().getPackageName()))).getText().toString());
		}
		return out;
	}

	@Test
	public void gameListGivesBothTabsAndATilePerGame() throws Exception {
		GalvoLixActivity hall = startHall();
		// Type 1001 carries the whole game list as its data object.
		page(hallPage(hall), "GalvoLix", "{\"type\":1001,\"data\":" + list() + "}");

		ViewPager pager = (ViewPager) hall.findViewById("view_pager");
		// Two pages are expected, one for each play mode in the list.
		assertEquals(2, pager.getAdapter().getCount());
		// Walks into the indicator: the second child of its first child holds the title views, one
		// per tab, in tab order.
		ViewGroup titles = (ViewGroup) ((ViewGroup) ((MagicIndicator) hall.findViewById("id_kk_game_magic_indicator")).getChildAt(0)).getChildAt(1);
		assertEquals("单机", ((TextView) titles.getChildAt(0)).getText().toString());
		assertEquals("对战", ((TextView) titles.getChildAt(1)).getText().toString());
		// The first tab starts selected and black; after the click the colours swap, so the
		// selected title is black and the other gray.
		assertEquals(android.graphics.Color.BLACK, ((TextView) titles.getChildAt(0)).getCurrentTextColor());
		titles.getChildAt(1).performClick();
		idle();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(android.graphics.Color.BLACK, ((TextView) titles.getChildAt(1)).getCurrentTextColor());
		assertEquals(android.graphics.Color.GRAY, ((TextView) titles.getChildAt(0)).getCurrentTextColor());

		final GridView single = (GridView) hall.findViewById("id_kk_single_game_grid_single");
		GridView battle = (GridView) hall.findViewById("id_kk_game_grid_battle");
		// Tiles appear only after the grid has been laid out, which can take several looper turns,
		// so the test polls instead of asserting at once.
		waitFor(() -> single.getChildCount() == 2);
		// D1 is absent: the debug game is kept out of the single list even though its play mode is
		// 1.
		assertEquals(List.of("S1", "S2"), labels(single));
		assertEquals(List.of("B1", "B2"), labels(battle));
		final ImageView icon = (ImageView) single.getChildAt(0).findViewById(hall.findViewId("id_image_game_icon"));
		// The icon loads from the local server off the main thread; waitFor keeps draining the
		// looper until a drawable is set.
		waitFor(() -> icon.getDrawable() != null);
		assertFalse(icon.getDrawable() instanceof android.graphics.drawable.ColorDrawable);
		assertTrue(iconHits[0] >= 1);
	}

	@Test
	public void refreshAsksThePageAgainAndStopsWhenTheListComes() throws Exception {
		GalvoLixActivity hall = startHall();
		WebView page = hallPage(hall);
		page(page, "GalvoLix", "{\"type\":1001,\"data\":" + list() + "}");
		// Counts the list requests sent so far, so the later check only passes if a new one went
		// out.
		int asked = sentTo(page, "Js.NativeCall.getGameList").size();
		// Moves the looper clock on by one second; by then the single tab's swipe is expected to
		// be refreshing and another list request to have been sent.
		idleFor(1000);
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) hall.findViewById("id_kk_single_game_swipe_single");
		assertTrue(swipe.isRefreshing());
		assertTrue(sentTo(page, "Js.NativeCall.getGameList").size() > asked);

		// Type 1005 answers the refresh with a one-game list; afterwards the grid should show only
		// S9, replacing the earlier list.
		page(page, "GalvoLix", "{\"type\":1005,\"data\":{\"games\":[" + game(9, "S9", 1, "") + "]}}");
		idleFor(1000);
		assertFalse(swipe.isRefreshing());
		GridView single = (GridView) hall.findViewById("id_kk_single_game_grid_single");
		waitFor(() -> single.getChildCount() == 1);
		assertEquals(List.of("S9"), labels(single));
	}

	@Test
	public void typeOneSendsTheIdOnlyAfterThePermissionAndAsksForTheList() throws Exception {
		GalvoLixActivity hall = startHall();
		WebView page = hallPage(hall);
		// A permission request must already have been made during startup, before any page message
		// arrives.
		assertNotNull(shadowOf(hall).getLastRequestedPermission());

		// Type 1 arrives while the phone-state permission is still pending.
		page(page, "GalvoLix", "{\"type\":1}");
		assertTrue(sentTo(page, "Native.UserId").isEmpty());
		// The list request still goes out at once, with the device id, version 180515, the host
		// package name and game version 1.0.
		JSONObject req = lastData(page, "Js.NativeCall.getGameList");
		assertEquals(DevUtils.getDevId(hall), req.getString("user_id"));
		assertEquals(180515, req.getInt("version"));
		assertEquals(hall.getPackageName(), req.getString("game_pkgname"));
		assertEquals("1.0", req.getString("game_version"));

		// A denial still sends the user id message, with imei set to the text null.
		hall.onRequestPermissionsResult(0, new String[] { Manifest.permission.READ_PHONE_STATE },
				new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals("null", lastData(page, "Native.UserId").getString("imei"));

		// List requests are counted before the grant, so exactly one more is expected after it.
		int asked = sentTo(page, "Js.NativeCall.getGameList").size();
		hall.onRequestPermissionsResult(0, new String[] { Manifest.permission.READ_PHONE_STATE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		// After a grant, the user id message carries the real device id and a websocket address.
		JSONObject user = lastData(page, "Native.UserId");
		assertEquals(DevUtils.getDevId(hall), user.getString("imei"));
		assertEquals("ws://gamehall.example:8010/kk_game_hall", user.getString("wsurl"));
		assertEquals(asked + 1, sentTo(page, "Js.NativeCall.getGameList").size());

		// Type 2 is expected to be answered with a device-info message.
		page(page, "GalvoLix", "{\"type\":2}");
		assertNotNull(lastData(page, "Native.DevInfo"));
	}

	@Test
	public void oneDeniedPermissionIsAskedFor() {
		// Only one of the two permissions is granted, so the activity is still expected to ask at
		// startup.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		assertNotNull(shadowOf(startHall()).getLastRequestedPermission());
	}

	@Test
	public void alreadyGrantedSendsTheIdOnTypeOne() throws Exception {
		// Both permissions are granted before startup, so type 1 sends the user id at once without
		// any permission result.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		GalvoLixActivity hall = startHall();
		WebView page = hallPage(hall);
		page(page, "GalvoLix", "{\"type\":1}");
		assertEquals(DevUtils.getDevId(hall), lastData(page, "Native.UserId").getString("imei"));
	}

	@Test
	public void wrongMessagesChangeNothing() throws Exception {
		GalvoLixActivity hall = startHall();
		WebView page = hallPage(hall);
		// Not JSON, no type, an unknown type, and a type that is not a number.
		for (String bad : new String[] { "not json", "{\"data\":1}", "{\"type\":77}", "{\"type\":\"x\"}" }) {
			page(page, "GalvoLix", bad);
		}
		// Nothing may have been sent to the page, not even a list request.
		assertTrue(((RecordingWebView) org.robolectric.shadow.api.Shadow.extract(page)).sent.isEmpty());
		// The null lookup shows that no list layout was built from these messages.
		assertNull(hall.findViewById("id_kk_single_game_grid_single"));
	}

	@Test
	public void managerSplitsByPlayModeAndDropsDebugGames() {
		// The manager is a singleton bound to the application and can keep listeners from earlier
		// tests, so the top-item listener is cleared and only the two list listeners record.
		GalvoLixManager manager = GalvoLixManager.getInstance(RuntimeEnvironment.getApplication());
		final List<List<GalvoLix>> got = new ArrayList<>();
		manager.setOnGalvoLixTopItemListener(null);
		// Each listener stores a copy, so later changes to the manager's own lists cannot alter
		// what was recorded.
		manager.setOnKKSingleGamesDataChangedListener(games -> got.add(new ArrayList<>(games)));
		manager.setOnKKDoubleGamesDataChangedListener(games -> got.add(new ArrayList<>(games)));

		// Four games: single S, battle B, debug battle D, and U with play mode 0.
		manager.onUpdateGames("{\"games\":[" + game(1, "S", 1, "") + "," + game(2, "B", 2, "") + "," + game(3, "D", 2, ",\"debug\":true")
				+ "," + game(4, "U", 0, "") + "]}");
		// Each listener fired once, the battle one first, and it held only B because D is a debug
		// game.
		assertEquals(2, got.size());
		assertEquals(1, got.get(0).size());
		assertEquals("B", got.get(0).get(0).getLabel());
		// Play mode 0 goes into the single list next to mode 1, in input order.
		assertEquals(List.of("S", "U"), List.of(got.get(1).get(0).getLabel(), got.get(1).get(1).getLabel()));

		// A list with no games key and text that is not JSON both leave the listeners silent and
		// keep the last battle list.
		manager.onUpdateGames("{\"other\":[]}");
		manager.onUpdateGames("not json");
		assertEquals(2, got.size());
		assertEquals(1, manager.getDoubleGameLists().size());
	}

	@Test
	public void relGameTakesUrlAsTextObjectOrArray() throws Exception {
		// A url given as text is kept unchanged.
		assertEquals("http://a/b", GalvoLix.relGame(new JSONObject("{\"url\":\"http://a/b\"}")).getUrl());
		// An object or array url is kept as its compact JSON text.
		assertEquals("{\"k\":1}", GalvoLix.relGame(new JSONObject("{\"url\":{\"k\":1}}")).getUrl());
		assertEquals("[{\"appId\":\"x\"}]", GalvoLix.relGame(new JSONObject("{\"url\":[{\"appId\":\"x\"}]}")).getUrl());
		// A number url gives null while the other fields still parse; without a scoreRank field
		// the rank is 1.
		GalvoLix game = GalvoLix.relGame(new JSONObject("{\"url\":5,\"id\":3}"));
		assertNull(game.getUrl());
		assertEquals(3, game.getId());
		assertEquals(1, game.getScoreRank());
	}

	@Test
	public void bridgeRunsTheRegisteredHandlerAndRepliesUnderTheCallbackId() throws Exception {
		// Tests the bridge on its own, with no activity around it.
		BridgeWebView view = new BridgeWebView(RuntimeEnvironment.getApplication());
		// Sets the name the JS interface is exposed under; it is looked up below as Test.
		view.setExJs("Test");
		final List<String> received = new ArrayList<>();
		view.registerHandler("echo", new BridgeHandler() {
			@Override
			public void handler(String data, CallBackFunction function) {
				received.add(data);
				function.onCallBack("re:" + data);
			}
		});
		BridgeWebView.JsInterface js = (BridgeWebView.JsInterface) shadowOf(view).getJavascriptInterface("Test");
		// Simulates the page calling a registered handler and an unregistered one; the
		// unregistered call must not reach the echo handler.
		js.callHandler("echo", "hi", "cb_1");
		js.callHandler("missing", "x", "cb_2");
		assertEquals(List.of("hi"), received);
		// The reply is the last script evaluated: a _handleMessageFromNative call wrapping one
		// JSON message.
		String script = shadowOf(view).getLastEvaluatedJavascript();
		assertTrue(script.startsWith("WebViewJavascriptBridge._handleMessageFromNative("));
		// Keeps the text from just after the first opening parenthesis and drops the last two
		// characters that close the call.
		JSONObject reply = new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 2));
		assertEquals("cb_1", reply.getString("responseId"));
		assertEquals("re:hi", reply.getString("responseData"));

		// From native to the page, the data string appears as the message's data field.
		view.callHandler("Js.Some", "{\"a\":1}");
		assertEquals("{\"a\":1}", lastData(view, "Js.Some").toString());
		view.callHandler("Js.None");
		// A call without data sends a message that has no data key at all.
		assertFalse(sentTo(view, "Js.None").get(0).has("data"));
	}
}
