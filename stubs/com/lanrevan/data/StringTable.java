// Stand-in for the Lanrevan payment SDK's StringTable: the pay screen's English texts, numbered 37-53.
package com.lanrevan.data;

public class StringTable {
	private static final String[] TEXTS = { "Pay", "Card No.", "Serial No.", "Enter the card number",
			"Enter the serial number", "Payment", "Please enter the card number", "Please enter the serial number",
			"Pay by SMS: the price is charged to your phone bill.", "Pay with LINE Pay.",
			"Pay by Vietnamese bank transfer.", "Pay at an ATM with the payment code you will receive.",
			"Pay at a convenience store counter with the payment code you will receive.",
			"Pay by Indonesian internet banking.", "Not supported",
			"No BlueCoins card? Get one in the BlueCoins wallet.", "Card values" };

	public static String getString(byte id) {
		return TEXTS[id - 37];
	}
}
