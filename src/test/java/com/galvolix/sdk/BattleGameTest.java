/*
 * Robolectric test of the battle screen. The hall page is given two battle games, and
 * MatchBattleActivity is opened with openMode 2 at position 1. Messages are then fed in from the
 * hall page (type 1004) and the game page (types 2000 to 2007). The test checks the screen's
 * texts, which layouts are visible, and the bridge calls sent back. Assertions expect the device
 * id a1b2c3d4e5f63456 after fixDeviceId, so shown names end in 3456.
 */
package com.galvolix.sdk;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.galvolix.sdk.activity.GalvoLixActivity;
import com.galvolix.sdk.activity.MatchBattleActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static com.galvolix.sdk.HallTest.game;
import static com.galvolix.sdk.SingleGameTest.gamePage;
import static com.galvolix.sdk.SingleGameTest.shown;
import static com.galvolix.sdk.SingleGameTest.text;
import static com.galvolix.sdk.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The battle game screen, opened from the second tile of the battle grid. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.RecordingWebView.class)
public class BattleGameTest {

	/**
	 * Socket address returned in the 1004 reply; the tests check that it reaches connectSocket
	 * unchanged.
	 */
	private static final String WS = "ws://127.0.0.1:9900/ws";
	private WebView hallPage;
	private ActivityController<MatchBattleActivity> controller;
	private MatchBattleActivity screen;

	@Before
	public void openSecondBattleGame() {
		fixDeviceId();
		grantPermissions();
		GalvoLixActivity hall = HallTest.startHall();
		hallPage = HallTest.hallPage(hall);
		// Two games with ids 21 and 22. Position 1 in the intent selects the second, which is why
		// gameStart carries game_id 22.
		page(hallPage, "GalvoLix", "{\"type\":1001,\"data\":{\"games\":[" + game(21, "B1", 2, "") + "," + game(22, "B2", 2, "") + "]}}");
		controller = Robolectric.buildActivity(MatchBattleActivity.class,
				new Intent().putExtra("openMode", 2).putExtra("position", 1)).setup();
		screen = controller.get();
		// Runs the posted main-looper work, including the gameStart call to the hall page.
		idle();
	}

	private void reply(int gid) {
		// Type 1004 answers the game start for gid. Only gid 22, the open game, makes the screen
		// load that game's page.
		page(hallPage, "GalvoLix", "{\"type\":1004,\"data\":{\"gid\":" + gid + ",\"wsurl\":\"" + WS + "\"}}");
	}

	private void gameSends(String message) {
		// The game page talks through the KKAndroid interface, while the hall page uses GalvoLix.
		page(gamePage(screen), "KKAndroid", message);
	}

	private Button tryAgain() {
		return (Button) screen.findViewById("id_kk_game_battle_result_try_again");
	}

	@Test
	public void matchingThenBattleThenResult() throws Exception {
		// Checked before any time passes, so gameStart goes out during setup. The imei is the full
		// id, while the names below show only its last four characters.
		assertEquals("{\"game_id\":22,\"mode\":2,\"imei\":\"a1b2c3d4e5f63456\"}", lastData(hallPage, "Js.NativeCall.gameStart").toString());
		assertEquals("B2", text(screen, "id_kk_game_matching_game_name"));
		// The name is a fixed prefix plus the last four characters of the id: a1b2c3d4e5f63456
		// gives 3456. The opponent slot shows --- until a match.
		assertEquals("游客3456", text(screen, "id_kk_game_matching_my_name"));
		assertEquals("---", text(screen, "id_kk_game_matching_user_name"));
		assertEquals("正在匹配对手…", text(screen, "id_kk_game_matching_status"));
		// Two one-second advances move the waiting text to 2 seconds.
		idleFor(1000);
		idleFor(1000);
		assertEquals("已等待 2 秒", text(screen, "id_kk_game_write_time"));

		reply(2);
		assertEquals("file:///x/22.html", shadowOf(gamePage(screen)).getLastLoadedUrl());
		// Type 2000 from the loaded game page triggers connectSocket with the URL from the 1004
		// reply and the device id.
		gameSends("{\"type\":2000}");
		assertEquals(WS, lastData(gamePage(screen), "Js.NativeCall.connectSocket").getString("ws_url"));
		assertEquals("a1b2c3d4e5f63456", lastData(gamePage(screen), "Js.NativeCall.connectSocket").getString("imei"));
		// Type 2001 makes the screen send matchingUserCard, with the device id as the player's
		// name.
		gameSends("{\"type\":2001}");
		assertEquals("a1b2c3d4e5f63456", lastData(gamePage(screen), "Native.matchingUserCard").getString("name"));

		// Type 2002 carries the opponent's card. Its name abcdef123456 is shown as the same prefix
		// plus its last four characters, 3456.
		gameSends("{\"type\":2002,\"data\":{\"name\":\"abcdef123456\",\"icon\":\"i\",\"sex\":1,\"age\":20}}");
		assertEquals("匹配成功！", text(screen, "id_kk_game_matching_status"));
		assertEquals("游客3456", text(screen, "id_kk_game_matching_user_name"));
		// Two seconds after the match, the screen swaps the matching layout for the battling one.
		idleFor(2000);
		assertEquals(View.VISIBLE, shown(screen, "id_kk_game_layout_battling"));
		assertEquals(View.GONE, shown(screen, "id_kk_game_layout_matching"));
		// Back during a battle shows an exit tip instead of leaving.
		screen.findViewById("id_kk_game_btn_gaming_back").performClick();
		assertEquals("对战还没结束，现在退出就算认输哦！", text(screen, "id_kk_game_text_exit_tips"));

		// Type 2003 with type 1 shows a win. A second 2003 with type -1 in the same round leaves
		// the shown result unchanged.
		gameSends("{\"type\":2003,\"data\":{\"type\":1,\"score\":30}}");
		assertEquals(View.VISIBLE, shown(screen, "id_kk_game_layout_result"));
		assertEquals("你赢了！", text(screen, "id_kk_game_text_result_state"));
		gameSends("{\"type\":2003,\"data\":{\"type\":-1,\"score\":0}}");
		assertEquals("你赢了！", text(screen, "id_kk_game_text_result_state"));
		// The result names show just the last four characters, with no prefix.
		assertEquals("3456", text(screen, "id_kk_game_result_my_name"));
		assertEquals("3456", text(screen, "id_kk_game_result_user_name"));

		screen.findViewById("id_kk_game_battle_result_go_home").performClick();
		assertTrue(screen.isFinishing());
		// Tearing the activity down sends disconnectSocket exactly once.
		controller.pause().stop().destroy();
		assertEquals(1, sentTo(gamePage(screen), "Js.NativeCall.disconnectSocket").size());
	}

	@Test
	public void onlyTheReplyForThisGameLoadsItAndAnEarlyReadyConnectsOnTheReply() throws Exception {
		// A 1004 for another gid leaves the default asset page loaded.
		reply(1);
		assertEquals("file:///android_asset/index.html", shadowOf(gamePage(screen)).getLastLoadedUrl());
		// The game page reports ready before the matching reply arrives. The later reply for gid
		// 22 both loads the game and sends connectSocket.
		gameSends("{\"type\":2000}");
		reply(2);
		assertEquals("file:///x/22.html", shadowOf(gamePage(screen)).getLastLoadedUrl());
		assertEquals(WS, lastData(gamePage(screen), "Js.NativeCall.connectSocket").getString("ws_url"));
	}

	@Test
	public void rematchAndOpponentLeaving() throws Exception {
		reply(2);
		// Type -1 shows a loss.
		gameSends("{\"type\":2003,\"data\":{\"type\":-1,\"score\":3}}");
		assertEquals("你输了！", text(screen, "id_kk_game_text_result_state"));
		// Here data is itself a JSON string, and its tips text becomes the try-again label. A 2004
		// without data restores the default label.
		gameSends("{\"type\":2004,\"data\":\"{\\\"tips\\\":\\\"再来!\\\"}\"}");
		assertEquals("再来!", tryAgain().getText().toString());
		gameSends("{\"type\":2004}");
		assertEquals("老铁，再来一局！", tryAgain().getText().toString());

		// Tapping try again sends playTryAgain with the device id and disables the button, showing
		// a waiting text, until the opponent answers.
		tryAgain().performClick();
		assertEquals("a1b2c3d4e5f63456", sentTo(gamePage(screen), "Js.NativeCall.playTryAgain").get(0).getString("data"));
		assertFalse(tryAgain().isEnabled());
		assertEquals("等待对方回应…", tryAgain().getText().toString());

		// Type 2005 starts the rematch: playGame is sent, the battle layout returns and try again
		// is enabled again, so a new result can be shown.
		gameSends("{\"type\":2005}");
		assertEquals(1, sentTo(gamePage(screen), "Js.NativeCall.playGame").size());
		assertEquals(View.VISIBLE, shown(screen, "id_kk_game_layout_battling"));
		assertEquals(View.GONE, shown(screen, "id_kk_game_layout_result"));
		assertTrue(tryAgain().isEnabled());
		gameSends("{\"type\":2003,\"data\":{\"type\":1,\"score\":3}}");
		assertEquals("你赢了！", text(screen, "id_kk_game_text_result_state"));

		// Type 2007 marks the opponent as gone; try again shows a notice and stays disabled.
		gameSends("{\"type\":2007}");
		assertEquals("对方已离开", tryAgain().getText().toString());
		assertFalse(tryAgain().isEnabled());
	}

	@Test
	public void cancellingTheMatchClosesTheScreen() {
		// Cancelling while matching finishes the screen.
		screen.findViewById("id_btn_cancel_match").performClick();
		assertTrue(screen.isFinishing());
	}
}
