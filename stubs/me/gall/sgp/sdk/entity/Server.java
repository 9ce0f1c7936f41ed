// Stand-in for the maker's online SDK (not to be had): a server that route() hands out.
package me.gall.sgp.sdk.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class Server {
	private String address;
}
