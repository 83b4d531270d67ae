/*
 * Callbacks for fired actions. checkActionFire takes a situation, action, value and date and
 * returns a boolean, and actionDidFired reports a fired action with its value. Each didFired
 * method carries the string value for one kind of action; the card variant also gets a
 * CardProvider, and the tag variant gets a tag name and wallet.
 */
package com.dortaro.moca.proximity;

import com.dortaro.moca.proximity.action.CardProvider;

import java.util.Date;

public interface ActionHandler {

	boolean checkActionFire(Situation ctx, Action action, Object acctionValue, Date date);

	void actionDidFired(Situation ctx, Action action, Object actionValue);

	void didFiredShowCard(Situation ctx, Action action, String value, CardProvider cardProvider);

	void didFiredOpenUrl(Situation ctx, Action action, String value);

	void didFiredShowImage(Situation ctx, Action action, String value);

	void didFiredShowHtml(Situation ctx, Action action, String value);

	void didFiredShowLocalNotification(Situation ctx, Action action, String value);

	void didFiredPlaySound(Situation ctx, Action action, String value);

	void didFiredCustomAction(Situation ctx, Action action, String value);

	void didFiredPlayVideo(Situation ctx, Action action, String value);

	void didFiredAddTag(Situation ctx, Action action, String tagName, String wallet);

}
