/*
 * Validates a node against a registered but unloaded VMSSR and checks that the node's MC list
 * stays null.
 */
package vrex;

import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import mlib.MO;

/** The duplicate-serial loader, driven directly. */
class VMSSRTest {

	@Test
	void validateBeforeTheLoadSeesNoKeys() throws Exception {
		MO mo = new MO();
		mo.setSessionObject("VMSSR", new VMSSR(mo));
		VFBOMNode vn = new VFBOMNode(null);
		vn.iVMAsset = new VMAsset(1, 0);
		VMSSR.validate(mo, null, vn);
		assertNull(vn.getMCList());
	}
}
