package com.solvalio.android;

/**
 * The SDK's public entry point. All of its API lives in eMMaBaseSDK as static methods, so this
 * name reaches the same calls and the same singleton (eMMa.getInstance()).
 */
public class eMMa extends eMMaBaseSDK {
}
