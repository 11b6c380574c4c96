package app.gaia;

/**
 * Always calls scanForDevices with the fixed argument 2 when run.
 */
class DeferredStateTask implements Runnable {
	final GaiaManager owner;
	
	DeferredStateTask(GaiaManager manager) {
		owner = manager;
	}

	@Override
	public void run() {
		owner.scanForDevices(2);		
	}
}
