package com.welberex.moregames.api;

/**
 * Told the numbers of fresh games and news once the catalogue service has refreshed them.
 */
public interface MoreGamesAction {
	void processNewData(int games, int news);
}
