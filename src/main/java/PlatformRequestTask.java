/**
 * Runnable that asks the MIDlet to open ErrorAlert.url. It requests exit and sends command 4100
 * only when the call returns true, and clears the flag otherwise, including on any exception.
 */
final class PlatformRequestTask implements Runnable {
	public final void run() {
		try {
			if (GameApp.instance.platformRequest(ErrorAlert.url)) {
				ErrorAlert.setExitRequested(true);
				GameApp.handleCommand(4100, 0);
			} else {
				ErrorAlert.setExitRequested(false);
			}
		} catch (Exception ex) {
			ErrorAlert.setExitRequested(false);
		}
	}
}
