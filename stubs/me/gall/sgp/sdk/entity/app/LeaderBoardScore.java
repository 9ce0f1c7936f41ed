// Stand-in for the maker's online SDK (not to be had): one player's score on a leaderboard and its rank (1 is the best).
package me.gall.sgp.sdk.entity.app;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class LeaderBoardScore {
	private String playerId;
	private String playerName;
	private int score;
	private int rank;
}
