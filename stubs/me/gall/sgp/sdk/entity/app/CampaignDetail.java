// Stand-in for the maker's online SDK (not to be had): the details of a campaign: its settings (board, boss, units, rewards) as JSON text.
package me.gall.sgp.sdk.entity.app;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class CampaignDetail {
	private Integer id;
	private String content;
}
