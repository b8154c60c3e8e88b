package com.melvarex.mozzo.data;

/**
 * Interface for asynchronous installation of a Mozzo MZVX file. Implement to know when the installation status has changed.
 *
 */
public interface MozzoMZVXInstallListener {
	/**
	 * Called during installation to notify that the password is known and the installation can continue.
	 * @param mzvxWrapper The mozzo mzvx wrapper instance used during the installation.
	 */
	public void mzvxDoContinueInstall(MozzoMZVXWrapper mzvxWrapper);
	
	/**
	 * Called when installation is finished or cancelled.
	 * @param mzvxWrapper The mozzo mzvx wrapper instance used during the installation.
	 * @param installationOk True if installation was successful, false if not.
	 */
	public void mzvxInstallationDone(MozzoMZVXWrapper mzvxWrapper, boolean installationOk);
	
	/**
	 * Called when an error has occurred during installation process.
	 * @param errorCode The error code.
	 */
	public void mzvxInstallationError(int errorCode);
}
