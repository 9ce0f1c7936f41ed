// Stand-in for the maker's online SDK (not to be had): the one-time reward of a period; reward is a JSON reward object.
package me.gall.sgt.ext.zsd.entities;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class PeriodReward {
	private String reward;
	private String message;
}
