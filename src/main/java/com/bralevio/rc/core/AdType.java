/*
 * Names the ad networks; the config's adType must spell one exactly.
 */
package com.bralevio.rc.core;

/**
 * The ad network the player's banner and the interstitials come from.
 */
public enum AdType
{
	SAMSUNG,
	GOOGLE,
	MILLENNIAL,
	ADMARVEL,
}
