// Stand-in for the AMap search SDK (the server): the search error type; only its success code is used.
package com.amap.api.services.core;

public class AMapException extends Exception {
    public static final int CODE_AMAP_SUCCESS = 1000;
}
