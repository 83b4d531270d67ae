package com.dortaro.moca.proximity;

/**
 * Where an action is fired from: a proximity experience, or a click on its local push.
 */
public enum Situation {
	Proximity,
	PushClicked
}
