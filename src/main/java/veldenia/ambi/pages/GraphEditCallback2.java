/*
 * Stores a newly returned graph object as the page curve and scene graph, then redraws the page
 * graph every time, even when the same object comes back.
 */
package veldenia.ambi.pages;

import veldenia.ambi.model.Graph;
import veldenia.ambi.util.CasaLog;

class GraphEditCallback2 implements GraphEditCallback
{
	final SceneDaylightSettingsPage page;
	GraphEditCallback2(SceneDaylightSettingsPage container){
		page = container;
	}
	@Override
	public void onGraphEditDone(Graph done)
	{
		CasaLog.info("done graphediting " + done);
		if (done != page.curve)
		{
			page.curve = done;
			page.scene.setGraph( done);
		}
		page.updateGraph();

	}
}
