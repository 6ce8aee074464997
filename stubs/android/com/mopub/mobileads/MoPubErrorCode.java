// Stand-in for MoPub's MoPubErrorCode: the one code the stand-in interstitial reports.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL
}
