/*
 * A node in a tree of XO children that collects message codes per evaluation run and turns them
 * into a status. During evaluation, addMC files codes under the config context's current eval
 * index. mergeMC can fold all runs into slot 0, and calcMC counts N, W and A flags up the tree,
 * optionally keeping the codes as mappings. status then saves the whole subtree into one shared
 * VMBDIRun, commits it and returns its run id. calcMC must run before status, because save reads
 * the counts and mappings it leaves behind.
 */
package vrex;

import java.util.ArrayList;

import mlib.MException;
import mlib.MO;
import mlib.XO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import vre.VIN;

///////////////////////////////////////////////////////////////////
/// VFBOMNode  ///
//////////////////////////////////////////////////////////////////
public class VFBOMNode extends XO {
//=================================== static ==================================
  private static final Logger v8Logger = LogManager.getLogger(VFBOMNode.class);
  private static final long serialVersionUID = 1L;
//=================================== public ==========================================
  public VIN iVIN;
  public int iSQPIndex;
  public VMAsset iVMAsset;
  public VMConfigContext iVMConfigContext;
  public VMModel iVMModel;
  /**
   * Stays null unless addSerializedQty is called. isSerializedQtyPosition tests only this.
   */
  public int[] iSerializedQtyMinMax;

  public String iLLn = "";
  public String iRLn = "";

  /**
   * A list indexed by eval index. Slots for runs without codes hold null.
   */
  private ArrayList<ArrayList<String>> iMCX;
  /**
   * Counts of N, W and A flags in that order, summed over the subtree by calcMC.
   */
  private int[] iMCS;
  private ArrayList<String> iBDIMappings;

  public boolean iIsInvalidPosition = false;
///////////////////////////// class private /////////////////////////////

  private class VMBDIRunContainer {
    VMAsset iVMAsset;
    VMEIAsset iVMEIAsset;
    VMBDIRun iVMBDIRun;

    /**
     * A container counts as ready only once it has both an asset and a run. save uses this to set
     * it up once for the whole tree.
     */
    boolean isInitialized(){
      if(iVMAsset == null || iVMBDIRun == null){
        return false;
      }
      return true;
    }
  }

//====================================== public ========================================
// constructor 
  public VFBOMNode(XO p) {
    super(p);
    iMCS = new int[3];
  }

// addSerializedQty 
  public void addSerializedQty(VMModelPosition mp) {
    iSerializedQtyMinMax = new int[]{mp.iMinQty,mp.iMaxQty};
  }
// isSerializedQtyPosition
	public boolean isSerializedQtyPosition(){
		if(iSerializedQtyMinMax != null){
			return true;
		} else {
			return false;
		}
	}

// copy
  public VFBOMNode copy(VFBOMNode p) {
    VFBOMNode c = new VFBOMNode(p);
    c.iVIN = this.iVIN;
    c.iVMAsset = this.iVMAsset;
    c.iVMConfigContext = this.iVMConfigContext;
    c.iVMModel = this.iVMModel;

    c.iLLn = this.iLLn; 
    c.iRLn = this.iRLn;

    // iMCS is cloned so the two nodes' counts stay independent. The asset, model, context and
    // mappings list are shared references. Children, iMCX and the serialized-quantity fields are
    // not carried over.
    c.iMCS = this.iMCS.clone();
    c.iBDIMappings = this.iBDIMappings;
    return c;
  }

// clearMC
  public void clearMC(int eix) {
    if (iMCX!=null && iMCX.size()>eix) {
      // The slot is set to null, not removed, so later eval indices keep their positions. The
      // clear then repeats down every child.
      iMCX.set(eix, null);
    }
    if (size()>0) {
      for (XO xo:list()) {
        ((VFBOMNode) xo).clearMC(eix);
      }
    }
  }

// addMC
  public void addMC(String mc) throws MException {
    if (mc==null || mc.equals("")) {return;}

    int eix = iVMConfigContext.getEvalIndex();
    if (iMCX==null) {iMCX = new ArrayList<ArrayList<String>>();}
    // Pads with nulls until index eix exists. For example, size 1 and eix 3 adds three nulls,
    // giving size 4.
    while((iMCX.size()-1)<eix) {
      iMCX.add(null);
    }
    ArrayList<String> mcl = iMCX.get(eix);
    if (mcl==null) {
      mcl = new ArrayList<String>();
      iMCX.set(eix, mcl);
    }
    // split drops trailing empty pieces, and contains skips codes already listed for this run.
    String[] ss = mc.split("<<MC>>");
    for (String s:ss) {
      if (!mcl.contains(s)) {mcl.add(s);}
    }
  }

// mergeMC 
  public void mergeMC() {
    if (iMCX!=null) {
      // Slot 0 becomes the union of every run's codes in first-seen order. The other slots are
      // left as they are.
      ArrayList<String> mcl1 = iMCX.get(0);
      if (mcl1==null) {
        mcl1 = new ArrayList<String>();
        iMCX.set(0, mcl1);
      }
      for (int i=1;i<iMCX.size();i++) {
        ArrayList<String> mcl2 = iMCX.get(i);
        if (mcl2!=null) {
          for (String s1:mcl2) {
            if (!mcl1.contains(s1)) {mcl1.add(s1);}
          }
        }
      }
    }
// proceed level
    if (size()>0) {
      for (XO xo:list()) {
        ((VFBOMNode) xo).mergeMC();
      }
    }
  }

// calcMC
  public int[] calcMC(boolean setBDIMappings) throws MException {
    // Counts are reset first so that repeated calls don't accumulate.
    iMCS[0] = 0; iMCS[1] = 0; iMCS[2] = 0;
    int eix = iVMConfigContext.getEvalIndex();

    if (iMCX!=null && iMCX.size()>eix) {
      ArrayList<String> mcl = iMCX.get(eix);
      if (mcl!=null) {
        // The mappings list is replaced only when this run has codes. Otherwise an earlier list is
        // kept.
        if (setBDIMappings) {iBDIMappings = new ArrayList<String>();}
        for (String s1:mcl) {
          int j = s1.indexOf("#");
          // A code starting with "#" is neither mapped nor counted. A code without "#", or ending
          // in it, is mapped but not counted.
          if(j == 0){continue;}
          if (setBDIMappings) {
            iBDIMappings.add(s1);
          }
          if (j < 0 || j == s1.length()-1) {continue;}
          String s2 = s1.substring(j+1);
          // The flag is the first character after "#". For example, "M12#W:text" adds one to the W
          // count.
          char flag = s2.charAt(0);
          if (flag=='N') {
            iMCS[0]++;
          } else
          if (flag=='W') {
            iMCS[1]++;
          } else
          if (flag=='A') {
            iMCS[2]++;
          }
        }
      }
    }
// proceed level
    if (size()>0) {
      for (XO xo:list()) {
        int[] mc = ((VFBOMNode) xo).calcMC(setBDIMappings);
        // Adds each child's subtree totals, so the returned array is this node's live iMCS holding
        // subtree sums.
        iMCS[0]+= mc[0]; iMCS[1]+= mc[1]; iMCS[2]+= mc[2];
      }
    }
    return iMCS;
  }
  
// getMCList 
  public ArrayList<String> getMCList() {
    // Reads slot 0, which holds every run's codes only after mergeMC.
    return iMCX==null? null:iMCX.get(0);
  }

 public boolean hasNMC() {
  // Reflects the counts left by the last calcMC.
  if(this.iMCS[0] > 0){
   return true;
  }
  return false;
 }


// getMCS
  public int[] getMCS() { 
    return iMCS;
  }

// status
  public long status(MO mo, VMStatus vms, int tenantId) throws MException {
    VMBDIRunContainer rc = new VMBDIRunContainer();
    try {
      // save must finish for the whole tree before status and mappings are committed. The finally
      // block returns a pooled run even when a step throws.
      this.save(mo, vms, rc, tenantId);
      v8Logger.debug("[VFBOMNode][Status] Committing RunId " + rc.iVMBDIRun.getRunId());
      rc.iVMBDIRun.commitStatus(iVMConfigContext);
      
      rc.iVMBDIRun.commitMapping(iVMConfigContext);
      mo.commit();
      return rc.iVMBDIRun.getRunId();
    } finally {
      release(mo,rc);
    }
  }

//====================================== private by function ==========================
  private void release (MO mo, VMBDIRunContainer rc) throws MException {
    // Only a run acquired from the pool has iVMEIAsset set, so only such runs go back to the pool.
    // Nulling both fields makes a second release do nothing.
    if (rc.iVMEIAsset != null){
      VMBDIRunPool vmrp = (VMBDIRunPool)mo.getSessionObject("VMBDIRunPool");
      vmrp.release(rc.iVMEIAsset, rc.iVMBDIRun);
    }
    rc.iVMEIAsset = null;
    rc.iVMBDIRun = null;
  }

// save
  private void save(MO mo, VMStatus vms, VMBDIRunContainer rc, int tenantId) throws MException {
    try {
      //determine status
      String stat = "OK";
      // N outranks W and A: any N count gives INVALID, and otherwise any W or A count gives ALERT.
      if (iMCS[0] > 0){
        stat = "INVALID";
      } else if (iMCS[1] > 0 || iMCS[2] > 0){
        stat = "ALERT";
      }

      // Only the first node saved sets up the container, and its children reuse the same run.
      if(!rc.isInitialized()){
        if (iVMAsset == null) {
          throw new MException("[VFBOMNode][Save] Error: VMBDIRun Asset is null");
        }
        rc.iVMAsset = iVMAsset;
        VMEIAsset vmeia = this.iVMConfigContext.iVMEIAsset;

        boolean isInstalledOnEndItem = false;
        VMEIAsset installedOnEIAsset =  iVMAsset.getEndItemAsset(mo, vms.iVMCache, iVMConfigContext.iStatusVIndex, true, true);
        if(installedOnEIAsset != null && vmeia != null){
          if(installedOnEIAsset.iAssetId == vmeia.iAssetId){
            isInstalledOnEndItem = true;
          }
        }
        
        // A pooled run is used only on the first run index, for an end item not installed at the
        // status index, and when this asset's end item is that same end item.
        if((this.iVMConfigContext.iRunIndex == 1 && vmeia != null && !vmeia.isInstalled(this.iVMConfigContext.iStatusVIndex)) && (isInstalledOnEndItem == true)){
          rc.iVMEIAsset = vmeia;
          VMBDIRunPool vmrp = (VMBDIRunPool)mo.getSessionObject("VMBDIRunPool");
          rc.iVMBDIRun = vmrp.acquire(vmeia, iVMConfigContext.iStatusVIndex);
          
          if(iVMAsset != vmeia){
            try{
              rc.iVMBDIRun.setClipSeq(iVMAsset);
            } catch (MException e){
              // If setting the clip sequence fails, the run is handed back. The container is then
              // uninitialized, so the check below creates a non-end-item run instead.
              release(mo, rc);
            }
          }
        }

        if(!rc.isInitialized()){
          rc.iVMBDIRun = new VMBDIRun(mo);
          rc.iVMBDIRun.initializeNonEndItem(iVMAsset);
        }      
      }

      //update BDI run status
      rc.iVMBDIRun.updateStatus(iVMConfigContext, iVMModel, this, stat);
      //update mappings
      if(iBDIMappings != null){
        for (String s1:iBDIMappings) {
          String mapCode = null;
          String narrative = null;

          // Without "#", the whole code is mapped with no narrative. With "#" but no ":", the
          // narrative is looked up by the code part before "~", so "A1~x#N" looks up "A1". With
          // ":", the text after it is the narrative.
          int i = s1.indexOf("#");
          if(i == -1){
            mapCode = s1;
          } else {
            mapCode = s1.substring(0,i);
            String s2 = s1.substring(i+1);
            int j = s2.indexOf(":");
            if(j == -1){
              String map = (mapCode.contains("~"))? mapCode.split("~")[0]:mapCode;
              narrative = vms.iVMBDIMsgs.getNarrative(map);
            } else {
              narrative = s2.substring(j+1);
            }
          }
          rc.iVMBDIRun.updateMapping(iVMConfigContext, iVMModel, vms, this, mapCode, narrative, tenantId);
        }
      }
      //proceed level
      if (size()>0) {
        for (XO xo:list()) {
          ((VFBOMNode) xo).save(mo, vms, rc, tenantId);
        }
      }
    } catch (Exception e){
      // Each nested save rewraps its failure, and release is repeated on the way up but runs only
      // once.
      v8Logger.error(e.getStackTrace());
      release(mo,rc);
      throw new MException(e);
    }
  }
}
