/*
 * Installs itself once as the process-wide default uncaught-exception handler and keeps the
 * handler that was registered before. On a crash it asks the core to record the throwable's
 * toString text and then to flush. It then passes the crash on to the previous handler, or, when
 * there was none, pauses 400 ms and ends the process.
 */
package com.selmeno.dmhubsdk;

class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static ExceptionHandler instance;

	private final Thread.UncaughtExceptionHandler defaultHandler;

	private ExceptionHandler() {
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/**
	 * Checked twice, so a repeated call cannot register a second instance whose saved previous
	 * handler is the first one.
	 */
	static void install() {
		if (instance == null) {
			synchronized (ExceptionHandler.class) {
				if (instance == null) {
					instance = new ExceptionHandler();
				}
			}
		}
	}

	@Override
	public void uncaughtException(Thread thread, final Throwable throwable) {
		JalriRoCore.performAction(new JalriRoCore.CoreAction() {
			@Override
			public void perform(JalriRoCore core) {
				core.trackCrash(throwable.toString());
			}
		});

		JalriRoCore.performAction(new JalriRoCore.CoreAction() {
			@Override
			public void perform(JalriRoCore core) {
				core.flush();
			}
		});

		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, throwable);
		} else {
			exitProcess();
		}
	}

	private void exitProcess() {
		try {
			Thread.sleep(400);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(10);
	}
}
