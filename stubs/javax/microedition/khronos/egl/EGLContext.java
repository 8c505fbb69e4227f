package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in, on the test class path only, for android-all's EGLContext, whose EGL is the native
 * com.google.android.gles_jni.EGLImpl that Robolectric cannot load. This EGL answers what libGDX's
 * AndroidGraphics.checkGL20 asks (a display, EGL 1.4, one GLES 2 config); anything else gets false, 0 or null.
 */
public abstract class EGLContext {
	private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(),
			new Class<?>[] {EGL10.class}, (proxy, method, args) -> {
				switch (method.getName()) {
				case "eglGetDisplay":
					return EGL10.EGL_NO_DISPLAY;
				case "eglInitialize":
					int[] version = (int[]) args[1];
					if (version != null) {
						version[0] = 1;
						version[1] = 4;
					}
					return true;
				case "eglChooseConfig":
					((int[]) args[4])[0] = 1;
					return true;
				case "eglTerminate":
					return true;
				}
				Class<?> type = method.getReturnType();
				return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
			});

	public static EGL getEGL() {
		return EGL_INSTANCE;
	}

	public abstract GL getGL();
}
