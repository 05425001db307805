// Stand-in for the Baidu Map SDK (com.baidu.mapapi.MKAddrInfo): the app never receives or reads one.
package com.baidu.mapapi;

public class MKAddrInfo {
}
