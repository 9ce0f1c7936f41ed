/*
 * Service contract for app metadata (name, signature, package, version) and for checking for and
 * launching other installed applications.
 */
package me.gall.verdandi;

public interface IApplication {
	public String getAppName();

	public String getAppSignature();

	public String getPackageName();

	public int getVersionCode();

	public String getVersionName();

	public boolean isApplicationInstalled(String packageName);

	public boolean launchExternalApplication(String packageUrl);

}
