/*
 * Selects which counter a RewardCondition reads and stores as its timestamp.
 */
package com.github.galromex.playtimerewards.reward;

public enum CountType {
	REALTIME, PLAYTIME, SESSIONTIME, AFKTOTALTIME, AFKSESSIONTIME;
}
