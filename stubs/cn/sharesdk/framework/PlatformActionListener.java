// Stand-in for ShareSDK, which no reachable registry serves: the app only holds a field of this type.
package cn.sharesdk.framework;

public interface PlatformActionListener {
}
