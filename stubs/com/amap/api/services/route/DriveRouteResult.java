// Stand-in for the AMap search SDK (the server): a route answer the stand-in never gives (only a listener parameter).
package com.amap.api.services.route;

public class DriveRouteResult {
}
