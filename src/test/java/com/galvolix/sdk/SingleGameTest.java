/*
 * Robolectric tests of MatchBattleActivity as a single-player screen. A screen opens either from a
 * game_info JSON extra, or from openMode and position, which pick a game from a list the hall
 * received earlier. The tests then send messages to the game page: type 1002 hides the loading
 * cover and type 1003 reports a score. They check the result panel, the bests saved in the
 * user_score preferences, and the gameStart and gameEnd messages sent to the hall page.
 * Permissions are granted and the device id fixed before each test, so no permission prompt
 * interferes.
 */
package com.galvolix.sdk;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.galvolix.sdk.activity.GalvoLixActivity;
import com.galvolix.sdk.activity.MatchBattleActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.galvolix.sdk.HallTest.game;
import static com.galvolix.sdk.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The single-player game screen; the game's page is played through KKAndroid. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.RecordingWebView.class)
public class SingleGameTest {

	@Before
	public void grant() {
		fixDeviceId();
		grantPermissions();
	}

	/**
	 * setup() runs create, start and resume with the given intent, and the idle lets posted
	 * startup work finish.
	 */
	static MatchBattleActivity open(Intent intent) {
		MatchBattleActivity screen = Robolectric.buildActivity(MatchBattleActivity.class, intent).setup().get();
		idle();
		return screen;
	}

	static MatchBattleActivity openGame(String extra) {
		// Opens game 11 straight from a game_info extra; extra adds fields such as scoreRank or
		// version.
		return open(new Intent().putExtra("game_info", game(11, "S", 1, extra)));
	}

	static WebView gamePage(MatchBattleActivity screen) {
		return (WebView) screen.findViewById("id_webview_js");
	}

	static String text(MatchBattleActivity screen, String id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static int shown(MatchBattleActivity screen, String id) {
		return screen.findViewById(id).getVisibility();
	}

	static void score(MatchBattleActivity screen, double score) {
		// The data is itself JSON text, escaped twice, once for the Java literal and once inside
		// the outer JSON. Example: score 12.345 sends data whose text is {"score":12.345}.
		page(gamePage(screen), "KKAndroid", "{\"type\":1003,\"data\":\"{\\\"score\\\":" + score + "}\"}");
	}

	@Test
	public void aTileGameStartsScoresAndKeepsTheBests() throws Exception {
		GalvoLixActivity hall = HallTest.startHall();
		WebView hallPage = HallTest.hallPage(hall);
		// The hall must hold the list first, because openMode 1 with position 0 picks the first
		// single game from it.
		page(hallPage, "GalvoLix", "{\"type\":1001,\"data\":{\"games\":[" + game(11, "S", 1, ",\"scoreUnit\":\"分\",\"openType\":0") + "]}}");
		MatchBattleActivity screen = open(new Intent().putExtra("openMode", 1).putExtra("position", 0));
		// Opening the game sends gameStart to the hall page, with the fixed device id as imei.
		assertEquals("{\"game_id\":11,\"mode\":1,\"imei\":\"a1b2c3d4e5f63456\"}", lastData(hallPage, "Js.NativeCall.gameStart").toString());
		assertEquals("file:///x/11.html", shadowOf(gamePage(screen)).getLastLoadedUrl());
		// Requested orientation 0 is SCREEN_ORIENTATION_LANDSCAPE.
		assertEquals(0, screen.getRequestedOrientation());
		assertEquals(View.GONE, shown(screen, "id_kk_game_single_result"));
		assertEquals(View.VISIBLE, shown(screen, "id_kk_game_loading"));

		page(gamePage(screen), "KKAndroid", "{\"type\":1002}");
		assertEquals(View.GONE, shown(screen, "id_kk_game_single_load_result_bg"));

		// 12.345 shows as 12.35 followed by the unit, so scores are rounded to two decimals. As
		// the first score it also becomes the day and all-time best, yet the new-record badge
		// stays hidden.
		score(screen, 12.345);
		assertEquals(View.VISIBLE, shown(screen, "id_kk_game_single_result"));
		assertEquals("12.35分", text(screen, "id_kk_game_single_cur_score"));
		assertEquals("12.35分", text(screen, "id_kk_game_single_day_bast_score"));
		assertEquals("12.35分", text(screen, "id_kk_game_history_score"));
		assertEquals(View.GONE, shown(screen, "id_kk_game_image_new_score"));
		// gameEnd carries the rounded score, not the raw one.
		assertEquals(12.35, lastData(hallPage, "Js.NativeCall.gameEnd").getDouble("score"), 0.001);

		// Restart hides the result, shows the loading view again and reloads the page exactly
		// once.
		screen.findViewById("id_kk_game_btn_restart").performClick();
		assertEquals(View.GONE, shown(screen, "id_kk_game_single_result"));
		assertEquals(View.VISIBLE, shown(screen, "id_kk_game_loading"));
		assertEquals(1, shadowOf(gamePage(screen)).getReloadInvocations());
		page(gamePage(screen), "KKAndroid", "{\"type\":1002}");
		// 20 beats 12.35, so the badge shows and both bests become 20.0; a whole number prints
		// with one decimal.
		score(screen, 20);
		assertEquals(View.VISIBLE, shown(screen, "id_kk_game_image_new_score"));
		assertEquals("20.0分", text(screen, "id_kk_game_single_day_bast_score"));
		assertEquals("20.0分", text(screen, "id_kk_game_history_score"));

		// A lower score keeps both bests and hides the badge, but gameEnd still reports 5.
		score(screen, 5);
		assertEquals(View.GONE, shown(screen, "id_kk_game_image_new_score"));
		assertEquals("5.0分", text(screen, "id_kk_game_single_cur_score"));
		assertEquals("20.0分", text(screen, "id_kk_game_single_day_bast_score"));
		SharedPreferences sp = screen.getSharedPreferences("user_score", 0);
		// Bests are stored per game id, here 11, as floats.
		assertEquals(20f, sp.getFloat("day_base_score_11", 0), 0.001);
		assertEquals(20f, sp.getFloat("history_base_score_11", 0), 0.001);
		assertEquals(5f, lastData(hallPage, "Js.NativeCall.gameEnd").getDouble("score"), 0.001);
	}

	@Test
	public void lowerIsBetterForRankZero() {
		// With scoreRank 0 a smaller score is better: 8 after 10 is a new best, but 9 afterwards
		// is not. No scoreUnit is given, so the texts carry no unit.
		MatchBattleActivity screen = openGame(",\"scoreRank\":0");
		score(screen, 10);
		score(screen, 8);
		assertEquals(View.VISIBLE, shown(screen, "id_kk_game_image_new_score"));
		score(screen, 9);
		assertEquals(View.GONE, shown(screen, "id_kk_game_image_new_score"));
		assertEquals("8.0", text(screen, "id_kk_game_single_day_bast_score"));
		assertEquals("8.0", text(screen, "id_kk_game_history_score"));
	}

	@Test
	public void aNewDayStartsTodaysBestAfreshAndKeepsTheAllTimeBest() {
		MatchBattleActivity screen = openGame("");
		score(screen, 50);
		SharedPreferences sp = screen.getSharedPreferences("user_score", 0);
		// Shifting the stored day counter for game 11 by 1000 makes the next score count as a
		// different day.
		sp.edit().putInt("day_11", sp.getInt("day_11", 0) + 1000).commit();
		// 30 becomes today's best but not the all-time best of 50, and the badge stays hidden.
		score(screen, 30);
		assertEquals(View.GONE, shown(screen, "id_kk_game_image_new_score"));
		assertEquals("30.0", text(screen, "id_kk_game_single_day_bast_score"));
		assertEquals("50.0", text(screen, "id_kk_game_history_score"));
		// 40 beats today's 30, so the badge shows even though the all-time best of 50 still
		// stands.
		score(screen, 40);
		assertEquals(View.VISIBLE, shown(screen, "id_kk_game_image_new_score"));
		assertEquals("50.0", text(screen, "id_kk_game_history_score"));
	}

	@Test
	public void theBackButtonAsksOnlyWhileARoundIsOn() {
		MatchBattleActivity screen = openGame("");
		// Before any 1002 message the back key is consumed, yet the screen does not close.
		assertTrue(screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(screen.isFinishing());

		// After 1002 a round is on, so the back button opens the exit dialog instead of closing
		// the screen.
		page(gamePage(screen), "KKAndroid", "{\"type\":1002}");
		screen.findViewById("id_kk_game_btn_gaming_back").performClick();
		assertEquals(View.VISIBLE, shown(screen, "id_kk_game_exit_layout"));
		assertEquals("游戏还没结束，确定要退出吗？", text(screen, "id_kk_game_text_exit_tips"));
		assertEquals("退出游戏", text(screen, "id_btn_kk_game_exit_ok"));
		// Cancel hides the dialog; a second back press followed by confirm closes the screen.
		screen.findViewById("id_btn_kk_game_exit_cancel").performClick();
		assertEquals(View.GONE, shown(screen, "id_kk_game_exit_layout"));
		screen.findViewById("id_kk_game_btn_gaming_back").performClick();
		screen.findViewById("id_btn_kk_game_exit_ok").performClick();
		assertTrue(screen.isFinishing());

		// With no 1002 message, or after a score has ended the round, the back button closes the
		// screen at once.
		MatchBattleActivity before = openGame("");
		before.findViewById("id_kk_game_btn_gaming_back").performClick();
		assertTrue(before.isFinishing());
		MatchBattleActivity after = openGame("");
		page(gamePage(after), "KKAndroid", "{\"type\":1002}");
		score(after, 1);
		after.findViewById("id_kk_game_btn_gaming_back").performClick();
		assertTrue(after.isFinishing());
	}

	@Test
	public void noModeOrNoGameAtThePositionClosesTheScreen() {
		HallTest.startHall();
		// No extras, a position that holds no game, and a game_info that is not JSON each close
		// the screen.
		assertTrue(open(new Intent()).isFinishing());
		assertTrue(open(new Intent().putExtra("openMode", 1).putExtra("position", 5)).isFinishing());
		assertTrue(open(new Intent().putExtra("game_info", "not json")).isFinishing());
	}

	@Test
	public void aVersionOneGameStartsWhenThePageHasLoadedAgainAfterARestart() {
		// For a version 1 game, load progress reaching 100 hides the loading cover without any
		// 1002 message.
		MatchBattleActivity screen = openGame(",\"version\":1");
		shadowOf(gamePage(screen)).getWebChromeClient().onProgressChanged(gamePage(screen), 100);
		assertEquals(View.GONE, shown(screen, "id_kk_game_single_load_result_bg"));

		score(screen, 3);
		screen.findViewById("id_kk_game_btn_restart").performClick();
		assertEquals(View.VISIBLE, shown(screen, "id_kk_game_single_load_result_bg"));
		// After restart the cover is back; the test feeds partial progress and then 100, after
		// which the cover hides again.
		shadowOf(gamePage(screen)).getWebChromeClient().onProgressChanged(gamePage(screen), 10);
		shadowOf(gamePage(screen)).getWebChromeClient().onProgressChanged(gamePage(screen), 100);
		assertEquals(View.GONE, shown(screen, "id_kk_game_single_load_result_bg"));
	}
}
