/*
 * Abstract hooks for testing whether a path exists and for turning a user path into an absolute
 * one.
 */
package cn.garretix;

public abstract class IFileSystem
{
	public abstract boolean fileExist(String Path);
	public abstract String convertUserToAbsolute(String Path);
}
