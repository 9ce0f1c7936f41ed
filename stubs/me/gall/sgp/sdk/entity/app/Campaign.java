// Stand-in for the maker's online SDK (not to be had): a campaign, open between startTime and endTime; icon is a number as text.
package me.gall.sgp.sdk.entity.app;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class Campaign {
	private Integer id;
	private String name;
	private String description;
	private String icon;
	private String type;
	private long startTime;
	private long endTime;
}
