// Stand-in for the Lanrevan payment SDK's PayEntry: the item the pay screen sells.
package com.lanrevan.data;

import java.io.Serializable;

public class PayEntry implements Serializable {
	private static final long serialVersionUID = 1L;
	public String customId, currency, price, propsName, scheme;
	public int smsId;

	public String getCustomId() {
		return customId;
	}

	public String getCurrency() {
		return currency;
	}

	public String getPrice() {
		return price;
	}

	public String getPropsName() {
		return propsName;
	}

	public int getSmsId() {
		return smsId;
	}
}
