/*
 * Drives the hall's single-game grid under Robolectric and checks what a tile click does. A fresh
 * local HTTP server serves a one-entry game zip for each test. The tests check that a tile with an
 * upgrade URL downloads and unzips its package and then opens MatchBattleActivity, and that a
 * failed download opens nothing and leaves the tile clickable. They also check that a tile without
 * a package opens at once, and how ExtUtils.invokeExt picks a store entry by channel, brand or
 * "other" and opens it by its startMode.
 */
package com.galvolix.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.galvolix.sdk.activity.GalvoLixActivity;
import com.galvolix.sdk.activity.MatchBattleActivity;
import com.galvolix.sdk.utils.ExtUtils;
import com.galvolix.sdk.utils.UIUtils;
import com.galvolix.sdk.view.GalvoLixInstallLoadView;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;

import static com.galvolix.sdk.HallTest.game;
import static com.galvolix.sdk.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A tile's click: the store entry, the package download and unzip, opening the game. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.RecordingWebView.class)
public class TileTest {

	private HttpServer packages;
	/**
	 * The counter that serve returns for /pkg/3.zip; its first element is read as the number of
	 * requests the zip received.
	 */
	private int[] zipHits;

	@Before
	public void startPackageServer() throws Exception {
		fixDeviceId();
		grantPermissions();
		packages = server();
		// Builds a valid zip in memory with a single index.html entry, so the unzip can be checked
		// by that file's presence.
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(zip);
		zos.putNextEntry(new ZipEntry("index.html"));
		zos.write("<html>zg</html>".getBytes("UTF-8"));
		zos.closeEntry();
		// Closing the stream writes the zip's central directory; toByteArray before this would
		// give bytes that are not a complete archive.
		zos.close();
		zipHits = serve(packages, "/pkg/3.zip", 200, zip.toByteArray());
	}

	@After
	public void stopPackageServer() {
		// A delay of 0 stops the server at once so that the next test's server starts clean.
		packages.stop(0);
	}

	/** The hall with the given single games, and its single grid once its tiles are laid out. */
	private GridView singleGrid(GalvoLixActivity hall, String... games) throws Exception {
		// Sends a type 1001 message whose data.games is the given objects joined by commas; for
		// two games that gives "[g1,g2]".
		page(HallTest.hallPage(hall), "GalvoLix", "{\"type\":1001,\"data\":{\"games\":[" + String.join(",", games) + "]}}");
		final GridView grid = (GridView) hall.findViewById("id_kk_single_game_grid_single");
		// Tiles are laid out asynchronously, so this waits for one grid child per game before a
		// test clicks by position.
		waitFor(() -> grid.getChildCount() == games.length);
		return grid;
	}

	private static void click(GridView grid, int position) {
		// The position doubles as the item id, so a click on tile 0 reports position 0 and id 0.
		grid.performItemClick(grid.getChildAt(position), position, position);
	}

	@Test
	public void aPackageIsDownloadedUnzippedAndTheGameOpens() throws Exception {
		GalvoLixActivity hall = HallTest.startHall();
		String upgrade = ",\"upgrade\":\"" + url(packages, "/pkg/3.zip") + "\"";
		// Replacing "n1" with "zg" sets the value that the unzip path check below expects as the
		// game's folder.
		GridView grid = singleGrid(hall, game(1, "Z", 1, upgrade).replace("\"n1\"", "\"zg\""));
		click(grid, 0);
		// The download and unzip finish off the test thread, so this polls until an activity start
		// has been recorded.
		waitFor(() -> shadowOf(hall).peekNextStartedActivity() != null);
		Intent intent = shadowOf(hall).getNextStartedActivity();
		assertEquals(MatchBattleActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra("openMode", -1));
		assertEquals(0, intent.getIntExtra("position", -1));
		assertTrue(new File(UIUtils.getLocalGamePath(hall) + "/zg/3/index.html").exists());
		// The tile's load view keeps its progress in a private field, read by reflection; it must
		// be 100 once the package is in place.
		Object loadView = grid.getChildAt(0).findViewById(hall.findViewId("id_kk_game_load_view"));
		assertEquals(100, (int) org.robolectric.util.ReflectionHelpers.getField(loadView, "progress"));

		// The second click opens the game again while the hit count stays at 1, so the zip is not
		// fetched a second time.
		idleFor(500);
		click(grid, 0);
		assertNotNull(shadowOf(hall).getNextStartedActivity());
		assertEquals(1, zipHits[0]);
	}

	@Test
	public void theLoadViewTakesItsSizeFromTheLayoutWhenItsParamsGiveNone() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout frame = new FrameLayout(activity);
		GalvoLixInstallLoadView view = new GalvoLixInstallLoadView(activity);
		// Parameters of -1, -1 are MATCH_PARENT, so only the exact 100 × 100 measure and layout
		// give the view a size.
		frame.addView(view, new FrameLayout.LayoutParams(-1, -1));
		frame.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		frame.layout(0, 0, 100, 100);
		view.setProgress(30);
		view.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
		// The cache bitmap's height of 100 can come only from the laid-out size, because the
		// params themselves name no size.
		assertEquals(100, ((Bitmap) org.robolectric.util.ReflectionHelpers.getField(view, "mCacheBitmap")).getHeight());
	}

	@Test
	public void aFailedDownloadOpensNothingAndTheTileCanBeClickedAgain() throws Exception {
		GalvoLixActivity hall = HallTest.startHall();
		// A 404 for 5.zip makes the first tile's download fail; missing counts its requests.
		final int[] missing = serve(packages, "/pkg/5.zip", 404, new byte[0]);
		GridView grid = singleGrid(hall, game(1, "Z", 1, ",\"upgrade\":\"" + url(packages, "/pkg/5.zip") + "\""),
				game(2, "Y", 1, ",\"upgrade\":\"http://127.0.0.1:1/pkg/6.zip\""));
		click(grid, 0);
		waitFor(() -> missing[0] == 1);
		// The short sleep lets the worker thread handle the failure, and idle then runs whatever
		// it posted to the main looper.
		Thread.sleep(200);
		idle();
		// A second request after the failure shows the tile accepts clicks again.
		click(grid, 0);
		waitFor(() -> missing[0] == 2);
		Thread.sleep(200);
		idle();
		click(grid, 1);
		Thread.sleep(500);
		idle();
		// None of the three failed clicks started an activity.
		assertNull(shadowOf(hall).getNextStartedActivity());
	}

	@Test
	public void aGameWithoutPackageOpensAtOnceAndTwoQuickClicksOpenOneScreen() throws Exception {
		GalvoLixActivity hall = HallTest.startHall();
		// Three tiles with ids 1, 0 and -1, none of them with an upgrade URL.
		GridView grid = singleGrid(hall, game(1, "A", 1, ""), game(0, "Store", 1, ""), game(-1, "View", 1, ""));
		click(grid, 0);
		// Two clicks in a row record only one started activity.
		click(grid, 0);
		assertNotNull(shadowOf(hall).getNextStartedActivity());
		assertNull(shadowOf(hall).getNextStartedActivity());
		// The tile with id -1 starts nothing, even after 500 ms of idling.
		click(grid, 2);
		idleFor(500);
		assertNull(shadowOf(hall).getNextStartedActivity());
		// After that idle period, tile 0 opens a screen again, so the earlier double-click block
		// no longer applies.
		click(grid, 0);
		assertNotNull(shadowOf(hall).getNextStartedActivity());
	}

	/**
	 * Values are pasted in without escaping, so they must not contain quotes or backslashes.
	 */
	private static String store(String phoneType, int startMode, String appId, String appUrl, String packageName) {
		return "{\"phoneType\":\"" + phoneType + "\",\"startMode\":" + startMode + ",\"appId\":\"" + appId + "\",\"appUrl\":\""
				+ appUrl + "\",\"packageName\":\"" + packageName + "\"}";
	}

	/**
	 * Gives the started intent's data URI, or its component flattened as "package/class" when it
	 * has no data, or null when nothing was started.
	 */
	private static Uri opened(Activity activity, String stores) {
		ExtUtils.invokeExt(activity, "[" + stores + "]");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getData() != null ? intent.getData() : Uri.parse(intent.getComponent().flattenToString());
	}

	@Test
	public void theStoreEntryIsChosenByChannelThenBrandThenOther() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// With no channel metadata, the brand "acme" selects the acme entry over "other"; the
		// chan9 entry is ignored.
		ShadowBuild.setBrand("acme");
		String stores = store("other", 2, "000000", "http://127.0.0.1/other", "") + ","
				+ store("acme", 2, "000000", "http://127.0.0.1/acme", "") + ","
				+ store("chan9", 2, "000000", "http://127.0.0.1/chan9", "");
		assertEquals("http://127.0.0.1/acme", opened(activity, stores).toString());

		Bundle meta = new Bundle();
		meta.putString("UMENG_CHANNEL", "chan9");
		// Puts UMENG_CHANNEL into the application metadata, after which the channel's entry wins
		// over the brand's.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = meta;
		assertEquals("http://127.0.0.1/chan9", opened(activity, stores).toString());

		// The same Bundle is still attached; with channel chan1 and brand acme, the result is the
		// other entry, not acme's.
		meta.putString("UMENG_CHANNEL", "chan1");
		assertEquals("http://127.0.0.1/other", opened(activity, stores).toString());
		// A lone entry that matches neither the channel nor "other" starts nothing.
		assertNull(opened(activity, store("chan2", 2, "000000", "http://127.0.0.1/x", "")));
	}

	@Test
	public void eachStartModeOpensItsTarget() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ShadowPackageManager pm = shadowOf(activity.getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.other";
		// Installs a package with a launcher activity so that startMode 3 has a launch intent to
		// open.
		pm.installPackage(info);
		ComponentName launcher = new ComponentName("com.example.other", "com.example.other.Main");
		pm.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(launcher, filter);

		// Mode 1 opens the market page for appId, mode 2 opens appUrl and mode 3 opens the
		// package's launcher.
		assertEquals("market://details?id=app1", opened(activity, store("other", 1, "app1", "http://127.0.0.1/u", "com.example.other")).toString());
		assertEquals("http://127.0.0.1/u", opened(activity, store("other", 2, "app1", "http://127.0.0.1/u", "com.example.other")).toString());
		assertEquals(launcher.flattenToString(), opened(activity, store("other", 3, "app1", "http://127.0.0.1/u", "com.example.other")).toString());
		// Mode 0 falls back in order: the market page when appId is not "000000", then appUrl when
		// non-empty, then the launcher.
		assertEquals("market://details?id=app1", opened(activity, store("other", 0, "app1", "http://127.0.0.1/u", "com.example.other")).toString());
		assertEquals("http://127.0.0.1/u", opened(activity, store("other", 0, "000000", "http://127.0.0.1/u", "com.example.other")).toString());
		assertEquals(launcher.flattenToString(), opened(activity, store("other", 0, "000000", "", "com.example.other")).toString());
		// Mode 3 with a package that is not installed opens nothing.
		assertNull(opened(activity, store("other", 3, "app1", "", "com.example.absent")));
	}

	@Test
	public void aStoreTileOpensItsEntry() throws Exception {
		GalvoLixActivity hall = HallTest.startHall();
		String stores = "[" + store("other", 2, "000000", "http://127.0.0.1/store", "") + "]";
		// The replace strips the file url from the game JSON, leaving the store array as the
		// tile's url.
		GridView grid = singleGrid(hall, game(0, "Store", 1, ",\"url\":" + stores).replace(",\"url\":\"file:///x/0.html\"", ""));
		click(grid, 0);
		assertEquals(Uri.parse("http://127.0.0.1/store"), shadowOf(hall).getNextStartedActivity().getData());
	}
}
