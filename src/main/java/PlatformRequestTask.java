final class PlatformRequestTask implements Runnable {
	public final void run() {
		try {
			if (GameApp.instance.platformRequest(ErrorAlert.message)) {
				ErrorAlert.setExitRequested(true);
			} else {
				ErrorAlert.setExitRequested(false);
			}
		} catch (Exception ex) {
			ErrorAlert.setExitRequested(false);
		}
	}
}
