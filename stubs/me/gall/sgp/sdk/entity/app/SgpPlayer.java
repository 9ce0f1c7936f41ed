// Stand-in for the maker's online SDK (not to be had): a player (one game progress) of a user.
package me.gall.sgp.sdk.entity.app;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class SgpPlayer {
	private String id;
	private String userId;
	private String name;
	private Integer level;
	private String type;
	private Integer vip;
	private String customId;
}
