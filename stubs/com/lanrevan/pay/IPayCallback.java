// Stand-in for the Lanrevan payment SDK: the game's payment callback.
package com.lanrevan.pay;

import java.io.Serializable;

public abstract class IPayCallback implements Serializable {
	private static final long serialVersionUID = 1L;

	public abstract void onFinished(BlueMessage msg);

	public abstract String onPrepared();
}
