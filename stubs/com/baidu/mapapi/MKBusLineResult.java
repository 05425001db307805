// Stand-in for the Baidu Map SDK (com.baidu.mapapi.MKBusLineResult): the app never receives or reads one.
package com.baidu.mapapi;

public class MKBusLineResult {
}
