/*
 * Holds five integer resource identifiers as shared static fields, read without any instance.
 */
package app.resources;

public abstract class ResourceIds
{
	/**
	 * These fields are not final, so any code may reassign them.
	 */
	public static int resourceIdFirst = 2131165230;
	public static int resourceIdSecond = 2131165231;
	public static int resourceIdThird = 2131165236;
	public static int resourceIdFourth = 2131165240;
	public static int resourceIdFifth = 2131165245;
}
