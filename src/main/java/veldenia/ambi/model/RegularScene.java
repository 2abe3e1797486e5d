/*
 * Scene holding a list of members, each a unit paired with a state, plus a list of sensor units
 * and daylight settings chosen by a DaylightMode. loadFromJson and toJson carry the data to and
 * from JSON, and the daylight fields are written and read only when the mode is not
 * DaylightModeNone, with clampValues run after such a load. Several Scene2 getters and setters
 * expose these fields under other names, e.g. getDuration gives lux, setDelay sets
 * circadianProfile and getDurationMs gives fadeTime.
 */
package veldenia.ambi.model;

import java.util.ArrayList;
import java.util.List;

import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegularScene extends Scene2 {

	private Graph graph;
	/**
	 * Reported by isLocked, while useLinkedSensors is reported by isReadOnly.
	 */
	private boolean useFullDimRange;
	private boolean useLinkedSensors;
	private int lux;
	private int onLux;
	private int offLux;
	private float changeRate;
	private float tolerance;
	private int circadianProfile;
	private float minLevel;

	private int fadeTime;

	private DaylightMode mode;
	
	private List<SceneMember> members;

	/**
	 * Final, so loadSensors and copyFrom clear and refill it in place, and getFixtures hands out
	 * this same list.
	 */
	private final List<Unit> sensors;
	
	/**
	 * clampValues is applied to the still-zero numeric fields before minLevel and fadeTime are set
	 * to 10.
	 */
	public RegularScene(Network2 network, Domain casa) {
		super(network, casa);
		type = SceneType.SceneTypeRegular;
		members = new ArrayList<SceneMember>();
		sensors = new ArrayList<Unit>();
		useLinkedSensors = false;
		mode = DaylightMode.DaylightModeNone;
		clampValues();
		minLevel = 10;
		fadeTime = 10;
	}

	/**
	 * Clears first, so a null or missing array leaves no members; entries for which
	 * SceneMember.fromJson returns null are skipped.
	 */
	private void loadMembers(JSONArray array) {
		members.clear();
		if (array != null) {
			for (int i = 0; i < array.length(); ++i) {
				SceneMember  member = SceneMember.fromJson(array.optJSONObject(i), network);
				if (member != null) {
					members.add(member);
				}
			}
		}
	}

	/**
	 * Each entry is a device id looked up in this scene's network; ids with no unit there are
	 * dropped, and optInt reads non-numeric entries as 0.
	 */
	private void loadSensors(JSONArray array) {
		sensors.clear();
		if (array != null) {
			for (int i = 0; i < array.length(); ++i) {
				Unit fixture = network.findUnitById(array.optInt(i));
				if (fixture != null) {
					sensors.add(fixture);
				}
			}
		}
	}
	
	private JSONArray sensorsToJson() {
		JSONArray result = new JSONArray();
		for (Unit fixture : sensors) {
			result.put(fixture.getDeviceId());
		}
		return result;
	}
	
	private JSONArray membersToJson(boolean forExport) {
		JSONArray result = new JSONArray();

		for (SceneMember sceneAction : members) {
			JSONObject jsonUnit = sceneAction.toJson(forExport);
			result.put(jsonUnit);
		}

		return result;
	}

	@Override
	public Graph getUnitGroup() {
		return graph;
	}

	@Override
	public int getDuration() {
		return lux;
	}

	@Override
	public List<SceneMember> getMembers() {
        // Returns a new list each call, so onFixtureChanged and onConfigured can loop over it
        // while removing from members.
        return new ArrayList<>(members);
	}

	@Override
	public float getBrightness2() {
		return minLevel;
	}

	@Override
	public DaylightMode getOwner() {
		return mode;
	}

	@Override
	public int getDelay() {
		return offLux;
	}

	@Override
	public int getTransition() {
		return onLux;
	}

	@Override
	public List<Unit> getFixtures() {
		return sensors;
	}

	@Override
	public List<SceneMember> getActions() {
		ArrayList<SceneMember> actionList = new ArrayList<SceneMember>();
		// With an id of 0 or less the result is empty; otherwise every network of the site, this
		// scene's own included, adds the getSceneActions list of its scene with that id.
		int sceneId = getSiteSceneId();
		if (sceneId > 0) {
			// Gather the scene actions from all networks.
			for (Network2 net : network.getSiteObject().getNetworks()) {
				Scene2 sceneInNet = net.findSceneByGroup(sceneId);
				if (sceneInNet != null) {
					actionList.addAll(sceneInNet.getSceneActions());
				}
			}
		}
		return actionList;
	}

	@Override
	public float getLevel2() {
		return tolerance;
	}

	public void setGraph(Graph graph2) {
		graph = graph2;
	}

	public void setMode(DaylightMode mode2) {
		mode = mode2;
	}

	@Override
	public void onFixtureAdded(Unit fixture) {
		// Members are matched by unit identity; a unit already present only has its stored state
		// updated when it differs, otherwise a new member takes the unit's current state.
		if (fixture == null) {
			return;
		}
		
		for (SceneMember member : members) {
			if (member.getFixture() == fixture) {
				// Already added.
				if (!UiUtils.areEqual(member.getState(), fixture.getState())) {
					member.setState(fixture.getState());
				}
				return;
			}
		}
		
		SceneMember member = new SceneMember(fixture, fixture.getState());
		members.add(member);
	}

	public void putMember(SceneMember fromMember) {
		// An existing member for the same unit keeps its object and takes only the state; a new
		// unit's member is stored as given, not copied.
		SceneMember exisitingMember = findMember(fromMember.getFixture());
		if (exisitingMember != null) {
			exisitingMember.setState(fromMember.getState());
		}
		else {
			members.add(fromMember);
		}
	}
	
	@Override
	public JSONObject toJson(boolean forExport) {
		// The graph is written only for the open-loop and pass-through modes; pass-through writes
		// a scaled copy, so a stored 40 goes out as 102 while the graph in memory stays unchanged.
		JSONObject result = super.toJson(forExport);

		try {
			result.put("units", membersToJson(forExport));
			result.put("mode", mode.ordinal());

			if (mode != DaylightMode.DaylightModeNone) {
				result.put("sensors", sensorsToJson());
				result.put("useLinkedSensors", useLinkedSensors);
				result.put("useFullDimRange", useFullDimRange);
				
				result.put("lux", lux);
				result.put("onLux", onLux);
				result.put("offLux", offLux);
				result.put("fadeTime", fadeTime);	
				result.put("tolerance", tolerance);
				result.put("changeRate", changeRate);
				result.put("minLevel", minLevel);
				
				if (graph != null) {
					if (mode == DaylightMode.DaylightModeOpenLoop
						|| mode == DaylightMode.DaylightModePassThrough) {
						Graph outputGraph = graph;
					
						if (mode == DaylightMode.DaylightModePassThrough) {
							outputGraph = graph.copy();
							outputGraph.scale(2.55f);
						}
						result.put("graph", outputGraph.toJson());
					}
				}
			}
			
			result.put("circadianProfile", circadianProfile);
		}
		catch (JSONException e) {
			// The error is logged and the partly filled object is still returned.
			CasaLog.error("failed to export scene " + this, e);
		}
		return result;
	}

	@Override
	public void loadFromJson(JSONObject json) {
		super.loadFromJson(json);

		JSONArray jsonUnits = json.optJSONArray("units");
		loadMembers(jsonUnits);

		// A missing mode key is read as 0 by optInt before fromIndex maps it.
		mode = DaylightMode.fromIndex(json.optInt("mode"));

		// With DaylightModeNone the daylight fields and graph keep whatever values they held
		// before this load.
		if (mode != DaylightMode.DaylightModeNone) {
			JSONArray jsonSensors = json.optJSONArray("sensors");
			loadSensors(jsonSensors);
			
			useLinkedSensors = json.optBoolean("useLinkedSensors");
			useFullDimRange = json.optBoolean("useFullDimRange");
			
			changeRate = (float) json.optDouble("changeRate", 2.5f);
			
			lux = json.optInt("lux", 500);
			// onLux and offLux default to 0 here and then pass through clampValues below.
			onLux = json.optInt("onLux");
			offLux = json.optInt("offLux");
			fadeTime = json.optInt("fadeTime", 10);
			tolerance = (float) json.optDouble("tolerance", 15);
			minLevel = (float) json.optDouble("minLevel", 10);

			if (mode == DaylightMode.DaylightModeOpenLoop
				|| mode == DaylightMode.DaylightModePassThrough) {
				graph = Graph.fromJson(json.optJSONObject("graph"));

				// A stored 255 becomes 100.
				if (mode == DaylightMode.DaylightModePassThrough && graph != null) {
					// Scale from 0-255 to 0-100.
					graph.scale(0.39215687f);
				}
			}
			
			clampValues();
		}
		
		// Read whatever the mode, matching toJson, which writes it in every case.
		circadianProfile = json.optInt("circadianProfile");
	}

	@Override
	public boolean isFixtureUsed(Unit fixture) {
		for (SceneMember sceneAction : members) {
			if (sceneAction.getFixture() == fixture) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isActive() {
		return false;
	}

	@Override
	public SceneType getType2() {
		return SceneType.SceneTypeRegular;
	}

	@Override
	public void setDelay(int circadianProfile) {
		this.circadianProfile = circadianProfile;
	}

	@Override
	public void onFixtureRemoved(Unit fixture) {
		// Only a unit that is a member counts: its member is removed through onFixtureChanged and
		// the revision bumped, while a non-member changes nothing.
		if (getUnits().contains(fixture)) {
			onFixtureChanged(fixture);
			bumpRevision();
		}
	}

	@Override
	public void copyFrom(Scene2 fromScene) {
		// fromScene must be a RegularScene or the cast throws ClassCastException. members becomes
		// the list from fromScene.getSceneActions, while sensors keeps its own list and takes the
		// same Unit references; the graph goes through Graph.copy and a null graph stays null.
		super.copyFrom(fromScene);

		RegularScene fromRegularCenne = ((RegularScene) fromScene);

		members = fromScene.getSceneActions();
		
		sensors.clear();
		sensors.addAll(fromRegularCenne.sensors);
		useLinkedSensors = fromRegularCenne.useLinkedSensors;
		mode = fromRegularCenne.mode;

		lux = fromRegularCenne.lux;
		onLux = fromRegularCenne.onLux;
		offLux = fromRegularCenne.offLux;
		fadeTime = fromRegularCenne.fadeTime;
		changeRate = fromRegularCenne.changeRate;
		tolerance = fromRegularCenne.tolerance;
		minLevel = fromRegularCenne.minLevel;
		
		if (fromRegularCenne.graph != null) {
			graph = fromRegularCenne.graph.copy();
		}
		else {
			graph = null;
		}
		
		useFullDimRange = fromRegularCenne.useFullDimRange;
		
		circadianProfile = fromRegularCenne.circadianProfile;
	}

	@Override
	public void onFixtureChanged(Unit fixture) {
		// Walks a copy from getMembers while counting, so the index matches the live members list;
		// only the first member for the unit is removed, and the loop stops before the two lists
		// could differ.
		int memberIndex = 0;
		for (SceneMember sceneAction : getMembers()) {
			if (sceneAction.getFixture() == fixture) {
				members.remove(memberIndex);
				break;
			}
			++memberIndex;
		}
	}

	@Override
	public boolean isLocked() {
		return useFullDimRange;
	}
	
	public SceneMember findMember(Unit fixture) {
		for (SceneMember sceneAction : members) {
			if (sceneAction.getFixture() == fixture) {
				return sceneAction;
			}
		}
		return null;
	}

	@Override
	public boolean isReadOnly() {
		return useLinkedSensors;
	}

	public void setChangeRate(float change) {
		changeRate = change;
	}

	public void setColor(int transitionTime) {
		fadeTime = transitionTime;
	}

	@Override
	public void copyAndRefresh(Scene2 source) {
		// After the base copy, onConfigured drops members from other networks, then every other
		// scene in the same network that dependsOn this one has its revision bumped; with no
		// network that step is skipped.
		super.copyAndRefresh(source);

		onConfigured();

		// Inform any scenes that depend on this scene.
		Network2 myNetwork = getNetwork();

		if (myNetwork != null) {
			for (Scene2 maybeDependant : myNetwork.getSceneList()) {
				if (maybeDependant != this && maybeDependant.dependsOn(this)) {
					maybeDependant.bumpRevision();
				}
			}
		}
	}

	public void clampValues() {
		// Ranges: changeRate 0.2 to 10, minLevel 0 to 100, the three lux values 10 to 1500,
		// tolerance 1 to 30. Then onLux is kept no higher than offLux by swapping, e.g. 800 and
		// 300 become 300 and 800.
		changeRate = UiUtils.clamp(changeRate, .2f, 10, 2.5f);
		minLevel = UiUtils.clamp(minLevel, 0, 100, 10);

		lux = (int) UiUtils.clamp(lux, 10, 1500, 500);
		onLux = (int) UiUtils.clamp(onLux, 10, 1500, 500);
		offLux = (int) UiUtils.clamp(offLux, 10, 1500, 500);

		tolerance = UiUtils.clamp(tolerance, 1, 30, 15);
		
		if (onLux > offLux) {
			int tmp = onLux;
			onLux = offLux;
			offLux = tmp;
		}
	}

	public void setMinLevel(float minLevel2) {
		minLevel = minLevel2;
	}

	public void setLux(int lux2) {
		lux = lux2;
	}

	public void setEnabled(boolean dimRange) {
		useFullDimRange = dimRange;
	}

	@Override
	public List<Unit> getUnits() {
		List<Unit> result = new ArrayList<Unit>();
		for (SceneMember member : members) {
			result.add(member.getFixture());
		}
		return result;
	}

	public void setTolerance(float tolerance2) {
		tolerance = tolerance2;
	}

	public void setOffLux(int offLux2) {
		offLux = offLux2;
	}

	public void setUseLinkedSensors(boolean use) {
		useLinkedSensors = use;
	}

	public void setOnLux(int onLux2) {
		onLux = onLux2;
	}

	@Override
	public void onStateChanged() {
		// Pushes each member's stored state to its unit, with null as the second argument of
		// applyState.
		for (SceneMember member : members) {
			member.getFixture().applyState(member.getState(), null);
		}
	}

	@Override
	public float getOpacity() {
		return changeRate;
	}

	@Override
	public int getPriority() {
		return circadianProfile;
	}

	@Override
	public void onConfigured() {
		// Drop members whose unit belongs to another network.
		for (SceneMember member : getMembers()) {
			if (member.getFixture().getOwner() != network) {
				members.remove(member);
			}
		}
	}
	
	@Override
    public String toString() {
    	return "RegularScene: " + super.toString() + " members=" + members.size() +
    		" sensors=" + sensors.size() + " mode=" + mode + " uselinked=" + useLinkedSensors + 
    		" circadianP=" + circadianProfile;
    }

	@Override
	public Scene2 getParentScene() {
		// Builds a new RegularScene for the same network and domain through copyFrom, so it shares
		// the sensor units but holds its own member copies.
		RegularScene parentScene = new RegularScene(getNetwork(), domain);
		parentScene.copyFrom(this);
		return parentScene;
	}

	@Override
	public List<SceneMember> getSceneActions() {
		// Each member goes through SceneMember.copy into a new list.
		ArrayList<SceneMember> memberCopies = new ArrayList<SceneMember>();
		for(SceneMember m : members) {
			memberCopies.add(m.copy());
		}

		return memberCopies;
	}

	@Override
	public int getDurationMs() {
		return fadeTime;
	}

}
