package com.galvetix.license.form;

import com.galvetix.license.LicenseClient;
import com.galvetix.util.HtmlUtil;

/**
 * One licence that the activation dialog (LicenseBean) can work on, registered under its name.
 * LicenseBean asks it what the dialog offers and tells it when an activation succeeded.
 */
public class LicenseStatus {

	public final String name;
	public final LicenseClient lc;
	/**
	 * The product ID offered for reactivation while the licence itself has none.
	 */
	public String pidOld;
	/**
	 * 1: signature type, online and offline; 2: online and offline; else online only.
	 */
	public int activationType;
	public String currentVer;

	/**
	 * Makes the licence known to LicenseBean under name.
	 */
	public LicenseStatus(String name, LicenseClient lc, String pidOld, int activationType, String currentVer) {
		this.name = name;
		this.lc = lc;
		this.pidOld = pidOld;
		this.activationType = activationType;
		this.currentVer = currentVer;
		LicenseBean.setLicenseStatus(this);
	}

	/**
	 * Whether the dialog may be shown: once the licence client has reported a status.
	 */
	public boolean checkStatus(LicenseBean bean) {
		return lc.getStatus() != LicenseClient.STATUS_NOT_INITIALIZED;
	}

	public boolean enabledTextForNewProductIDAndAgreeButton(LicenseBean bean) {
		return true;
	}

	/**
	 * Reactivation is offered while there is a product ID to keep.
	 */
	public boolean enabledAgreeButtonToKeepTheSameProductID(LicenseBean bean) {
		String pid = lc.getProductID();
		return (pid != null && pid.length() > 0) || (pidOld != null && pidOld.length() > 0);
	}

	/**
	 * No licence agreement is shown.
	 */
	public String showEula(LicenseBean bean) {
		return null;
	}

	/**
	 * Keeps the activated product ID for a later reactivation.
	 */
	public void activated(LicenseBean bean) {
		pidOld = lc.getProductID();
	}

	public String showLicenseInfo(LicenseBean bean) {
		return HtmlUtil.escape(lc.getStatusString());
	}
}
