/*
 * A scene whose content is a list of SceneCondition objects rather than active units. The list
 * itself is changed only while holding its own lock, and readers take a snapshot through
 * getConditions, so iteration never holds that lock. Conditions round-trip through JSON under the
 * "conditions" key, are replaced wholesale in copyFrom, and have their scene references re-pointed
 * in onConfigured through the network's group lookup. The unit list and action targets are both
 * derived from the scenes that the conditions reference.
 */
package veldenia.ambi.model;

import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConditionalScene extends Scene2 {
	
	/**
	 * Every add, remove, clear and bulk replace synchronizes on this list.
	 */
	private final List<SceneCondition> conditions;

	public ConditionalScene(Network2 network, Domain domain) {
		super(network, domain);		
		type = SceneType.SceneTypeConditional;
		this.conditions = UiUtils.newList();
	}
	
	@Override
	public void onConditionAdded(SceneCondition condition) {
		if (condition == null) {
			return;
		}
		synchronized (conditions) {
			conditions.add(condition);
		}
	}

	@Override
	public JSONObject toJson(boolean complete) {
		JSONObject result = super.toJson(complete);
		
		JSONArray conditions = new JSONArray();
		// Iterates a snapshot, so concurrent adds or removes don't disturb the export.
		for (SceneCondition cond: getConditions()) {
			JSONObject obj = cond.toJson();
			conditions.put(obj);
		}
		
		try {
			// If put fails, the error is logged and the base scene JSON is still returned without
			// conditions.
			result.put("conditions", conditions);
		} catch (JSONException e) {
			CasaLog.error(this + " export failed " + e, e);
		}
		
		return result;
	}

	@Override
	public void onConditionRemoved(SceneCondition condition) {
	
		if (condition == null) {
			return;
		}

		synchronized (conditions) {
			conditions.remove(condition);
		}	
	}

	@Override
	public void loadFromJson(JSONObject data) {
		// The null check comes before super.loadFromJson, so a null payload leaves both the base
		// fields and the conditions untouched.
		if (data == null) {
			return;
		}
		super.loadFromJson(data);
		
		synchronized (conditions) {
			// Existing conditions are discarded first, so a missing or empty array leaves the
			// scene with no conditions.
			conditions.clear();
			JSONArray list = data.optJSONArray("conditions");
			
			if (list != null && list.length() > 0) {
				for (int i = 0; i < list.length(); i++) {
					JSONObject obj = list.optJSONObject(i);
					conditions.add(SceneCondition.fromJson(domain.getCasa(), obj));
				}
			}
		}
	}

	@Override
	public boolean dependsOn(Scene2 scene) {
		// Returns true at the first condition that references the scene, scanning a snapshot.
		for (SceneCondition cond: getConditions()) {
			if (cond.containsScene(scene)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Conditional scenes are not "active"
	 */
	@Override
	public boolean isActive() {
		return false;
	}

	@Override
	public SceneType getType2() {
		return SceneType.SceneTypeConditional;
	}
	
	@Override
	public void copyFrom(Scene2 oldScene) {
		super.copyFrom(oldScene);
		synchronized (conditions) {
			// Clearing first means repeated copies replace the conditions instead of accumulating
			// them.
			conditions.clear();
			conditions.addAll(SceneCondition.copyAll(oldScene.getConditions()));
		}
	}

	@Override
	public void onSceneRemoved(Scene2 removedScene) {
		// Each condition drops its own references to the removed scene; the condition list itself
		// keeps the same entries.
		for (SceneCondition cond: getConditions()) {
			cond.removeScene(removedScene);
		}
	}

	@Override
	public void copyAndRefresh(Scene2 source) {
		super.copyAndRefresh(source);
		
		// Only a scene with a positive site scene id re-resolves its references; 0 or a negative
		// id skips it.
		if (getSiteSceneId() > 0) {
			onConfigured();
		}
	}

	/**
	 * Seeds two conditions at 08:00 and 18:00 on every day in ALL_DAYS_MASK by editing the
	 * ScheduleTime each new SceneCondition already holds, and adds both through onConditionAdded
	 * so the list lock is taken.
	 */
	public void addDefaultConditions() {
		// 8 AM
		SceneCondition condition = new SceneCondition(domain.getCasa());
		ScheduleTime time = condition.getTime();
		time.setDateType(DateType.DateTypeWeekdays);
		time.setWeekdays(ScheduleTime.ALL_DAYS_MASK);
		time.setHour(8);
		time.setMinute(0);
		onConditionAdded(condition);

		// 6 PM
		condition = new SceneCondition(domain.getCasa());
		time = condition.getTime();
		time.setDateType(DateType.DateTypeWeekdays);
		time.setWeekdays(ScheduleTime.ALL_DAYS_MASK);
		time.setHour(18);
		time.setMinute(0);
		onConditionAdded(condition);
	}

	@Override
	public List<Unit> getUnits() {
		// The units of all scenes referenced by the conditions
		List<Unit> units = new ArrayList<>();
		for (SceneCondition condition: getConditions()) {
			for (SceneRef ref: condition.getConditionList()) {
				Scene2 scene = ref.getScene();
				if (scene == null) {
					continue;
				}
				for (Unit unit: scene.getUnits()) {
					// The contains check keeps the result free of duplicates when referenced
					// scenes share units; for example, scenes {u1,u2} and {u2,u3} yield [u1,u2,u3]
					// in first-seen order.
					if (!units.contains(unit)) {
						units.add(unit);
					}
				}
			}
		}
		return units;
	}

	@Override
	public void onConfigured() {
		
		// Re-resolve referenced scenes that have a site scene id through the network
		for (SceneCondition condition: getConditions()) {
			for (SceneRef ref: condition.getConditionList()) {
				Scene2 scene = ref.getScene();
				if (scene == null) {
					continue;
				}
				
				// References whose scene has no positive site scene id keep their current scene.
				if (scene.getSiteSceneId() <= 0) {
					continue;
				}
				
				Scene2 groupScene = getNetwork().findSceneByGroup(scene.getSiteSceneId());
				
				// Each remaining ref is re-pointed to the scene the network finds for that site
				// scene id.
				ref.setScene(groupScene);
			}
		}
	}

	@Override
	public List<ActionTarget> getScenes() {
		List<ActionTarget> conditions = new ArrayList<>();
		for (SceneCondition cond: getConditions()) {
			for (SceneRef ref: cond.getConditionList()) {
				// Each ref is tagged with its owning condition before being exposed in the flat
				// list, and each condition's refs are followed by its default condition.
				ref.setOwner(cond);
				conditions.add(ref);
			}
			conditions.add(cond.getDefaultCondition());
		}
		return conditions;
	}

	@Override
	public List<SceneCondition> getConditions() {
		// The copy is taken under the lock, so callers can iterate it while other threads change
		// the real list.
		synchronized (conditions) {
			return new ArrayList<>(conditions);
		}
	}

	@Override
	public Scene2 getParentScene() {
		// Builds a separate scene with the same network and domain and copies this one into it, so
		// the caller gets a new object rather than this.
		ConditionalScene parent = new ConditionalScene(network, domain);
		parent.copyFrom(this);
		return parent;
	}

	@Override
	public void onDestroy() {
		// On destroy, each condition applies itself to the network through applyToNetwork.
		for (SceneCondition condition: getConditions()) {
			condition.applyToNetwork(getNetwork());
		}
	}

}
