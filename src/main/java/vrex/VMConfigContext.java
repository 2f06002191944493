/*
 * Holds the configuration state for one level of an evaluation: the ordered configuration ids (the
 * first is the primary), capability role ids, revision, mode, model, path id and the VFBOMNode
 * maps filled while walking the BOM. Static factories build the id list from a slash-separated
 * string, from the end item asset, or from database fallbacks, then hand it to the constructor.
 * When the revision is not held, the constructor replaces it with the newest auto-upgradeable,
 * non-draft revision of the primary configuration's build. Contexts are chained through their XO
 * parent; the top context owns the unknown-key counter and the shelf-life flag read by every
 * descendant.
 */
package vrex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import mlib.MDataString;
import mlib.MDate;
import mlib.MException;
import mlib.MO;
import mlib.MResultSet;
import mlib.XO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import v8.V8XOptions;

/*
 *     This is an Executer class that maintains current Build, Revision, and 
 *   Configuration setting. It also maintains the current VMModel as a reference
 *   to the current BOM.
 *     There may be multiple BOMs in scope during an evalulate. In situations
 *   where there are more than one BOM in context, each VMConfigContext's VMModel
 *   reference may be different.
 *
 *   Each VMConfigContext defines Path from Root End Item to current VMConfigContext.
 */

public class VMConfigContext extends XO 
{
	/**
	 * Only read through isRecreateEmpties, which treats YES and YES_SKIPUNTRACKED alike; a context
	 * whose value was never set holds null and reports false.
	 */
	static public enum RECREATE_EMPTIES
	{
		NO,
		YES,
		YES_SKIPUNTRACKED
	}
	
   private static final Logger v8Logger = LogManager.getLogger(VMConfigContext.class);

   private static final long serialVersionUID=1;
   public MO iMO;
   public long iIPBuildId;
   public VMModel iVMModel;
   
   /**
    * Fixed at construction from iVMModel.iVMPathMap; 0 when the model has no path map.
    */
   private long iPathId;
   
   /**
    * The constructor keeps the caller's list itself, not a copy, so setConfigId and the OMP
    * additions in createcc change the list the caller passed in.
    */
   private ArrayList<String> iConfigIds;
   /**
    * Null until saveConfigIds runs; restoreConfigIds copies this reference back, so calling
    * restore first leaves the live list null.
    */
   private ArrayList<String> iSavedConfigIds;
   /**
    * Null when none of the configurations is an active ROLE capability of the model; getRoleIds
    * passes that null on.
    */
   private ArrayList<String> iRoleIds;
   
   private Integer iRev;
   private boolean iHoldRev;
   private long iSystemId;
   
   public long iStatusVIndex;
   private char iVMMode;
   private char iSavedVMMode;
   /**
    * Set by the factories to 1 in mode 'U' and 0 in every other mode.
    */
   public int iRunIndex;
   
   public VMEIAsset iVMEIAsset;  // EndItemAsset
   
   public VMLog iLog;
   
   /**
    * Counter behind the "UNK<n>" keys; only the level-1 context's counter is ever advanced (see
    * getUNK).
    */
   private int iUnk;

   private RECREATE_EMPTIES recreateEmpties;
   
   private int iEvalIndex;
   private VFBOMNode iEIVNode;  // EGI VFBOMNode [Level=1]
   /**
    * Insertion-ordered, so iterating it returns nodes in the order addVFBOMNode stored them.
    */
   private HashMap<String,VFBOMNode> iVFBOMMap;
   private HashMap<String,VFBOMNode> iSysVFBOMMap;

   private VMMEL iVMMEL;

   /**
    * Only meaningful on the top context, where initShelfLifeModeCtrl writes it and
    * isShelfLifeModeUninstalled reads it.
    */
   private boolean iIsShelfLifeModeUninstalled;
	
   public VMConfigContext(MO mo,
                          XO parent,
                          char vmmode,
                          long vi,
                          long ipbid,
                          VMModel vmm,
                          ArrayList<String> configIds,
                          ArrayList<String> roleIds,
                          int rev,
                          boolean holdRev,
                          long systemId,
                          int ri,
                          VMEIAsset vmeia,
                          VMLog log) throws MException
   {
      super(parent);
      // Registers the new context with its parent so that ancestors and the level() walk in
      // calcPathId can reach it.
      if (parent != null)
         parent.add(this);

      iMO = mo;
      iVMMode = vmmode;
      iStatusVIndex = vi;
      
      iIPBuildId = ipbid;
      iVMModel = vmm;
      // iVMModel must already be assigned here because calcPathId reads its path map.
      iPathId = calcPathId();

      iConfigIds = configIds;
      iRoleIds = roleIds;
      
      iRev = rev;
      iHoldRev = holdRev;
      iSystemId = systemId;
      
      iRunIndex = ri;
      iVMEIAsset = vmeia;
      iLog = log;
    
      iUnk = 0;
      
      iEvalIndex = 0;
      iEIVNode = null;
      iVFBOMMap = new LinkedHashMap<String,VFBOMNode>();
      iSysVFBOMMap = new HashMap<String,VFBOMNode>();

      // Created after the fields above so the MEL is built with a fully populated context.
      iVMMEL = new VMMEL(mo, this);
      
      if (!holdRev)
      {
         // If the revision is not held, get the latest
         // Auto Upgradeable revision from the database.
         long configId = Long.parseLong(iConfigIds.get(0));
         long configBuildId = getBuildIdFromConfigId(mo, configId);
         // The rev argument takes no part in the query, so the stored -1 placeholder (or any other
         // value) is simply replaced by the maximum revision found.
         iRev = upgradeRevision(mo, configBuildId, iRev);
      }
   }

   private long calcPathId()
   {
      // A model without a path map gives every context path id 0.
      if (iVMModel.iVMPathMap == null)
         return 0;

      // The top level looks itself up under the empty step list "<>".
      if (level() == 1)
         return iVMModel.iVMPathMap.get("<>");
      
      String steps = "";
      for (int i = level() - 1; i > 0; i--) // not Root block and not parent
      {
         // For a level-3 context, i runs 2 then 1, visiting parent(1) and parent(0); with build
         // ids 40 and 7 the key is "<40><7>".
         steps += "<" + ((VMConfigContext)parent(i - 1)).iIPBuildId + ">";
      }
      
      return iVMModel.iVMPathMap.get(steps);
   }

   private static long getBuildIdFromConfigId(MO mo, long configId) throws MException
   {
      // The configuration id is concatenated into the SQL, so the caller supplies a numeric value.
      return mo.queryLong("select buildid from plusacmconfig where plusacmconfigid = " + configId);
   }
   
   private static int upgradeRevision(MO mo, long buildId, int rev) throws MException
   {
        // Picks the highest revision of the build with autoupgrade = 1 and draft = 0.
        return mo.queryInt("select max(revision) "
                            + " from plusacmrevision"
                            + " where buildid = " + buildId
                            + "   and autoupgrade = 1"
                            + "   and draft = 0");
   }
   
   public long getModelId()
   {
      return iVMModel.iModelId;
   }
   
   public long getPathId()
   {
      return iPathId;
   }
   
   public String[] getConfigIds()
   {
      return iConfigIds.toArray(new String[iConfigIds.size()]);
   }
   
   public String[] getRoleIds()
   {
      // Returns null rather than an empty array when the role list was never created.
      return iRoleIds == null ? null : iRoleIds.toArray(new String[iRoleIds.size()]);
   }
   
   public String getContextIdsList()
   {
      // Joins the ids with commas, e.g. ["12","34"] gives "12,34"; an empty list gives "".
      String result = "";
      for (String id : iConfigIds)
      {
         result += (result.equals("") ? "" : ",") + id;
      }
      
      return result;
   }

   public int configIdListSize()
   {
      return iConfigIds.size();
   }
   
   public long getPrimaryConfigId()
   {
      // Returns 0 for an empty list instead of throwing, unlike getConfigId.
      if (iConfigIds.size() == 0)
         return 0;
      
      return Long.parseLong(iConfigIds.get(0));
   }
   
   public long getConfigId(int i)
   {
      // An index outside the list throws IndexOutOfBoundsException; a non-numeric id throws
      // NumberFormatException.
      return Long.parseLong(iConfigIds.get(i));
   }
   
   public void saveConfigIds()
   {
      // Shallow copy, so later setConfigId calls on the live list do not alter the saved snapshot.
      iSavedConfigIds = (ArrayList<String>)iConfigIds.clone();
   }
   
   public void setConfigId(long configId)
   {
      // Clears the list object shared with the creator of this context, leaving exactly one id,
      // which becomes the primary.
      iConfigIds.clear();
      iConfigIds.add(configId + "");
   }
  
   @SuppressWarnings("unchecked")
   public void restoreConfigIds()
   {
      // The saved list itself becomes the live list, so take a fresh snapshot with saveConfigIds
      // before each restore; edits made after restoring land in that same object.
      iConfigIds = iSavedConfigIds;
   }
   
   public int getRevision()
   {
      return iRev.intValue();
   }
  
   public boolean getHoldRevision()
   {
      return iHoldRev;
   }
   
   public long getSystemId()
   {
      return iSystemId;
   }
   
   public void setMode(char vmmode)
   {
      iVMMode = vmmode;
   }
   
   public char getMode()
   {
      return iVMMode;
   }

   public void saveMode()
   {
      // Single-slot save: a second saveMode overwrites the first, so save/restore pairs cannot
      // nest.
      iSavedVMMode = iVMMode;
   }
   
   public void restoreMode()
   {
      iVMMode = iSavedVMMode;
   }
   
   public String getEISerial()
   {
      // Throws NullPointerException until setEIVNode has supplied a node.
      return iEIVNode.iVMAsset.iSerial;
   }
   
   public String print() throws MException
   {
      // Builds "variation * variation * Rev:n" with one query per id, e.g. "A * B * Rev:3"; an
      // empty id list gives " * Rev:3".
      String cs = "";
      for (String id : iConfigIds)
      {
         cs += (cs.equals("") ? "" : " * ") + 
               iMO.queryString("select variation from plusacmconfig where plusacmconfigid = " + id);
      }
      
      cs += " * Rev:" + iRev;
      return cs;
   }

   public static VMConfigContext createcc(MO mo,
                                          char vmmode,
                                          VMStatus vms,
                                          long vi,
                                          VMEIAsset vmeia,
                                          String sc,
                                          String sr,
                                          long systemId,
                                          VMLog log) throws MException 
   {
      // Builds a top-level context: no parent and an IP build id of 0.
      return createcc(mo, vmmode, vms, vi, null, 0, vmeia, sc, sr, systemId, log);
   }
   
   public static VMConfigContext createcc(MO mo,
                                          char vmmode,
                                          VMStatus vms,
                                          long vi,
                                          VMConfigContext parent,
                                          long ipbid,
                                          VMEIAsset vmeia,
                                          String sc,
                                          String sr,
                                          long systemId,
                                          VMLog log) throws MException 
   {
      // Build the list of configuration contexts.
      if(v8Logger.isDebugEnabled()) {
	      v8Logger.debug("-- vrex.VMConfigContext.createcc(MO, char, VMStatus, long, XO, long, VMEIAsset, String, String, long, VMLog)");
		   v8Logger.debug("vmmode: "+vmmode);
		   v8Logger.debug("vi: "+vi);
		   v8Logger.debug("ipbid: "+ipbid);
		   v8Logger.debug("sc: "+sc);
		   v8Logger.debug("sr: "+sr);
		   v8Logger.debug("systemId: "+systemId);
      }
      ArrayList<String> configIds = null;
      ArrayList<String> roleIds = null;
      
      // sc "C" (any case) takes the ids from the end item asset; any other value is parsed as
      // slash-separated configuration ids by buildConfigList.
      if (sc.equalsIgnoreCase("C"))
      {
         ArrayList<String> endItemConfigIds = vmeia.iConfigIds;
         if (endItemConfigIds == null)
         {
            v8Logger.debug(
                  "End item asset has no valid configuration context. End Item asset is assetuid=" +
                  vmeia.iAssetUId + ", assetid=" + vmeia.iAssetId + ", siteid=" + vmeia.iSiteId);
            // Returns null rather than throwing, so callers must handle a missing context.
            return null;
         }
         // Cloned so that the OMP ids appended below do not change the asset's own list.
         configIds = (ArrayList<String>)vmeia.iConfigIds.clone();
      }
      else
         configIds = buildConfigList(mo, sc);

      // Reached with an empty list when the asset's list is empty, or when sc splits into nothing,
      // such as "/".
      if (configIds.size() == 0) 
         throw new MException("[VMConfigContext][CreateCC] Error: no configuration context");
      
      // if it's an evolution scenario and the
      // CONFIG ID on the current end item asset differs from the Planned Config ID
      // that we intend to use, then might as well set the current model id to the
      // model id correspondig to the new config id.
      if (vmmode == 'U')
      {
         // An end item with no config ids has no current primary config (0), so the new one differs.
         long currentPrimaryConfigID = vmeia.iConfigIds == null ? 0 : Long.parseLong(vmeia.iConfigIds.get(0));
         // For example, current primary 100 and planned primary 200 differ, so the model of 200's
         // build is looked up and written onto the asset.
         long newPrimaryConfigID = Long.parseLong(configIds.get(0));
         
         if (newPrimaryConfigID != currentPrimaryConfigID)
         {
            long currentModelID = vmeia.iEIModelId;
            long newModelID = mo.queryLong(
                  "select m.plusacmmodelid" +
                  " from plusacmconfig c, plusacmmodel m, plusacmbuild b " +
                  " where c.buildid = b.plusacmbuildid" +
                  " and b.modelid = m.plusacmmodelid" + 
                  " and c.plusacmconfigid="+newPrimaryConfigID);
            if (currentModelID != newModelID)
               vmeia.iEIModelId = newModelID;
         }
      }
      
      // Add OMP configurations if parent has one
      if (parent != null)
      {
         // Each OMP configuration of the parent not already present is appended in the parent's
         // order, so a child inherits its parent's OMP configurations.
         ArrayList<String> parentEndItemConfigIds = parent.iConfigIds;
         for (String parentConfigID : parentEndItemConfigIds)
         {
            if (isOMPConfiguration(mo, Long.parseLong(parentConfigID)))
               if (configIds.contains(parentConfigID) == false)
                  configIds.add(parentConfigID);
         }
      }
      
      long modelId = vmeia.iEIModelId;
      if (modelId == 0)
         throw new MException("[VMConfigContext][CreateCC] Error: no ModelId found for " +
                              vmeia.iAssetId);
	      
      // The model is read from the asset after the possible update above, which is why this lookup
      // follows the 'U' block.
      VMModel vmm = vms.iVMMCat.getVMModel(modelId);
      
      // If the EI is available but NSN then add EI OMP configuration
		if (vmm.iIsInstallable && !vmeia.isInstalled(vi) && !containsOMPConfiguration(mo, configIds))
		{
			// Only consulted when the model is installable, the asset is not installed at vi and
			// no OMP configuration is present yet.
			VMEIAsset lastVMEIA = vmeia.getLastTopLevelEndItemAsset(mo, vms.iVMCache, vi, false, true);
         // A last end item with a single configuration is skipped, so only a list with more than
         // one id can contribute OMP configurations.
         if (lastVMEIA != null && lastVMEIA.iConfigIds != null && lastVMEIA.iConfigIds.size() > 1)
         {
            ArrayList<String> lastEndItemConfigIds = lastVMEIA.iConfigIds;
            for (String lastEndItemConfigID : lastEndItemConfigIds)
            {
               if (isOMPConfiguration(mo, Long.parseLong(lastEndItemConfigID)))
                  if (configIds.contains(lastEndItemConfigID) == false)
                     configIds.add(lastEndItemConfigID);
            }
         }
		}
      
      // Runs after all OMP additions so roles are looked up for the final id list.
      roleIds = buildRoleList(mo, vmm, configIds);
      
		int rev = -1;
		// sr "R" (any case) leaves the revision unheld and the constructor upgrades it; any other
		// value must be a number, e.g. "3" holds revision 3, and a non-numeric value throws
		// NumberFormatException.
		boolean holdRev = !sr.equalsIgnoreCase("R");
		if(holdRev) rev = Integer.parseInt(sr);
		int ri = (vmmode == 'U') ? 1 : 0;
	
		return new VMConfigContext(mo, parent, vmmode, vi, ipbid, vmm, configIds, roleIds, rev, holdRev,
		                           systemId, ri, vmeia, log);
   }

   //Builds a configuration context from sc and updates the non end item asset with it
   public static VMConfigContext updateInitialConfigurationContext(MO mo,
		   char vmmode,
		   VMStatus vms,
		   long vi,
		   VMAsset vma,
		   String sc,
		   String sr,
		   long systemId,
		   VMLog log) throws MException 
	{
		// Build the list of configuration contexts.
		if(v8Logger.isDebugEnabled()) {
			v8Logger.debug("-- vrex.VMConfigContext.createcc(MO, char, VMStatus, long, XO, long, VMEIAsset, String, String, long, VMLog)");
			v8Logger.debug("vmmode: "+vmmode);
			v8Logger.debug("vi: "+vi);
			v8Logger.debug("sc: "+sc);
			v8Logger.debug("sr: "+sr);
			v8Logger.debug("systemId: "+systemId);
		}
		ArrayList<String> configIds = null;
		ArrayList<String> roleIds = null;

		// Unlike createcc, the ids always come from sc; there is no end item asset and no parent
		// to inherit OMP configurations from.
		configIds = buildConfigList(mo, sc);

		if (configIds.size() == 0) 
			throw new MException("[VMConfigContext][CreateCC] Error: no configuration context");

		// The model comes from the build of the primary (first) configuration.
		long modelId = getModelIDFromConfigID(mo, Long.parseLong(configIds.get(0)));
		
		if (modelId == 0)
			throw new MException("[VMConfigContext][CreateCC] Error: no ModelId found for " + vma.iAssetId);

		VMModel vmm = vms.iVMMCat.getVMModel(modelId);

		roleIds = buildRoleList(mo, vmm, configIds);

		int rev = -1;
		boolean holdRev = !sr.equalsIgnoreCase("R");
		if(holdRev) rev = Integer.parseInt(sr);
		int ri = (vmmode == 'U') ? 1 : 0;

		// Created as a top-level context with IP build id 0, system id 0 and no end item asset.
		VMConfigContext cc = new VMConfigContext(mo, null, vmmode, vi, 0, vmm, configIds, null, rev, holdRev,
				0, ri, null, log);
		// The asset is updated through VMStatus before the context is returned.
		VMStatus.updateNonEndItem(mo, vma, cc);
		return cc;
	}
      
  private static long getModelIDFromConfigID(MO mo, long configID) throws MException 
  {
          Object params[] = new Object[1];
          params[0] = configID;
          // Joins the configuration to its build to read the build's model id.
          String sql= "select plusacmbuild.modelid"+
		   " from plusacmconfig, plusacmbuild"+
	   " where plusacmconfig.buildid=plusacmbuild.plusacmbuildid" +
	   " and plusacmconfig.plusacmconfigid=?";
          return mo.queryLong(sql,params);
  }
   
   private static ArrayList<String> buildConfigList(MO mo, String cs) throws MException 
   {
	      ArrayList<String> configIds = new ArrayList<String>();
	      // "101/205" yields ["101","205"]; order is kept, so the first id is the primary.
	      String[] parts = cs.split("/");
	      for (String s : parts)
	      {
	    	  configIds.add(s);
	      }

      // check that the configIds are valid (they exist)
      for (String id : configIds)
      {
         long configId;
         try
         {
            // Every id is checked; the first that fails to parse or match ends the whole build
            // with an MException naming that id.
            configId = Long.parseLong(id);
         }
         catch (NumberFormatException e)
         {
            throw new MException("[VMConfigContext] Error: invalid PLUSACMConfigId: " + id);
         }
         Object params[] = new Object[1];
         params[0] = configId;
         // The id must match exactly one plusacmconfig row; any other result is rejected.
         long count = mo.queryLong("select 1 from plusacmconfig where plusacmconfigid = ?", params);
         if (count != 1)
            throw new MException("[VMConfigContext] Error: invalid PLUSACMConfigId: " + id);
      }

      return configIds;
   }
      
   private static ArrayList<String> buildRoleList(MO mo, VMModel vmm, ArrayList<String> cs) throws MException 
   {
    // Stays null unless at least one role is found, so callers see null rather than an empty list.
    ArrayList<String> roleIds = null;
      
    for (String configId : cs)
    {
      // A configuration yields a role only when its type is ROLE and its variation names an ACTIVE
      // capability of this model; one query runs per configuration id.
      String id = mo.queryString("select p.plusacmcapabilityid " +
                                 " from plusacmconfig c, plusacmcapability p" + 
                                 " where c.plusacmconfigid = " + configId +
                                 "   and c.type = 'ROLE'" +
                                 "   and p.model = '" + MDataString.toSQL(vmm.iModelName) + "'" +
                                 "   and p.name = c.variation" +
                                 "   and p.status = 'ACTIVE'");
      if (id != null)
      {
         if (roleIds == null)
            roleIds = new ArrayList<String>();
         roleIds.add(id);
      }
    }
          
    return roleIds;
  }
   
   /**
    * This method includes a simplistic determination of appropriate ModelId and initial Configuration ID
    * to use in Starter end item creation.
    * 
    * @param mo
    * @param vmmode
    * @param vms
    * @param vi
    * @param vma
    * @param sc
    * @param sr
    * @param log
    * @return starter configuration context (contains 1 or more config ids)
    * @throws MException 
    */
   
   public static VMConfigContext startercc(MO mo,
                                 char vmmode,
                                 VMStatus vms,
                                 long vi,
                                 VMAsset vma,
                                 String sc,
                                 String sr,
                                 VMLog log) throws MException 
   {
      // Build a configuration context for the Starter End Item.
	  if(v8Logger.isDebugEnabled()) {
	      v8Logger.debug("-- vrex.VMConfigContext.startercc(MO, char, VMStatus, long, VMAsset, String, String, VMLog)");
		   v8Logger.debug("vmmode: "+vmmode);
		   v8Logger.debug("vi: "+vi);
		   v8Logger.debug("sc: "+sc);
		   v8Logger.debug("sr: "+sr);
	   }
      long assetId = vma.iAssetId;
      long catId = mo.queryLong("select plusacatid " + 
                                " from asset where assetid = " + assetId +
                                "   and siteid = '" + MDataString.toSQL(vma.iSiteId) + "'");
      // An asset without a catalog id cannot be mapped to a model, so creation stops here.
      if (catId == 0)
      {
         throw new MException("AssetId '" + assetId + "' has no PLUSACatId");
      }
      
      // Model and then configuration are resolved in this order because the configuration
      // fallbacks filter by the model.
      long modelId = getStarterCCModelID(mo, vms, vi, vma);
      if (modelId == 0)
      {
         throw new MException("AssetId '" + assetId + "', CatId '" + catId +
                              "' has no PLUSACMXCat reference");
      }
      
      VMModel vmm = vms.iVMMCat.getVMModel(modelId);
      
      long starterConfigId = getStarterCCConfigID(mo, vms, vi, vma, modelId);
      if (starterConfigId == 0)
      {
         throw new MException("AssetId '" + assetId + "', ModelId '" + modelId + "' has no active configuration");
      }
        
      // Initial configurations recorded for the asset at vi take precedence; starterConfigId is
      // used only when no primary is recorded.
      ArrayList<String> configIds = applyInitialConfiguration(mo, vi, vma, starterConfigId);
      
      // The revision is not held; the constructor upgrades it.
      int rev = -1;
      boolean holdRev = false;
      int ri = (vmmode == 'U') ? 1 : 0;
      
      // Top-level context with no parent, no role ids and no end item asset.
      return new VMConfigContext(mo, null, vmmode, vi, 0, vmm, configIds, null, rev, holdRev, 0, ri, null, log);
   }
   
   public static long getStarterCCModelID(MO mo, VMStatus vms, long vi, VMAsset vma) throws MException
   {
      long modelId = 0;
      // First try to use PLUSANEWASSET with a match on catid, asset num and site id.
      modelId = mo.queryLong("select b.modelid" +
                              " from plusanewasset na, plusacmbuild b" + 
                              " where na.buildid=b.plusacmbuildid" +
                              " and na.catid=" + vma.iCatId +
                              " and na.assetnum = '" + MDataString.toSQL(vma.iAssetNum) + "'" +
                              " and na.siteid = '" + MDataString.toSQL(vma.iSiteId) + "'");
      
      if (modelId == 0)
      {
         // If we didn't find a match from the SiteId associated to the EI Asset,
         // then the site of the asset record is used to see if there is a match.
         modelId = mo.queryLong("select b.modelid" +
                              " from plusanewasset na, plusacmbuild b" + 
                              " where na.buildid=b.plusacmbuildid" +
                              " and na.catid=" + vma.iCatId +
                              " and na.assetnum = '" + MDataString.toSQL(vma.iAssetNum) + "'" +
                              " and na.siteid in (select siteid from asset a where a.assetid="+vma.iAssetId+")");
         
         if (modelId == 0)
         {
            // Fall back to the LCN/ALC of the asset's latest on record at vi
            String[] lcnALC = mo.query("select lcn, alc " +
                                       " from plusasaonoff" +
                                       " where assetid = " + vma.iAssetId + 
                                       "   and siteid = '" + MDataString.toSQL(vma.iSiteId) + "'" +
                                       "   and ontime <= " + MDate.dbToDate(mo,vi) +
                                       " order by ontime desc");
            if (lcnALC != null)
            {
               // Matches a build whose LCN and ALC equal the asset's and whose build item is
               // cross-referenced to the catalog; ordering by model id makes the choice repeatable
               // when several match.
               modelId = mo.queryLong(
                     "select bi.modelid " + 
                     " from plusacmbuilditem bi, plusacmxcat x, plusacmbuild b" +
                     " where bi.plusacmbuilditemid = x.builditemid" +
                     " and b.builditemid = bi.plusacmbuilditemid" +
                     " and x.catid = " + vma.iCatId +
                     " and b.lcn = '" + MDataString.toSQL(lcnALC[0]) + "'" +
                     " and b.alc = '" + MDataString.toSQL(lcnALC[1]) + "'" +
                     " order by bi.modelid");
            }
            if (modelId == 0)
            {
               // Last resort: any model whose build item is cross-referenced to the catalog,
               // ordered by model id.
               modelId = mo.queryLong(
                     "select bi.modelid " + 
                     " from plusacmbuilditem bi, plusacmxcat x" +
                     " where x.catid = " + vma.iCatId +
                     "   and bi.plusacmbuilditemid = x.builditemid" +
                     " order by bi.modelid");
            }
         }
      }
      return modelId;
   }
   
   public static long getStarterCCConfigID(MO mo, VMStatus vms, long vi, VMAsset vma, long modelId)
   throws MException
   {    
  	 long configId = 0;
  	 
  	 // first use PLUSANEWASSET with a match on catid, asset num and site id.
	   configId = mo.queryLong("select na.configid" +
                                " from plusanewasset na" + 
                                " where na.catid=" + vma.iCatId +
                                " and na.assetnum = '" + MDataString.toSQL(vma.iAssetNum) + "'" +
                                " and na.siteid = '" + MDataString.toSQL(vma.iSiteId) + "'");
	   
	   if (configId == 0)
	   {
	      // next fallback to use PLUSANEWASSET with a match on catid, asset num and buildid (BOM).
		  configId = mo.queryLong("select na.configid" +
		                        " from plusanewasset na" + 
		                        " where na.catid=" + vma.iCatId +
		                        " and na.assetnum = '" + MDataString.toSQL(vma.iAssetNum) + "'" +
		                        " and na.buildid = (select buildid from plusacmbuild where indenture=1 and modelid="+modelId+")"
		                        );
	   }
	   // if configId is populated by either of the above queries, but its build belongs to
	   // a different model than modelId, then discard it.
	   if (configId > 0)
	   {
		   // For example, config 77 whose build belongs to model 5 while modelId is 9 is
		   // discarded, sending the lookup to the fallback below.
		   long checkModelId = mo.queryLong("select b.modelid from plusacmbuild b, plusacmconfig c " +
		                              "where b.plusacmbuildid=c.buildid and c.plusacmconfigid="+configId);
		   // When the configuration's build model cannot be found, the candidate is kept
		   // unchecked.
		   if (checkModelId > 0)
		   {
			   if (checkModelId != modelId)
				   configId = 0;
		   }
	   }
	   if (configId == 0)
	   {	      
		   // Fall back to the first active variant configuration of the model's 'E' build
		   configId = mo.queryLong("select c.plusacmconfigid " +
           " from plusacmbuild b, plusacmconfig c" +
           " where b.modelid = " + modelId +
           "   and b.indicator = 'E'" +
           "   and c.buildid = b.plusacmbuildid" +
           "   and c.abstract = 0" +
           "   and c.status in" +
           "         (select sd1.value" +
           "            from synonymdomain sd1" +
           "           where sd1.domainid = 'PLUSACMCONFSTATUS'" +
           "             and sd1.maxvalue = 'ACTIVE')" +
           "   and c.type in" +
           "         (select sd2.value" +
           "            from synonymdomain sd2" +
           "           where sd2.domainid = 'PLUSACONFIGTYPE'" +
           "             and sd2.maxvalue = 'VARIANT')" +
           " order by c.plusacmconfigid");
	   }
         
      return configId;
   }
   
   public static ArrayList<String> applyInitialConfiguration(MO mo, long vi, VMAsset vma, long starterConfigId)
   throws MException 
   {
      ArrayList<String> configIds = new ArrayList<String>();
    
      // Uses the initial configurations of the asset valid at vi, primary first.
      // If no primary configuration is found, starterConfigId is used as the primary.
      
          Object params[] = new Object[4];
          params[0] = vma.iAssetId;
          params[1] = vma.iSiteId;
          // The same instant bounds both ends: a row counts when it went on at or before vi and
          // was still on after it.
          params[2] = MDate.getTimeStamp(vi);
          params[3] = MDate.getTimeStamp(vi);
           
       // Sorting primaries first lets the loop decide the primary from the first row alone.
       MResultSet rs = mo.select("select configid, isprimary"
            + " from plusasaeiconfig "
            + " where assetid=? "
            + " and siteid=?"
            + " and isinitial=1"
            + " and ontime <= ?" 
            + " and (offtime is null or offtime > ?)"
            + " order by isprimary desc",
            params);
       
         try{
            while (rs.next())
            {
               long configId = rs.getLong(1);
               boolean isPrimary = (rs.getInt(2) == 1);
               
               // Only the first row can be taken as primary; a second primary row is neither added
               // nor swapped in, e.g. rows (10,1),(11,1) give [10].
               if (isPrimary && configIds.isEmpty())
               {
                  configIds.add(configId + "");
               }                     
               // if no primary found, then use starterConfigId                                        
               else if (configIds.isEmpty())
               {
                  configIds.add(starterConfigId + "");
               }
               // Every non-primary row is appended after the primary, e.g. rows
               // (10,1),(20,0),(30,0) give [10,20,30].
               if (isPrimary == false)
               {
                  configIds.add(configId + "");
               }                     
            }
            
            // With no rows at all the result is just [starterConfigId], so the list is never
            // empty.
            if (configIds.isEmpty())
            {
               configIds.add(starterConfigId + "");
            }                     
                  
            return configIds;
         }
         finally
         {
            // Runs whether the loop returns or throws, so the result set is closed on every path.
            MO.closeQuietly(rs);
         }      
   }
   
   /**
	 * Check if the configuration is OMP type
	 * 
	 * @param mo 
	 * @param configID
	 * @return true if configuration is OMP 
	 * @throws MException
	 */
	public static boolean isOMPConfiguration(MO mo, long configID) throws MException
	{
		// A configuration counts as OMP when its type maps to OMP in the PLUSACONFIGTYPE synonym
		// domain.
		return (mo.queryInt("select 1 from plusacmconfig" +
														" where plusacmconfigid = " + configID +
														" and exists (select 1 from synonymdomain sd" + 
														" where sd.value=plusacmconfig.type" +
														" and sd.maxvalue='OMP' and sd.domainid='PLUSACONFIGTYPE')") == 1);
	}
	
	/**
	 * Check if any of the configuration IDs are OMP
	 * 
	 * @param mo 
	 * @param configIDs
	 * @return true if any of the configurations are OMP 
	 * @throws MException
	 */
	public static boolean containsOMPConfiguration(MO mo, ArrayList<String> configIDs) throws MException
	{
		// Runs one query per id and stops at the first OMP match; an empty list gives false.
		for (String configID : configIDs)
		{
			if (isOMPConfiguration(mo, Long.parseLong(configID)) == true)
				return true;
		}
		
		return false;
	}
   
   public void setEvalIndex(int eix)
   {
      iEvalIndex = eix;
   }
   
   public int getEvalIndex()
   {
      return iEvalIndex;
   }
   
   public void setEIVNode(VFBOMNode vn)
   {
      iEIVNode = vn;
   }
   
   public VFBOMNode getEIVNode()
   {
      return iEIVNode;
   }
   
   public void addVFBOMNode(char m, VFBOMNode vnode, int sqpIndex)
   {
      // The key comes from the node rather than a build id, and m picks the target map with the
      // same rules as getVFBOMNodeMap.
      String vfkey = mkVFKey(vnode, sqpIndex);
      HashMap<String,VFBOMNode> map = getVFBOMNodeMap(m);
      map.put(vfkey, vnode);
   }

   public VFBOMNode getVFBOMNode(char m, long buildId) throws MException
   {
      return getVFBOMNode(m, buildId + "");
   }
   
   public VFBOMNode getVFBOMNode(char m, String buildId) throws MException
   {
      HashMap<String,VFBOMNode> map = getVFBOMNodeMap(m);
      VFBOMNode bn = map.get(buildId);
      // A miss is logged with this context's path id and still returns null, so callers must check
      // the result.
      if(bn == null) {
    	  v8Logger.warn("Missing VFBOMNode: " + buildId + " [PathId=" + iPathId + "]");      	
      }
      return bn;
   }

   public HashMap<String,VFBOMNode> getVFBOMNodeMap(char m)
   {
      switch (m)
      {
         case 'S':
            return iSysVFBOMMap;
         case 'V':
            return iVFBOMMap;
         default:
            // Any other mode character uses the system map once it holds entries, otherwise the
            // ordinary map.
            return iSysVFBOMMap.size() == 0 ? iVFBOMMap : iSysVFBOMMap;
      }
   }

   private String mkVFKey(VFBOMNode vnode, int sqpIndex)
   {
      // Nodes without a VIN get a fresh "UNK<n>" key each time, so they never overwrite one
      // another.
      if (vnode.iVIN == null)
         return getUNK(); // unknown asset VFKc: null
      
      if (sqpIndex == -1)
         return vnode.iVIN.iKey; // VFKc:EI+~+MEL:<item>+~+<role>
      
      // For example, key "K" with sqpIndex 2 becomes "K~2"; -1 means no index suffix.
      return vnode.iVIN.iKey + "~" + sqpIndex; 
   }
   
   private String getUNK()
   {
      // Climbs the parents to the level-1 context and post-increments its counter, so every
      // context in one tree draws from a single sequence: UNK0, UNK1, and so on.
      return (level() == 1) ? "UNK" + (iUnk++) : ((VMConfigContext)parent()).getUNK();
   }

   public int VFBOMMapSize()
   {
      // Counts only the ordinary map; nodes stored in the system map are not included.
      return iVFBOMMap.size();
   }
   
   public VMMEL getVMMEL()
   {
      return iVMMEL;
   }
   
   public void validate_mel(MO mo, VMModel vmm, VMStatus vms) throws MException
   {
      // Passes the current EI node, which stays null until setEIVNode is called.
      iVMMEL.validate(mo, this, vmm, vms, iEIVNode);
   }

   public void initShelfLifeModeCtrl(MO mo, VMMCat vmmcat, VMCache vmc, VMAsset vma) throws MException
   {
      // The result is stored on the top context so every context in the tree reads the same flag.
      VMConfigContext cc = (VMConfigContext)this.top();
      cc.iIsShelfLifeModeUninstalled = isShelfLifeModeCtrl(mo, cc, vmmcat, vmc, vma);
   }
   
   private boolean isShelfLifeModeCtrl(MO mo, VMConfigContext cc, VMMCat vmmcat, VMCache vmc, VMAsset vma) throws MException
   {
      boolean isOptSHL = V8XOptions.isOpt(mo, "SHL");
      if (!isOptSHL)
      {
         return false;
      }

      // Looks up the top asset at the top context's status index, not at this context's.
      VMAsset top = vma.getTopAsset(mo, vmc, cc.iStatusVIndex, false);
      if (!top.isEndItem())
      {
         // A top asset that is not an end item always gets shelf-life mode while the SHL option is
         // on.
         return true;  // Adhoc
      }

      // Uses the model of the top context, so the answer follows whether that model is
      // installable.
      long modelId = cc.getModelId();
      VMModel vmm = vmmcat.getVMModel(modelId);
      return vmm.iIsInstallable;
   }
   
   public boolean isShelfLifeModeUninstalled()
   {
      VMConfigContext cc = (VMConfigContext)this.top();
      return cc.iIsShelfLifeModeUninstalled;
   }
   
   public boolean isRecreateEmpties()
   {
	   // Returns false when the value is NO or was never set.
	   if(recreateEmpties == RECREATE_EMPTIES.YES || recreateEmpties == RECREATE_EMPTIES.YES_SKIPUNTRACKED)
		   return true;
	   else
		   return false;
   }
   
   public void setRecreateEmpties(RECREATE_EMPTIES recreateEmpties) {
	   this.recreateEmpties = recreateEmpties;
   }
   
   public RECREATE_EMPTIES getRecreateEmpties() {
	   return this.recreateEmpties;
   }
   

}
