// Stand-in for ShareSDK, which no reachable registry serves: only the members that the app calls.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
	public static void initSDK(Context context) {
	}
}
