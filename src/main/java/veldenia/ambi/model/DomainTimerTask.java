/*
 * Timer task that polls the domain's networks on each run while domain.refreshTask is set.
 */
package veldenia.ambi.model;

import java.util.TimerTask;

class DomainTimerTask extends TimerTask {
	
	final Domain domain;
	
	DomainTimerTask(Domain domain) {
		this.domain = domain;
	}
	
	@Override 
	public void run() {
		if (domain.refreshTask != null) {
			domain.pollNetworks();
		}
	}

}
