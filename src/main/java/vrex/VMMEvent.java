/*
 * Holds a master PM id, number and revision, and compares events by number root and revision.
 */
package vrex;

import java.util.Set;

public class VMMEvent {

	private long iMasterPMId;

	private String iMasterPMNum;

	private String iMasterPMNumRoot;

	private int iRev;

	public Set<Long> iCatIdSet;

	public void setMasterPMId(long id) {
		this.iMasterPMId = id;
	}

	public void setRev(int rev) {
		this.iRev = rev;
	}

	public long getMasterPMId() {
		return this.iMasterPMId;
	}

	public String getMasterPMNum() {
		return this.iMasterPMNum;
	}

	public int getRev() {
		return this.iRev;
	}

	/**
	 * The root drops everything from the first " [", so "P100 [A]" becomes "P100" and equals and
	 * supersedes ignore that suffix.
	 */
	public void setMasterPMNum(String num) {
		this.iMasterPMNum = num;
		int i = num.indexOf(" [");
		this.iMasterPMNumRoot = (i == -1) ? num : num.substring(0, i);
	}

	public boolean equals(VMMEvent evt) {
		if (this.iMasterPMNumRoot.equals(evt.iMasterPMNumRoot) && (this.iRev == evt.iRev))
			return true;
		return false;
	}

	/**
	 * True only for a higher revision of the same root.
	 */
	public boolean supersedes(VMMEvent evt) {
		if (this.iMasterPMNumRoot.equals(evt.iMasterPMNumRoot) && (this.iRev > evt.iRev))
			return true;
		return false;
	}

}
