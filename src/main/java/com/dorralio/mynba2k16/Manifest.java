/*
 * Holds the name string of the app's C2D_MESSAGE permission for code to refer to.
 */
package com.dorralio.mynba2k16;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE="com.dorralio.mynba2k16.permission.C2D_MESSAGE";
	}
}
