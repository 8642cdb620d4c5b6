// Stand-in for the Lanrevan payment SDK: transaction ids.
package com.lanrevan.pay;

import java.util.UUID;

public class ClientHelper {
	public static String generateTid() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
