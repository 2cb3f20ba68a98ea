/* Stand-in for the Baidu map SDK's description of something BaiduMap.addOverlay draws. */
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
