package veldenia.ambi.pages;

class StatusResetTask implements Runnable {
	
	final HueResultCallback outer;
	final boolean   reset;
	final String message;
	
	StatusResetTask(HueResultCallback outer, boolean reset, String message) {
		
		this.outer   = outer;
		this.reset   = reset;
		this.message = message;
	}

	@Override
	public void run() {

		// Does nothing unless the bridge authenticated. Otherwise it stops the progress timer,
		// hides the bar and pairs with the bridge whose id came back.
		if (reset) {
			
			outer.owner.stopProgressTimer();
			outer.owner.progressBar.setAlpha(0);
			outer.owner.pairWithNetwork(message);
		}
	}
}
