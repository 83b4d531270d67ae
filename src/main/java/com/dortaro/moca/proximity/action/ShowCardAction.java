/*
 * Shows a card whose URL is the locale-resolved content, tagged with a card provider taken from
 * the "cardProvider" entry. Only "google-wallet" and "apple-passbook" are accepted, compared
 * without regard to case, so construction fails for any other value. On fire, the URL and provider
 * go to didFiredShowCard.
 */
package com.dortaro.moca.proximity.action;

import android.annotation.SuppressLint;
import android.util.Log;

import com.dortaro.moca.proximity.ActionHandler;
import com.dortaro.moca.proximity.Experience;
import com.dortaro.moca.proximity.Situation;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Show card action supports android google wallet and apple passbook format.
 */
public class ShowCardAction extends ContentAction {

    private final CardProvider _provider;

	protected ShowCardAction(Experience experience, final Map<String, String> content) {
		super(experience, content);
		
		String provider = content.get("cardProvider");
		if ("google-wallet".equalsIgnoreCase(provider)) {
			_provider = CardProvider.GoogleWallet;
		} else if ("apple-passbook".equalsIgnoreCase(provider)) {
			_provider = CardProvider.ApplePassbook;
		} else {
			// A missing entry reaches here with provider null, since equalsIgnoreCase(null) is
			// false, and the message reads "Invalid card provider null".
			throw new IllegalArgumentException("Invalid card provider " + provider);
		}
	}
	
	public ShowCardAction(JSONObject json) throws JSONException {
		super(json);

		// getString throws JSONException when the key is absent.
		String providerStr = json.getString("cardProvider");
		if (providerStr == null) {
			throw new JSONException("Expected card provider key");
		}
		if ("apple-passbook".equalsIgnoreCase(providerStr)) {
			_provider = CardProvider.ApplePassbook;
		} else if ("google-wallet".equalsIgnoreCase(providerStr)) {
			_provider = CardProvider.GoogleWallet;
		} else {
			throw new JSONException("Unsupported Card Provider " + providerStr);
		}
		
	}
	
	@Override
	public boolean fire(Situation situation, ActionHandler listener) {
		if (super.fire(situation, listener)) {
			String urlString = getUrl();
			if (urlString != null) {
				listener.didFiredShowCard(situation, this, urlString, _provider);
			} else {
				Log.w("Action", "Fired show card with invalid URL");
			}
			return true;
		}
		
		return false;
		
	}
	


	@SuppressLint("DefaultLocale")
	@Override
	public String getCaption() {
		// Uses the enum constant name, e.g. GoogleWallet gives "show googlewallet card"; the lint
		// warning about locale-less toLowerCase is suppressed above.
		return "show " + _provider.name().toLowerCase() + " card";
	}
	


}
