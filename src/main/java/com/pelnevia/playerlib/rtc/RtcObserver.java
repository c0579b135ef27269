/*
 * An abstract type with no members, held by PlayerRtcEngine as its observer.
 */
package com.pelnevia.playerlib.rtc;

public abstract class RtcObserver {

}
