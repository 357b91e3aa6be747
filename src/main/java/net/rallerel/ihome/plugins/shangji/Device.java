package net.rallerel.ihome.plugins.shangji;

public class Device {
	private int type;
	private String dsa;
	private String shorAddress;
	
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
	public String getShorAddress() {
		return shorAddress;
	}
	public void setShorAddress(String shorAddress) {
		this.shorAddress = shorAddress;
	}
	@Override
	public String toString() {
		return "{type:" + type + ", dsa:\"" + dsa + "\", shorAddress:\"" + shorAddress + "\"}";
	}
	
}
