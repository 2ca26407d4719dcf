/* Stand-in for the Play services client: a plain handle, passed to the Games stand-ins, which keep their data in the process. */
package com.google.android.gms.common.api;

public class GoogleApiClient {
}
