/*
 * Carries one device's decoded state reply: type, dsa, state text, power and temperature, each
 * with a setter. toString quotes every field, so an unset one prints as "null", as DecoderTest
 * expects for a frame ending at W.
 */
package net.rallerel.ihome.plugins.shangji;

public class DeviceResponse extends Response {
	private int type;
	private String dsa;
	private String response;
	private String power;
	private String temperature;

	public void setType(int type) {
		this.type = type;
	}
	public void setDsa(String dsa) {
		this.dsa = dsa;
	}
	public void setResponse(String response) {
		this.response = response;
	}
	public void setPower(String power) {
		this.power = power;
	}
	public void setTemperature(String temperature) {
		this.temperature = temperature;
	}
	@Override
	public String toString() {
		return "{type:" + type + ", dsa:\"" + dsa + "\", response:\"" + response + "\", power:\"" + power
				+ "\", temperature:\"" + temperature + "\"}";
	}
}
