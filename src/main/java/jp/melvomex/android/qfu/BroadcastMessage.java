/*
 * Holds two public string constants, both under the qfuService prefix, for other code to share.
 */
package jp.melvomex.android.qfu;

public class BroadcastMessage {
	public static final String ACTION_RESPONSE = "qfuService.ACTION_RESPONSE";
	public static final String DELETE_QUEUE = "qfuService.DELETE_QUEUE";
}
