// Stand-in for the Baidu Map SDK (com.baidu.mapapi.MKSuggestionResult): the app never receives or reads one.
package com.baidu.mapapi;

public class MKSuggestionResult {
}
