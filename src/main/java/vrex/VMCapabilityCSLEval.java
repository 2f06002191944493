/*
 * Checks a BOM node against capability expressions. validate joins the config context's role ids
 * with " and " and has CSLBooleanExp evaluate that expression, calling back eval for each element.
 * eval finds the capability in the node's model map and vrc dispatches on its type, then evaluates
 * the capability's own CSL with this same evaluator and memory, so nesting recurses through eval.
 * Role, Variant and System checks set the context's config id and eval index, run VMStatus
 * validation, and pass when the end-item node's hasNMC() is false after calcMC(false). squelch
 * clears MCs on the node for one eval index.
 */
package vrex;

import csl.CSLBooleanExp;
import csl.CSLEvaluate;
import csl.CSLMem;

import mlib.MException;
import mlib.MO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public
class VMCapabilityCSLEval
 implements CSLEvaluate
{
 private static final Logger v8Logger = LogManager.getLogger(VMCapabilityCSLEval.class);


 private  boolean     iVEX;
 private  VMStatus    iVMStatus;
 private  VFBOMNode   iVFBOMNode;
 private  VFSim       iSim;
 private  int         iTenantId;


 public static
 void validate(MO mo,boolean vex,VMStatus vmStatus,VFBOMNode vn,VFSim sim,int tenantId) throws MException
 {
   // build CSL for roles
  VMConfigContext cc = vn.iVMConfigContext;
  // Role ids R1 and R2 give the expression "R1 and R2".
  String s = "";
  for (String roleId:cc.getRoleIds()) {
   s += (s.equals("")?"":" and ")+roleId;
  } // for
  // One memory object serves the whole evaluation, including the nested CSL evaluated in vrc.
  CSLMem m = new CSLMem();
  VMCapabilityCSLEval e = new VMCapabilityCSLEval(vex,vmStatus,vn,sim,tenantId);
  CSLBooleanExp.eval(mo,'X',m,e,s);
 } // validate()


 public
 VMCapabilityCSLEval(boolean vex,VMStatus vmStatus,VFBOMNode vn,VFSim sim,int tenantId)
 {
  iVEX = vex;
  iVMStatus = vmStatus;
  iVFBOMNode = vn;
  iSim = sim;
  iTenantId = tenantId;
 } // VMCapabilityCSLEval()


//////////////////////////
// CSLEvaluate Override //
//////////////////////////


 public
 boolean eval(MO mo,CSLMem aMem,String aElement) throws MException
 {
  // aElement is a capability id, the form xreference writes into CSL text; an id missing from the
  // map is an error.
  VMCapability c = iVFBOMNode.iVMConfigContext.iVMModel.iCapabilityMap.get(aElement);
  if (c == null) {
   throw new MException("[VMCapabilityCSLEval][Eval] CapabilityId "+aElement+" not loaded/active");
  } // if
  return vrc(mo,aMem,c);
 } // eval()


 public
 void squelch(int aEvalIndex)
 {
  v8Logger.debug("[VMCapabilityCSLEval][Squelch] >>> "+aEvalIndex+" <<<");
  // Clears the node's MCs recorded under that eval index.
  iVFBOMNode.clearMC(aEvalIndex);
 } // squelch()


/////////////////
// VRC Methods //
/////////////////


 private
 boolean vrc(MO mo,CSLMem aMem,VMCapability c) throws MException
 {
  v8Logger.debug("[VMCapabilityCSLEval][VRC] >>> "+aMem.getEvalIndex()+" <<< - "+c.iName);
// TODO - ROLE
  boolean rbool = true;  // result
  boolean cbool = true;  // csl
  if (c.iType.equalsIgnoreCase("Role")) {
   rbool = vrc_Role(mo,aMem,c);
  }
  else if (c.iType.equalsIgnoreCase("Capability")) {
   rbool = vrc_Capability();
  }
  else if (c.iType.equalsIgnoreCase("Variant")) {
   rbool = vrc_Configuration(mo,aMem,c);
  }
  else if (c.iType.equalsIgnoreCase("System")) {
   rbool = vrc_Configuration(mo,aMem,c);     // same as variant
  }
  else if (c.iType.equalsIgnoreCase("Technical Publication")) {
   rbool = vrc_TechPub(mo,c);
  }
  else if (c.iType.equalsIgnoreCase("Specification")) {
   rbool = vrc_Specification();
  } // else if

  if (c.iCSL != null && !c.iCSL.equals("")) {
   cbool = CSLBooleanExp.eval(mo,'X',aMem,this,c.iCSL);
  } // if
  
  // Passes only when both the type check and the capability's CSL hold.
  return (rbool&&cbool?true:false);
 } // vrc()


 private
 boolean vrc_Role(MO mo,CSLMem aMem,VMCapability c) throws MException
 {
  return vrc_Configuration(mo,aMem,c);    // :TODO: cache
 } // vrc_Role()


 private
 boolean vrc_Capability()
 {
  return true;
 } // vrc_Capability()


 private
 boolean vrc_Configuration(MO mo,CSLMem aMem,VMCapability c) throws MException
 {


  VMConfigContext cc = iVFBOMNode.iVMConfigContext;
  // A System id, when set, wins; xreference gives it the same value as the config id for
  // System-type configs.
  long configId = (c.iReferenceSystemId!=0?c.iReferenceSystemId:c.iReferenceConfigId);
   // Config id and eval index are set on the shared context before VMStatus.validate is called
   // with it, and stay set afterwards.
   cc.setConfigId(configId);
  int eix = aMem.getEvalIndex();
   cc.setEvalIndex(eix);
  iVMStatus.validate(mo,iVEX,cc,iSim,iTenantId);

  
  // The end-item node is read from the context after validation.
  VFBOMNode vn = cc.getEIVNode();
   vn.calcMC(false);    // remove MCs (if any)
  boolean b = !vn.hasNMC();    // false: internal MC (NMA)
   v8Logger.debug("[VMCapabilityCSLEval][VRC-Configuration] ConfigId = "+configId+", Result = "+b);
  return b;
 } // vrc_Configuration


 private
 boolean vrc_TechPub(MO mo,VMCapability c) throws MException
 {
  VMConfigContext cc = iVFBOMNode.iVMConfigContext;
  VFBOMNode vn = cc.getEIVNode();
  // Passes only when the end-item node has an asset; the capability itself is not inspected.
  VMAsset a = vn.iVMAsset;
  if (a == null) {
   return false;
  } // if
   return true;
 } // vrc_TechPub()


//:TODO: add status
 private
 boolean vrc_Specification()
 {
  return true;
 } // vrc_Specification()


} // VMCapabilityCSLEval
