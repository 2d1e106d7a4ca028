// Stand-in for the Google Mobile Ads load error, which is not served here. The app reads nothing
// from it.
package com.google.android.gms.ads;

public class LoadAdError {
}
