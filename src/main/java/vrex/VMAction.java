package vrex;

import mlib.MDataString;
import mlib.MException;
import mlib.MO;

import v8.V8XOptions;

import vxmt.VXMT;

public class VMAction {
	/*******************************************************************************
	 * Determine whether or not to throw this action.
	 * 
	 * false - there is an existing active action. true - there is not an existing
	 * active/dormant action.
	 * 
	 ******************************************************************************/

	public static boolean activate(MO mo, VMAsset asset, long vindex,
			String MXPMNum) throws MException {

		// if there is an already active action for this and the operator is
		// looking at an activate range, false it out.
		// OR, if there are already active, return false.

		if (asset.isInstalled(vindex)) {
			// Installed assets count only ON-DEACTIVATE actions on this PM as blocking; the
			// uninstalled branch below counts OFF-DEACTIVATE instead. With the XPM option,
			// ACTIVATE and DEACTIVATE actions block in both cases.
			if (mo.queryLong(//
					"select a.plusasapmactionid " + //
							" from plusasapmaction a, pm p, synonymdomain sd" + //
							" where p.pmnum = '" + MDataString.toSQL(MXPMNum) + "'" + //
							"   and p.assetnum = '" + MDataString.toSQL(asset.iAssetNum) + "'" + //
							"   and p.siteid = '" + MDataString.toSQL(asset.iSiteId) + "'" + VXMT.ctrl("p", asset.iTenantId) + //
							"   and a.secondarypmuid = p.pmuid" + //
							"   and sd.domainid = 'PLUSAPMACTIONTYPE'" + //
							"   and sd.maxvalue in ('ON-DEACTIVATE'" + xpm(mo) + ")" + //
							"   and a.actiontype = sd.value") == 0) {
				// No matching action row means nothing blocks, so the action may be thrown.
				return true;
			}
			else {
				return false;
			}
		}
		else {
			// Same lookup as the installed branch, differing only in the action type matched.
			if (mo.queryLong(
					"select a.plusasapmactionid " + //
							" from plusasapmaction a, pm p, synonymdomain sd" + //
							" where p.pmnum = '" + MDataString.toSQL(MXPMNum) + "'" + //
							"   and p.assetnum = '" + MDataString.toSQL(asset.iAssetNum) + "'" + //
							"   and p.siteid = '" + MDataString.toSQL(asset.iSiteId) + "'" + VXMT.ctrl("p", asset.iTenantId) + //
							"   and a.secondarypmuid = p.pmuid" + //
							"   and sd.domainid = 'PLUSAPMACTIONTYPE'" + //
							"   and sd.maxvalue in ('OFF-DEACTIVATE'" + xpm(mo) + ")" + //
							"   and a.actiontype = sd.value") == 0) {
				return true;
			}
			else {
				return false;
			}
		}
	}

	private static String xpm(MO mo) throws MException {
		// Leading comma lets this be appended straight after the first quoted value in the IN
		// list.
		return V8XOptions.isOpt(mo, "XPM") ? ", 'ACTIVATE', 'DEACTIVATE'" : "";
	}
}
