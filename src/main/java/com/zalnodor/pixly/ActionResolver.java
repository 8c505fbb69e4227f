package com.zalnodor.pixly;

/**
 * Platform hooks called by the shared code. setPointSize does nothing here, and the two queries
 * return false unless a backend overrides them.
 */
public abstract class ActionResolver {
	
	public abstract void mail();
	public abstract void spread();
	public abstract void openURL(String url);
	public abstract void follow();
	public abstract void toast(String message, int duration);
	public abstract void finishedLoading();
    public abstract void updateRotationLock(LockRotation rotation);
	public abstract void updateImmersiveMode(boolean immersive);
	public abstract void checkFilesPermissionIfNecessary();
	public abstract void share(String resourceLocation);
	public abstract void shareGIF(String resourceLocation);
	public abstract void scanMedia(String filePath);
	
	public void setPointSize(float pointSize) {}
	
	/**
	 *
	 * @return If the user is a premium user or not.
	 */
	public boolean isPremiumUser() throws Exception {
		return false;
	}
	
	/**
	 *
	 * @return If the activity's context has been trashed, will reset to false at the next call.
	 */
	public boolean wasMyContextTrashed() {
        // The base answer is always false.
        return false;
    }
	
}
