// Stand-in for the maker's online SDK (not to be had): a mail; status 0 unread, 1 read; type 0 system, 1 from players; attachment a JSON array of rewards.
package me.gall.sgp.sdk.entity.app;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class Mail {
	private Integer id;
	private String title;
	private String content;
	private String fromId;
	private String fromName;
	private String toId;
	private String toName;
	private long sendTime;
	private Integer status;
	private Integer type;
	private String attachment;
}
