// Stand-in for AMoAd's APVideoTrigger (not to be had as a jar): the trigger of a loaded video.
package com.amoad.amoadsdk.video;

public class APVideoTrigger {
}
