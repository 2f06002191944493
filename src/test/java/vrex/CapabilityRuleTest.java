/*
 * Builds a model holding six capabilities whose CSL rules refer to one another by id. It then
 * checks through VMCapabilityCSLEval that each id evaluates to its rule's result, and that an
 * unknown id fails with an exception.
 */
package vrex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import csl.CSLMem;
import mlib.MDate;
import mlib.MException;
import mlib.MO;
import v8.Stand;

/** The rule language as a capability's CSL meets it, through VMCapabilityCSLEval on the fleet's model. */
class CapabilityRuleTest {

	@Test
	void capabilityCSL() throws Exception {
		MO mo = Stand.service();
		VMStatusPool pool = (VMStatusPool) mo.getSessionObject("VMStatusPool");
		VMStatus vms = pool.acquire();
		try {
			VMModel model = new VMModel(mo, vms.iVMMCat, 1, 0);
			// A new empty map, so the evaluator knows only the capabilities added below.
			model.iCapabilityMap = new HashMap<String, VMCapability>();
			cap(model, "1", null);
			cap(model, "2", null);
			// With 1 and 2 passing, not 2 is false, so 3 is false.
			cap(model, "3", "1 and not 2");
			// not (1 and 3) is true, so 4 is true whatever 3 gives.
			cap(model, "4", "not (1 and 3) or 3");
			cap(model, "5", "(3 or 2) and (1 or 3)");
			// Read as (3 and 2) or (not 4) or 1, this is true through 1; grouping the and last
			// would give false through 3.
			cap(model, "6", "3 and 2 or not 4 or 1");
			VFBOMNode vn = new VFBOMNode(null);
			vn.iVMConfigContext = new VMConfigContext(mo, null, 'V', VMAsset.vindex(MDate.dateNow(mo)), 0, model,
					new ArrayList<String>(List.of("301")), null, 1, true, 0, 0, null, null);
			VMCapabilityCSLEval e = new VMCapabilityCSLEval(false, vms, vn, null, 0);
			assertTrue(e.eval(mo, new CSLMem(), "1"));
			assertFalse(e.eval(mo, new CSLMem(), "3"));
			assertTrue(e.eval(mo, new CSLMem(), "4"));
			assertTrue(e.eval(mo, new CSLMem(), "5"));
			assertTrue(e.eval(mo, new CSLMem(), "6"));   // and binds tighter than or
			MException x = assertThrows(MException.class, () -> e.eval(mo, new CSLMem(), "9"));
			assertTrue(x.getMessage().contains("CapabilityId 9 not loaded/active"), x.getMessage());
		} finally {
			pool.release(vms);
		}
	}

	/** A capability that passes by its type, so its result is that of its own CSL. */
	private static void cap(VMModel model, String id, String csl) {
		VMCapability c = new VMCapability();
		c.iCapabilityId = id;
		c.iName = "C" + id;
		c.iType = "Capability";
		c.iCSL = csl;
		model.iCapabilityMap.put(id, c);
	}
}
