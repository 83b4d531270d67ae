package com.dortaro.moca.proximity.action;

/**
 * Card formats of the show card action: "google-wallet" and "apple-passbook".
 */
public enum CardProvider {
	GoogleWallet,
	ApplePassbook
}
