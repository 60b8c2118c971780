/*
 * Groups one permission name string constant inside a nested Permissions class.
 */
package net.nornevo.reader;

public final class PushConstants {

	public static final class Permissions {
		public static final String RECEIVE_PERMISSION = "net.nornevo.reader.permission.MIPUSH_RECEIVE";
	}
}
