// Stand-in for the maker's online SDK (not to be had): an announcement, shown between startTime and endTime.
package me.gall.sgp.sdk.entity.app;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class Announcement {
	private Integer type;
	private String title;
	private String content;
	private long startTime;
	private long endTime;
}
