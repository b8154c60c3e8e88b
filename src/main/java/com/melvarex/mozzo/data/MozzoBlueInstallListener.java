package com.melvarex.mozzo.data;

/**
 * Interface for asynchronous installation of a Mozzo BLUE file. Implement to know when the installation status has changed.
 *
 */
public interface MozzoBlueInstallListener {
	/**
	 * Called during installation to notify that the password is known and the installation can continue.
	 * @param blueWrapper The blue wrapper instance used during the installation.
	 */
	public void blueDoContinueInstall(MozzoBlueWrapper blueWrapper);
	
	/**
	 * Called when installation is finished or cancelled.
	 * @param blueWrapper The blue wrapper instance used during the installation.
	 * @param installationOk True if installation was successful, false if not
	 */
	public void blueInstallationDone(MozzoBlueWrapper blueWrapper, boolean installationOk);
	
	/**
	 * Called when an error has occurred during installation process.
	 * @param errorCode One of the BLUE_ERROR_* constants.
	 */
	public void blueInstallationError(int errorCode);
}
