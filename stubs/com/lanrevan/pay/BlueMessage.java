// Stand-in for the Lanrevan payment SDK: the result of a payment.
package com.lanrevan.pay;

public class BlueMessage {
	private final int code;
	private final String desc, transactionId, propsName, price, publisher;

	public BlueMessage(int code, String desc, String transactionId, String propsName, String price, String publisher) {
		this.code = code;
		this.desc = desc;
		this.transactionId = transactionId;
		this.propsName = propsName;
		this.price = price;
		this.publisher = publisher;
	}

	public int getCode() {
		return code;
	}

	public String getDesc() {
		return desc;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public String getPropsName() {
		return propsName;
	}

	public String getPrice() {
		return price;
	}

	public String getPublisher() {
		return publisher;
	}
}
