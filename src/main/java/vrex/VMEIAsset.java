/*
 * Extends the asset record with end item fields: model id, registration, configuration ids and a
 * rev number, none of which the constructor sets.
 */
package vrex;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * End item asset.
 */

public class VMEIAsset
      extends VMAsset
      implements Serializable
{
   private static final long serialVersionUID = 1L;

   public long iEIModelId;

   public String iRegistration;

   public ArrayList<String> iConfigIds;

   /**
    * rev number
    */
   public int iRev;

   public VMEIAsset(long pAssetUId, int pTenantId)
   {
      super(pAssetUId, pTenantId);
   }
}
