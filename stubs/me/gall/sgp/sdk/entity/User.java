// Stand-in for the maker's online SDK (not to be had): the account that register() makes for a device.
package me.gall.sgp.sdk.entity;

import lombok.Data;

@Data
public class User {
	private String id;
}
