// Stand-in for the maker's online SDK (not to be had): a campaign boss; hp is its full HP.
package me.gall.sgp.sdk.entity.app;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class Boss {
	private Integer id;
	private Integer campaignId;
	private Integer hp;
}
