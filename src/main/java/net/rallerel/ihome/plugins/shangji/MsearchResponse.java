/*
 * Holds a search reply's device count and list; the list prints through its own toString, in
 * brackets.
 */
package net.rallerel.ihome.plugins.shangji;

import java.util.List;

public class MsearchResponse extends Response {
	private int count;
	private List<Device> list;

	public void setCount(int count) {
		this.count = count;
	}
	public void setList(List<Device> list) {
		this.list = list;
	}
	@Override
	public String toString() {
		return "{count:" + count + ", list:" + list + "}";
	}
}
