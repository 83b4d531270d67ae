/*
 * Lists how soon an experience may fire again after firing, with each constant carrying the label
 * used in JSON. fromString matches labels case-insensitively and falls back to Never, with an
 * error log, for null or unknown input.
 */
package com.dortaro.moca.proximity;

import com.dortaro.moca.utils.MLog;

public enum ExperienceRepeat {

	Never("Never"),	Immediately("Immediately"),
	
	After1Minute("After1Min"), After3Minutes("After3Min"), After5Minutes("After5Min"),
	After15Minutes("After15Min"), After30Minutes("After30Min"),
	After1Hour("After1Hour"), After2Hours("After2Hours"),
	After4Hours("After4Hours"), After8Hours("After8Hours"),
	After12Hours("After12Hours"), After24Hours("After24Hours"),

	/**
	 * Some labels differ from the constant names; for example, After1Day parses from "NextDay", so
	 * the JSON must use the label.
	 */
	After1Day("NextDay"), After2Days("After2Days"), After3Days("After3Days"),  After5Days("After5Days"),
	After1Week("NextWeek"), After2Weeks("After2Weeks"), 
	After1Month("NextMonth"), After2Months("After2Months"); 
	
	private String _label;
	
	public String getLabel() {
		return _label;
	}
	
	ExperienceRepeat(String label) {
		_label = label;
	}
	
	public static ExperienceRepeat fromString(String str) {
		if (str != null) {
			for (ExperienceRepeat repeat : values()) {
				if (str.equalsIgnoreCase(repeat.getLabel())) {
					return repeat;
				}
			}
		}
		
		MLog.e("Unsupported experience repeat value " + str + "Use never as default");
		return Never;
	}
	
}
