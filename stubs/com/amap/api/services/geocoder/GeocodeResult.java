// Stand-in for the AMap search SDK (the server): the answer to a forward geocoding request; the stand-in never
// makes one (the type is only a listener parameter).
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
