/*
 * Holds one asset position as a serializable bean: a build id, a position string, a build item id
 * and name, an indenture number, a label and an update flag, each read and written through a plain
 * getter and setter pair with no checks.
 */
package vrex;

import java.io.Serializable;

/**
 * Asset position record.
 */
public class VMAssetPosition implements Serializable
{
    private static final long serialVersionUID = 1L;

    private long buildId;
    private String position;
    private long buildItemId;
    private int indenture;
    private String label;
    private String buildItemName;
    
    /**
     * Starts false. Only setUpdateRequired changes it, and nothing in this class acts on it.
     */
    private boolean updateRequired = false;
    
    
	public long getBuildId() {
		return buildId;
	}
	public void setBuildId(long buildId) {
		this.buildId = buildId;
	}
	public String getPosition() {
		return position;
	}
	public void setPosition(String position) {
		this.position = position;
	}
	public long getBuildItemId() {
		return buildItemId;
	}
	public void setBuildItemId(long buildItemId) {
		this.buildItemId = buildItemId;
	}
	public int getIndenture() {
		return indenture;
	}
	public void setIndenture(int indenture) {
		this.indenture = indenture;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public boolean isUpdateRequired() {
		return updateRequired;
	}
	public void setUpdateRequired(boolean updateRequired) {
		this.updateRequired = updateRequired;
	}
	public String getBuildItemName() {
		return buildItemName;
	}
	public void setBuildItemName(String buildItemName) {
		this.buildItemName = buildItemName;
	}
    
    
}
