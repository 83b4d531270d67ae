/*
 * Holds per-language text for an action and resolves it against the default locale's language
 * code, falling back to a "default" entry. Content comes from a caller's map or a JSON "content"
 * object. An optional "bgAlert" object supplies per-language background alerts. getContent feeds
 * BaseAction.fire, and getUrl lets subclasses treat that same text as a URL.
 */
package com.dortaro.moca.proximity.action;

import com.dortaro.moca.proximity.Experience;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for actions that has 'content' term on trigger field.
 */
public abstract class ContentAction extends BaseAction {
	
	private final Map<String, String> _content;
	private String _defaultContent;
	private final Map<String, String> _bgAlert;
	
	protected ContentAction(Experience experience, final Map<String, String> content) {
		super(experience);
		_content = content;
		_defaultContent = content.get("default");
		_bgAlert = new HashMap<String, String>();
	}
	
	protected ContentAction(JSONObject json) throws JSONException {
		_content = new HashMap<String, String>();
		JSONObject contentObj = json.getJSONObject("content");
		if (contentObj != null) {
			Iterator<?> it = contentObj.keys();
			while (it.hasNext()) {
				String key = (String) it.next();
				_content.put(key, contentObj.getString(key));
			}
		}
		_defaultContent = _content.get("default");
		_bgAlert = new HashMap<String, String>();

		try {
			JSONObject bgAlertObj = json.getJSONObject("bgAlert");
			if (bgAlertObj != null) {
				Iterator<?> it = bgAlertObj.keys();
				while (it.hasNext()) {
					String key = (String) it.next();
					_bgAlert.put(key, bgAlertObj.getString(key));
				}
			}
			
		} catch (Exception e) {
			// If "bgAlert" is missing, _bgAlert is still empty here, so getBackgroundAlert falls
			// through to getDefaultBackgroundAlert and that text is stored as the "default" entry.
			_bgAlert.put("default", getBackgroundAlert());
		}
		
		
		
	}
	
	@Override
	public Object getContent() {
		if (_content != null) {
			// The lookup key is the language code of the default locale, so map keys
			// must match that code.
			String language = Locale.getDefault().getLanguage();
			if (language == null) {
				language = "en";
			}
			// Example: with a French default locale and entries {"fr": "Bonjour", "default":
			// "Hello"} this returns "Bonjour"; with a German locale it falls back to "Hello".
			String value = _content.get(language);
			if (value != null) {
				return value;
			}
		}
		return _defaultContent;
	}
	
	protected String getUrl() {
		Object urlObj = getContent();
		if (urlObj == null) {
			return null;
		}
		// A well-formed value comes back in URL's string form and a malformed one is returned
		// unchanged, so null is returned only when there is no content.
		try {
			URL url = new URL(urlObj.toString());
			return url.toString();
		} catch (Exception e) {
			// not a well-formed URL, pass the raw content through
			return urlObj.toString();
		}

	}
	
	@Override
	public String getBackgroundAlert() {
		if (_bgAlert != null) {
			String language = Locale.getDefault().getLanguage();
			if (language == null) {
				language = "en";
			}

			String value = _bgAlert.get(language);
			if (value != null) {
				return value;
			} 
			
			value = _bgAlert.get("default");
			if (value != null) {
				return value;
			}	
		}
		return getDefaultBackgroundAlert();
	}
	
	public String getDefaultBackgroundAlert() {
		return "You have new content available. See it now?";
	}

}
