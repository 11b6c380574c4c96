/*
 * Wraps a scan request on one GaiaManager as a Runnable, so it can be posted or run later.
 */
package app.gaia;

/**
 * Always calls scanForDevices with the fixed argument 2 when run.
 */
class ScanRestart implements Runnable {
	final GaiaManager owner;
	
	ScanRestart(GaiaManager manager) {
		owner = manager;
	}

	@Override
	public void run() {
		owner.scanForDevices(2);		
	}
}
