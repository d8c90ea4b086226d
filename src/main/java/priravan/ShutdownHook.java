/*
 * Stops the container when the JVM shuts down by calling the launcher's shutdown() from a hook
 * thread, and it does nothing if the launcher is null.
 */
package priravan;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shutdownフック.<br>
 * JVMシャットダウン時にコンテナを停止します。<br/>
 * 
 */
public class ShutdownHook extends Thread {
	private final Logger log = LoggerFactory.getLogger(getClass());

	// アプリケーションサーバ個体
	private Launcher launcher;

	/**
	 * コンストラクタ
	 * 
	 * @param launcher
	 *            アプリケーションサーバ個体
	 */
	public ShutdownHook(Launcher launcher) {
		this.launcher = launcher;
	}

	@Override
	public void run() {
		if (this.launcher != null) {
			log.info("ShutdownHook.Initiating");
			this.launcher.shutdown();
		}
	}
}
