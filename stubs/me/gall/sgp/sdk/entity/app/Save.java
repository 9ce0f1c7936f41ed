// Stand-in for the maker's online SDK (not to be had): a cloud save of a player, its content Base64 text.
package me.gall.sgp.sdk.entity.app;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class Save {
	private String content;
	private Long lastUploadTime;
}
