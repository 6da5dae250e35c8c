package com.welberex.core.entity;

import java.io.Serializable;

/**
 * A game's price as the catalogue gives it: the amount as text and its currency. toString gives
 * "amount currency", the form DBManager stores and reads back.
 */
public class Price implements Serializable {

	private static final long serialVersionUID = 1L;

	private String amount;
	private String currency;

	public Price(String amount) {
		this.amount = amount;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	@Override
	public String toString() {
		return amount + " " + currency;
	}
}
