/*
 * Base class of decoded replies, holding only the sender's address. Callback sends subclasses
 * other than StringResponse as their toString text.
 */
package net.rallerel.ihome.plugins.shangji;

import java.net.InetAddress;

public class Response {
	InetAddress src;
}
