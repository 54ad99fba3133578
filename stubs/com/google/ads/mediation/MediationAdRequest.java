// Stand-in for the AdMob SDK's com.google.ads.mediation.MediationAdRequest: only the type, which AdMob passes to a custom event.
package com.google.ads.mediation;

public class MediationAdRequest {
}
