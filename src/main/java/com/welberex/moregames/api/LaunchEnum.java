package com.welberex.moregames.api;

/**
 * The screen the More Games module opens on.
 */
public enum LaunchEnum {
	HOT, DEFAULT, GAMES, NEWS, MY_GAMES
}
