/*
 * Opens a finished game from the games list and checks the score, period and per-team overview
 * row. It then taps a team to reach that team's screen, with its name, its games and an info tab.
 * Each step waits for background loading with Host.until before the plain assertions that follow
 * it.
 */
package com.alnenor.droid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.alnenor.droid.Host;
import com.alnenor.droid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewNodeDetailsGameTest {

	/**
	 * Returns the current text of the TextView with this id as a String; a missing id gives a null
	 * view and so a NullPointerException, and a view of another type gives a ClassCastException.
	 */
	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void gameShowsScoresAndPeriodsAndATeamTapOpensTheTeamWithItsGames() {
		Host host = new Host();
		NodesList games = NodesListTest.open(host, "barz://games");
		ListView list = games.findViewById(android.R.id.list);
		// the finished game, in the section of its day
		shadowOf(list).performItemClick(3);
		Activity game = host.follow();
		// The score arrives in the background, so the test waits for it before checking the
		// screen's class and the other fields.
		assertTrue(Host.until(() -> "88".equals(text(game, R.id.text_team_1_score))));
		assertEquals(ViewNodeDetailsGame.class, game.getClass());
		assertEquals("Final", text(game, R.id.game_period));
		assertEquals("88", text(game, R.id.text_team_1_score));
		TableRow home = game.findViewById(R.id.game_overview_row_team1);
		assertEquals("HOM", ((TextView) home.getChildAt(0)).getText().toString());
		assertEquals("24", ((TextView) home.getChildAt(3)).getText().toString());
		// Child 5 of the home row repeats the same total of 88 shown in the score field.
		assertEquals("88", ((TextView) home.getChildAt(5)).getText().toString());

		// Tapping the first team's name hands over to the team screen, which host.follow returns.
		game.findViewById(R.id.text_team_1).performClick();
		Activity team = host.follow();
		assertTrue(Host.until(() -> "Home Team".equals(text(team, R.id.team_name))));
		assertEquals(ViewNodeDetailsTeam.class, team.getClass());
		assertEquals("Home Team", text(team, R.id.team_name));
		// The team's games load after its name, so they get their own wait.
		assertTrue(Host.until(() -> Host.titles(team).equals(List.of("Away at Home", "Home vs Away"))));
		team.findViewById(R.id.tab_btn_info).performClick();
		// The info tab shows the same team name upper-cased.
		assertEquals("HOME TEAM", text(team, R.id.game_title));
	}
}
