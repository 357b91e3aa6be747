/*
 * Pairs a Handle with an integer state, each set through its own setter.
 */
package net.rallerel.ihome.plugins.shangji;

public class Command {
	private Handle handle;
	private int state;

	public Handle getHandle() {
		return handle;
	}
	public void setHandle(Handle handle) {
		this.handle = handle;
	}
	public void setState(int state) {
		this.state = state;
	}
}
