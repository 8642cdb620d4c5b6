// Stand-in for the Lanrevan payment SDK: the callback of Client.init.
package com.lanrevan.interfaceClass;

public interface BlueInitCallback {
	void initComplete(String loginResult, String resultDesc);
}
