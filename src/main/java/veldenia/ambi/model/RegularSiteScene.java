package veldenia.ambi.model;

// This represents a site-wide scene that unifies all networks within the site.

public class RegularSiteScene extends RegularScene {
	
	private final Site site;

	/**
	 * This scene has no network. It belongs to the site as a whole.
	 */
	public RegularSiteScene(Site site, int sceneId, Domain domain) {
		super(null, domain);
		this.site = site;
		this.siteSceneId = sceneId; 		
		
	}

	@Override
	public void apply() {
		applyToMembers();
	}

	@Override
	public Site getSiteGroup() {
		return site;
	}

	@Override
	public void addOrUpdate(Scene2 scene) {
		// Take over the configuration, then push it to the scene in every network of the site.
		copyAndRefresh(scene);
		
		Site siteObject = getSiteGroup();
		
		int sceneId = getSiteSceneId();
		// Site scene id 0 means no id has been assigned yet. An id is taken only once, on the
		// first call.
		if (sceneId == 0) {
			// First instance, grab a new scene id.
			sceneId = siteObject.nextSceneId();
			siteSceneId = sceneId;
		}
		
		for (Network2 net : siteObject.getNetworks()) {
			Scene2 sceneInNet = net.findSceneByGroup(getSiteSceneId());
			// Networks without the scene get a new copy added under the site id. The others are
			// updated in place.
			if (sceneInNet == null) {
				RegularScene sceneCopy = new RegularScene(net, domain);
				sceneCopy.copyFrom(this);
				
				net.addScene(sceneCopy, siteSceneId, true);
			}
			else {
				// Ordinary way of updating.
				sceneInNet.copyAndRefresh(this);
			}
		}
	}

	@Override
	public int getSceneCount(Network2 network) {
		int count = 0;
		for (SceneMember member : getMembers()) {
			if (member.getFixture().getOwner() == network) {
				++count;
			}
		}
		return count;
	}

	@Override
	public boolean isEnabled() {
		return isAnySiblingEnabled();
	}

	@Override
	public boolean isActive() {
		return false;
	}

	@Override
	public void copyFrom(Scene2 fromScene) {
		super.copyFrom(fromScene);

		// this is the site scene and its not attached to one specific network
		this.network = null;
	}

	@Override
	public void setBrightness(float value) {
		applyBrightnessToScenes(value);
	}

	@Override
	public void onSceneChanged(Scene2 fromScene) {
		
		// Merges copies through putMember, so no member objects are shared with the network scene.
		// Members missing from fromScene are kept.
		if (fromScene instanceof RegularScene) {
			RegularScene regularScene = (RegularScene) fromScene;
			for (SceneMember member : regularScene.getMembers()) {
				// Pick the new set of members.
				putMember(member.copy());
			}
		}

	}

	@Override
	public void updateEnabled() {
	}

	@Override
	public void onConfigured() {
	}	
	
	@Override
    public String toString() {
    	return "RegularSiteScene: " + super.toString() + " site=" + site.getName();
    }

	@Override
	public Scene2 getParentScene() {
		RegularSiteScene parentScene = new RegularSiteScene(site, getSiteSceneId(), domain);
		parentScene.copyFrom(this);
		return parentScene;
	}

}
