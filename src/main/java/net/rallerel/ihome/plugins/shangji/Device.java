/*
 * Holds one entry parsed from a device listing: a numeric type, plus the DSA and short address as
 * four-digit uppercase hex strings.
 */
package net.rallerel.ihome.plugins.shangji;

public class Device {
	private int type;
	private String dsa;
	private String shortAddress;
	
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getDsa() {
		return dsa;
	}
	public void setDsa(String dsa) {
		this.dsa = dsa;
	}
	public String getShortAddress() {
		return shortAddress;
	}
	public void setShortAddress(String shortAddress) {
		this.shortAddress = shortAddress;
	}
	@Override
	public String toString() {
		return "{type:" + type + ", dsa:\"" + dsa + "\", shorAddress:\"" + shortAddress + "\"}";
	}
	
}
