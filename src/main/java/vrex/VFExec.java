/*
 * Computes an asset's meter values and evaluates its event expressions. calcMeters fills each
 * listed attribute's iCalcResult, plain meters first and "$" formula meters second. calcEvent runs
 * an attribute's invalid, alert and normal expressions against a node and returns the resulting
 * status, or feeds a WOL group instead.
 */
package vrex;

import csl.CSLBooleanExp;

import java.util.ArrayList;

import mlib.MException;
import mlib.MLogic;
import mlib.MO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

///////////////////////////////////////////////////////////////////
/// VFExec  ///
////////////////////////////////////////////////////////////////// 
public class VFExec extends MLogic {
//=================================== static =================================
  private static final Logger v8Logger = LogManager.getLogger(VFExec.class);

//====================================== public =============================================
//  VFExec
  public VFExec(MO mo) {
    super(mo);
  }

  
// calcMeters
  public void calcMeters(VMStatus vms,VMAsset vma,long vi, VFSim sim) throws MException {
    if (vma==null) {return;}
// 1st run base
    for (String AK:vma.iCalcMeters) {
      if (!AK.startsWith("$")) {
        vma.iAttrMap.get(AK).iCalcResult = VFAVSum.calc(mo(),vms,vma,AK,vi);
      }
    } 
// 2nd run formula
    for (String AK:vma.iCalcMeters) {
      if (AK.startsWith("$")) {
        vma.iAttrMap.get(AK).iCalcResult = calcFormula(mo(),vms,vma,AK,vi);
      }
    } 
  }
// calcFormula ("$")
  private static double calcFormula(MO mo, VMStatus vms,VMAsset vma, String AK,long vi) throws MException {
    VMAssetAV av = VFAVSum.ic(mo,vms,vma,AK,vi);
    String formula = vms.iVMFormulaMap.getFormula(AK,vma.iTenantId);
    // The latest "AV" value is the fallback when there is no formula, no meter list, or a named
    // meter missing from the asset.
    if (formula==null) {return av.iNumericValue;}
    ArrayList<String> mns = vms.iVMFormulaMap.getFormulaMeterNames(AK,vma.iTenantId);
    if (mns==null || mns.size()==0) {return av.iNumericValue;}
// replace result param with bases
    for (String mn:mns) {
      VMAssetAttr attr = vma.iAttrMap.get(mn);
      if (attr==null) {return av.iNumericValue;}
      double c1 = attr.iCalcResult;
      // Each "[name]" becomes the meter's computed value. For example, "[M1]*2" with M1 at 3.5
      // becomes "3.5*2".
      formula = formula.replace("["+mn+"]",""+c1);
    }
// evaluate in DBMS
    return mo.queryDouble("select "+formula +" from dual");
  }

// calcEvent
  public static String calcEvent(MO mo, VMStatus vms,VFBOMNode vn,long vi,VFSim sim,VMAssetAttr attr) throws MException {
    VMEvent vme = VMAssetAttr.parseExp(attr.iExp);
    VMEventCSLEval e = new VMEventCSLEval(mo,vms,vn,vi,sim,attr,vme);

    // With a WOL group set, every expression part that is present is evaluated. The node is added
    // to the group under N, W and A whatever each result, and null is returned.
    if(null != attr.iTRWOLGroup){
      if (null != vme.iExp[2]) {
        e.setup('N',2); // N - invalid etc
        boolean b2 = CSLBooleanExp.eval(mo,'X',null,e,vme.iExp[2]);
        if (attr.iTRWOLGroup != null) {
          vms.iVMWOLGroup.add(vn,attr, 'N');
        } else {
          if (!b2) {e.clearStat();}
        }
      }
  
      if (null != vme.iExp[1]) {
        e.setup('W',1); // W - alerte etc
        boolean b1 = CSLBooleanExp.eval(mo,'X',null,e,vme.iExp[1]);
        if (attr.iTRWOLGroup != null) {
          vms.iVMWOLGroup.add(vn,attr, 'W');
        } else {
          if (!b1) {e.clearStat();}
        }
      }
  
      if (null != vme.iExp[0]) {
        e.setup('A',0); // A - normal etc
        boolean b0 = CSLBooleanExp.eval(mo,'X',null, e, vme.iExp[0]);
        if (attr.iTRWOLGroup != null) {
          vms.iVMWOLGroup.add(vn, attr, 'A');
        } else {
          if (!b0) {e.clearStat();}
        }
      }
      return null;
    }
    
    // Without a group, the parts run from most to least severe, 2 for N, 1 for W and 0 for A. A
    // false result clears the status, and the first part that leaves a status stops the rest.
    if (null != vme.iExp[2]) {
      e.setup('N',2); // N - invalid etc
      boolean b2 = CSLBooleanExp.eval(mo,'X',null,e,vme.iExp[2]);
      if (!b2) {e.clearStat();}
    }

    if (!e.hasStat() && null != vme.iExp[1]) {
      e.setup('W',1); // W - alerte etc
      boolean b1 = CSLBooleanExp.eval(mo,'X',null,e,vme.iExp[1]);
      if (!b1) {e.clearStat();}
    }

    if (!e.hasStat() && null != vme.iExp[0]) {
      e.setup('A',0); // A - normal etc
      boolean b0 = CSLBooleanExp.eval(mo,'X',null, e, vme.iExp[0]);
      if (!b0) {e.clearStat();}
    }
    return e.getStat();
  }
}
