package com.welberex.moregames.entities;

import com.welberex.core.entity.BaseGameInfo;

/**
 * A game of the More Games catalogue.
 */
public class GameInfo extends BaseGameInfo {
	private static final long serialVersionUID = -2170424735627359125L;
}
