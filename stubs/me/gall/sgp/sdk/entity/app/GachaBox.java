// Stand-in for the maker's online SDK (not to be had): a gacha box; type names its kind (gold_1, token_10, gold_t, token_t).
package me.gall.sgp.sdk.entity.app;

import lombok.Data;

@Data
public class GachaBox {
	private Integer id;
	private String type;
	private Lottery[] lotteries;
}
