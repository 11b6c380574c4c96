package app.gaia;

/**
 * Stops the running device scan.
 */
class ScanTimeout implements Runnable {
	final GaiaManager owner;
	
	ScanTimeout(GaiaManager manager) {
		owner = manager;
	}
	
	@Override
	public void run() {
		// Always passes true. The flag is interpreted by GaiaManager.
		owner.stopScanning(true);	
	}
}
