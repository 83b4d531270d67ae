/*
 * Decides whether a proximity experience, parsed from JSON, should fire its action at a given
 * time, and stores each firing in shared preferences so the record survives the process.
 * evaluateWithTime checks in order: the enabled flag, the campaign's time check, the in-memory
 * fired state (which tryReset may clear once the repeat interval has passed), the trigger, the
 * optional segment, and finally the action's own fire result. A successful fire sets _fired and
 * _firedAt and persists them through afterFired, and checkFired reloads them. fromJson calls
 * checkFired last, after _id and the repeat are set, because the preference keys and the once
 * check depend on them.
 */
package com.dortaro.moca.proximity;

import android.content.Context;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.proximity.action.ActionFactory;
import com.dortaro.moca.proximity.helpers.Resolver;
import com.dortaro.moca.proximity.trigger.TriggerFactory;
import com.dortaro.moca.segments.Segment;
import com.dortaro.moca.segments.evaluation.Evaluator;
import com.dortaro.moca.utils.AndroidUtils;
import com.dortaro.moca.utils.MLog;
import com.dortaro.moca.utils.MOCAUtils;

import java.io.PrintStream;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Experience {
	private static final String MOCA_EXPERIENCE_REPEAT_KEY = "repeat";
	private static final String MOCA_EXPERIENCE_NAME_KEY = "name";
	private static final String MOCA_EXPERIENCE_ACTION_KEY = "action";
	private static final String MOCA_EXPERIENCE_TRIGGER_KEY = "trigger";
	private static final String MOCA_EXPERIENCE_EXACTLY_ONCE_KEY = "exactlyOnce";
	private static final String MOCA_EXPERIENCE_ENABLED_KEY = "enabled";
	private static final String MOCA_EXPERIENCE_ID_KEY = "experienceId";
	private static final String MOCA_EXPERIENCE_CAMPAIGN_ID_KEY = "campaignId";
	private static final String MOCA_EXPERIENCE_CONFIG_KEY = "config";
	
	private static final String MOCA_EXPERIENCE_SEGMENT_ID_KEY = "segmentId";
	private static final String MOCA_EXPERIENCE_CREATED_AT = "createdAt";
	private String _id;
	private String _name;
	private String _caption;
	private boolean _enabled;
	private String _campaignId;
	private Campaign _campaign;
	private Trigger _trigger;
	private Action _action;
	private ExperienceRepeat _repeat;
	private Segment _segment;
	private long _createdAt;

	/**
	 * This only means something for the Never repeat: it reads the persisted once-flag with a
	 * default of false. An experience that never fired, or that repeats, therefore reports false.
	 */
	public boolean exactlyOnceFired() {
		if (isExactlyOnce()) {
			Context ctx = MOCA.getApplication();
			String key = getExperienceKey();
			return AndroidUtils.getSharedPreference(ctx, key, false);
		}
		return false;
	}
	
	/**
	 * The last firing is stored as epoch milliseconds. The default -1, or any negative value,
	 * means there is no record and yields null, which tryReset treats as not resettable.
	 */
	private Date loadLastFiredAt() {
		Context ctx = MOCA.getApplication();
		String key = getLastFiredAtKeyKey();
		long lastDt = AndroidUtils.getSharedLongPreference(ctx, key, -1);
		return lastDt < 0 ? null : new Date(lastDt);
	}

	public boolean isFired() {
		return _fired;
	}
	
	/**
	 * Clears both the in-memory state and the persisted records. The once-flag is written only for
	 * Never experiences, while the last-fired key is cleared for every experience.
	 */
	public void resetFired() {
		_fired = false;
		_firedAt = null;
		Context ctx = MOCA.getApplication();
		
		if (isExactlyOnce()) {
			String key = getExperienceKey();
			AndroidUtils.putSharedPreference(ctx, key, false);
		}
		String key = getLastFiredAtKeyKey();
		AndroidUtils.putSharedLongPreference(ctx, key, null);
	}
	
	/**
	 * The campaign time check runs before tryReset, so a repeat interval can only be cleared while
	 * the campaign is active, and tryReset is skipped for Never, so a once-fired experience stays
	 * blocked. _fired and _firedAt change only when the trigger holds, the segment accepts and the
	 * action reports it fired; otherwise the method returns false with the state untouched.
	 * _campaign, _trigger and _action must be set, as fromJson does.
	 */
	public boolean evaluateWithTime(Date date, ActionHandler listener) {
		boolean result = false;
		if (!_enabled || !_campaign.evaluateWithTime(date)) {
			result = false;
			
		} else if (_fired && (isExactlyOnce() || !tryReset(date))) {
			result = false;
			
		} else if (_trigger.evaluateWithTime(date)) {
			// The segment is evaluated before the action, so a rejecting segment stops the action
			// from being fired at all.
			if (acceptSegment() && _action.fire(Situation.Proximity, listener)) {
				_fired = true;
				_firedAt = date;
				afterFired();
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * With no segment every user is accepted. An exception during evaluation is logged and counted
	 * as a rejection rather than propagated.
	 */
	private boolean acceptSegment() {
		boolean result = false; 
		if (_segment == null) {
			result = true;
		}
		else {
			try {
				result = _segment.evaluate(new Evaluator());
			}
			catch (Exception e) {
				MLog.e("Segment evaluation error. Assume NO and continue.", e);
				result = false;
			}
		}
		
		return result;
	}

	/**
	 * Maps the repeat setting to an elapsed-time test against _firedAt: minute and hour settings
	 * compare exact seconds, while day, week and month settings use the MOCAUtils distance
	 * helpers. Returns false when the experience is disabled, when no firing time is known, or for
	 * Never. Immediately returns true without clearing _fired, which is still enough for
	 * evaluateWithTime to go on to the trigger.
	 */
	private boolean tryReset(Date date) {
		boolean result = false;
		if (_enabled) {
			if (_firedAt == null) {
			}
			else {
				switch (_repeat) {
				case Never:
					result = false;
					break;
				
				case Immediately:
					result = true;
					break;
				case After1Minute:
					// The seconds are turned into milliseconds in the helper; for example, a
					// firing at t ms becomes resettable at t + 60000 ms.
					result = resetFiredIfLaterDate(date, 1 * 60);
					break;
				case After3Minutes:
					result = resetFiredIfLaterDate(date, 3 * 60);
					break;
				case After5Minutes:
					result = resetFiredIfLaterDate(date, 5 * 60);
					break;
				case After15Minutes:
					result = resetFiredIfLaterDate(date, 15 * 60);
					break;
				case After30Minutes:
					result = resetFiredIfLaterDate(date, 30 * 60);
					break;
				case After1Hour:
					result = resetFiredIfLaterDate(date, 1 * 60 * 60);
					break;
				case After2Hours:
					result = resetFiredIfLaterDate(date, 2 * 60 * 60);
					break;
				case After4Hours:
					result = resetFiredIfLaterDate(date, 4 * 60 * 60);
					break;
				case After8Hours:
					result = resetFiredIfLaterDate(date, 8 * 60 * 60);
					break;
				case After12Hours:
					result = resetFiredIfLaterDate(date, 12 * 60 * 60);
					break;
				case After24Hours:
					result = resetFiredIfLaterDate(date, 24 * 60 * 60);
					break;
					
				case After1Day:
					result = resetFiredIfLaterDateWithDays(date, 1);
					break;
				case After2Days:
					result = resetFiredIfLaterDateWithDays(date, 2);
					break;
				case After3Days:
					result = resetFiredIfLaterDateWithDays(date, 3);
					break;
				case After5Days:
					result = resetFiredIfLaterDateWithDays(date, 5);
					break;
					
				case After1Week:
					result = resetFiredIfLaterDateWithWeeks(date, 1);
					break;
				case After2Weeks:
					result = resetFiredIfLaterDateWithWeeks(date, 2);
					break;
					
				case After1Month:
					result = resetFiredIfLaterDateWithMonths(date, 1);
					break;

				case After2Months:
					result = resetFiredIfLaterDateWithMonths(date, 2);
					break;
				
				default:
					MLog.w("Experience repeat frequency not supported " + _repeat );
					result = false;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Example: a firing at 10:00:00 with 300 seconds gives a repeat time of 10:05:00, and a call
	 * at exactly 10:05:00 passes because the test is >=. The multiplication is done in long
	 * because seconds is long.
	 */
	private boolean resetFiredIfLaterDate(Date dt, long seconds) {
		boolean result = false;
		if (_firedAt != null) {
			long repeatDt = _firedAt.getTime() + (1000 * seconds);
			if (dt.getTime() >= repeatDt) {
				_fired = false;
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * The distance comes from MOCAUtils.daysSinceEraBetween rather than from a millisecond
	 * difference, and the reset needs that count to reach at least days.
	 */
	private boolean resetFiredIfLaterDateWithDays(Date dt, long days) {
		boolean result = false;
		if (_firedAt != null) {
			if (MOCAUtils.daysSinceEraBetween(_firedAt, dt) >= days) {
				_fired = false;
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Same pattern as the day variant, with the week count taken from
	 * MOCAUtils.weeksSinceEraBetween.
	 */
	private boolean resetFiredIfLaterDateWithWeeks(Date dt, long weeks) {
		boolean result = false;
		if (_firedAt != null) {
			if (MOCAUtils.weeksSinceEraBetween(_firedAt, dt) >= weeks) {
				_fired = false;
				result = true;
			}
		}
		return result;
	}

	/**
	 * Same pattern again, with the month count taken from MOCAUtils.monthsSinceEraBetween.
	 */
	private boolean resetFiredIfLaterDateWithMonths(Date dt, long months) {
		boolean result = false;
		if (_firedAt != null) {
			if (MOCAUtils.monthsSinceEraBetween(_firedAt, dt) >= months) {
				_fired = false;
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Persists a firing: the once-flag only for Never, the timestamp for every firing, and then
	 * the campaign is informed. _firedAt must already be set, which evaluateWithTime does just
	 * before calling this.
	 */
	private void afterFired() {
		Context ctx = MOCA.getApplication();
		if (isExactlyOnce()) {
			String key = getExperienceKey();
			AndroidUtils.putSharedPreference(ctx, key, true);
		}
		
		String key = getLastFiredAtKeyKey();
		AndroidUtils.putSharedLongPreference(ctx, key, _firedAt.getTime());
		_campaign.afterFired(_firedAt);
	}
	
	/**
	 * Restores the fired state from preferences. _fired is true only for a Never experience that
	 * already fired, so repeating experiences start unfired but keep their last time for the
	 * interval checks.
	 */
	protected void checkFired() {
		_fired = exactlyOnceFired();
		_firedAt = loadLastFiredAt();
	}
	
	/**
	 * Both key formats embed the experience id, so ids must be unique and set before any
	 * preference is read or written.
	 */
	private static final String MOCA_EXPERIENCE_FIRE_EXACTLY_ONCE_KEY = "MOCA_EXPERIENCE_FIRE_ONCE/%s";
	private static final String MOCA_EXPERIENCE_LAST_FIRED_AT_KEY = "MOCA_EXPERIENCE_LAST_FIRED_AT/%s";
	/**
	 * Default value that the constructor assigns to _resetIntervalSeconds; it is exposed through
	 * that field's getter and setter.
	 */
	private static final int RESET_EXPERIENCE_INTERVAL_SECONDS = 20;
	
	private boolean _fired;
	private int _resetIntervalSeconds;
	private Date _firedAt;
	
	/**
	 * Protected; fromJson is the shown way to build a fully populated instance.
	 */
	protected Experience() { 
		_resetIntervalSeconds = RESET_EXPERIENCE_INTERVAL_SECONDS;
	}
	
	private String getExperienceKey() {
		return String.format(MOCA_EXPERIENCE_FIRE_EXACTLY_ONCE_KEY, 
				_id);
	}

	private String getLastFiredAtKeyKey() {
		return String.format(MOCA_EXPERIENCE_LAST_FIRED_AT_KEY, 
				_id);
	}
	
	
	public String getId() {
		return _id;
	}
	public void setId(String id) {
		_id = id;
	}
	
	public Segment getSegment() {
		return _segment;
	}
	protected void setSegment(Segment seg) {
		_segment = seg;
	}
	
	public String getName() {
		return _name;
	}
	public void setName(String name) {
		_name = name;
	}
	
	public String getCaption() {
		return _caption;
	}
	public void setCaption(String caption) {
		_caption = caption;
	}
	
	public String getCampaignId() {
		return _campaignId;
	}
	public void setCampaignId(String campaignId) {
		_campaignId = campaignId;
	}

	public Trigger getTrigger() {
		return _trigger;
	}
	public void setTrigger(Trigger trigger) {
		_trigger = trigger;
	}
	public Action getAction() {
		return _action;
	}
	public void setAction(Action action) {
		_action = action;
	}
	public boolean isEnabled() {
		return _enabled;
	}
	public void setEnabled(boolean enabled) {
		_enabled = enabled;
	}
	/**
	 * Exactly-once is derived from the repeat setting rather than stored separately, so a null
	 * repeat counts as not exactly-once.
	 */
	public boolean isExactlyOnce() {
		return _repeat == ExperienceRepeat.Never;
	}
	public int getResetIntervalSeconds() {
		return _resetIntervalSeconds;
	}
	public void setResetIntervalSeconds(int resetIntervalSeconds) {
		_resetIntervalSeconds = resetIntervalSeconds;
	}

	public Campaign getCampaign() {
		return _campaign;
	}
	
	public void setCampaign(Campaign c) {
		_campaign = c;
	}

	protected void setCreatedAt(long createdAt) {
		_createdAt = createdAt;
	}
	
	/**
	 * Reads id, createdAt, campaignId, config, trigger and action from the top level, with name,
	 * enabled, repeat and segmentId read inside config. Any missing required key throws
	 * JSONException through the getX calls. The campaign is whatever the resolver returns for the
	 * id, but a segment id that is present must resolve or parsing fails.
	 */
	public static Experience fromJson(JSONObject json, Resolver resolver) throws JSONException {
		Experience e = new Experience();
		String id = json.getString(MOCA_EXPERIENCE_ID_KEY);
		e.setId(id);
		
		long createdAt = json.getLong(MOCA_EXPERIENCE_CREATED_AT);
		e.setCreatedAt(createdAt);
		
		String campaignId = json.getString(MOCA_EXPERIENCE_CAMPAIGN_ID_KEY);
		e.setCampaignId(campaignId);
		Campaign c = resolver.getCampaignById(campaignId);
		e.setCampaign(c);
				
		JSONObject cfgObj = json.getJSONObject(MOCA_EXPERIENCE_CONFIG_KEY);
		String name = cfgObj.getString(MOCA_EXPERIENCE_NAME_KEY);
		e.setName(name);
		
		boolean enabled = cfgObj.getBoolean(MOCA_EXPERIENCE_ENABLED_KEY);
		e.setEnabled(enabled);
		
		// A repeat string takes priority. Without it, the exactlyOnce boolean chooses the repeat,
		// so exactlyOnce false becomes a one-minute repeat. An unknown repeat string falls back to
		// Never inside fromString.
		String repeatStr = cfgObj.optString(MOCA_EXPERIENCE_REPEAT_KEY, null);
		if (repeatStr != null) {
			e.setRepeat(ExperienceRepeat.fromString(repeatStr));
		}
		else {
			boolean isOnce = cfgObj.getBoolean(MOCA_EXPERIENCE_EXACTLY_ONCE_KEY);
			e.setRepeat(isOnce ? ExperienceRepeat.Never : ExperienceRepeat.After1Minute);
		}
		
		String segmentId = cfgObj.optString(MOCA_EXPERIENCE_SEGMENT_ID_KEY, null);
		// The literal string "null" is handled like an absent key, leaving the segment unset so
		// every user is accepted.
		if (segmentId == null || "null".equals(segmentId)) {
		}
		else {
			Segment seg = resolver.getSegmentById(segmentId);
			if (seg == null) {
				throw new JSONException("Invalid segment id " + segmentId);
			}
			e.setSegment(seg);
		}
		
		JSONObject triggerObj = json.getJSONObject(MOCA_EXPERIENCE_TRIGGER_KEY);
		Trigger trigger = TriggerFactory.triggerFromJson(triggerObj, resolver);
		e.setTrigger(trigger);
		
		JSONObject actionObj = json.getJSONObject(MOCA_EXPERIENCE_ACTION_KEY);
		Action action = ActionFactory.actionFromJson(actionObj);
		// The action gets a back-reference to this experience before it is stored.
		action.assignExperience(e);
		e.setAction(action);
		
		// Must come last, after setId and setRepeat, since the preference keys and the once check
		// use them.
		e.checkFired();
		
		return e;
	}
	
	public void print(PrintStream ps) {
		print(ps, 0);
	}
	
	public void print(PrintStream ps, int indent) {
		ps.print("Experience " + _id);
	}
	
	 @Override
	public String toString() {
        return "MOCAExperience { " + getName() + " }";
    }

	public ExperienceRepeat getRepeat() {
		return _repeat;
	}

	public void setRepeat(ExperienceRepeat repeat) {
		_repeat = repeat;
	}

}
