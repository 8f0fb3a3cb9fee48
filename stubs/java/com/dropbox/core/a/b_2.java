// Stands in for the Dropbox SDK's HTTP requestor (OkHttp3Requestor, static default instance c)
// under its shortened name. The stand-in cloud works on local files, so it sends nothing.
package com.dropbox.core.a;

public class b_2 {
    public static final b_2 c = new b_2();
}
