// Stand-in for the maker's online SDK (not to be had): one prize of a gacha box; prize is the JSON text {"id":item,"qu":quality}.
package me.gall.sgp.sdk.entity.app;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class Lottery {
	private String prize;
	private int quality;
	private int weight;
}
