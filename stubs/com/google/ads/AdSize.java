// Stand-in for the AdMob SDK's com.google.ads.AdSize: only the type, which AdMob passes to a custom event banner.
package com.google.ads;

public class AdSize {
}
