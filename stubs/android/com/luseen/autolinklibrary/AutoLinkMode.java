// Stand-in for AutoLinkTextView's AutoLinkMode: the kinds of links found (checked in this order).
package com.luseen.autolinklibrary;

public enum AutoLinkMode {
    MODE_EMAIL, MODE_URL, MODE_PHONE
}
