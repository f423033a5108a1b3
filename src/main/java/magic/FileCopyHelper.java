/*
 * Copies file contents and wraps reflective calls to the android.os.FileUtils permission methods.
 * copyFile opens the source and hands the stream to writeStreamToFile, which replaces the
 * destination and deletes it again on failure. The permission wrappers turn a null or non-Integer
 * reflective result into -1.
 */
package magic;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileCopyHelper {

	public static int setPermissions(String file, int mode, int uid, int gid) {
		Object result = ReflectHelper.invokeStatic("android.os.FileUtils", "setPermissions", new Class[] { String.class, int.class, int.class, int.class }, file, mode, uid, gid);
		return (result == null || !(result instanceof Integer) ? -1 : (Integer) result);
	}

	public static int getPermissions(String file, int[] outPermission) {
		Object result = ReflectHelper.invokeStatic("android.os.FileUtils", "getPermissions", new Class[] { String.class, int[].class }, file, outPermission);
		return (result == null || !(result instanceof Integer) ? -1 : (Integer) result);
	}

	public static boolean copyFile(File src, File dst) {
		boolean r = false;
		InputStream fin = null;
		// A null or missing source skips the copy and yields false; copyFile closes the stream it
		// opened, while writeStreamToFile never closes the stream it is given.
		if (src != null && src.exists()) {
			try {
				fin = new FileInputStream(src);
				r = writeStreamToFile(fin, dst);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (fin != null) {
					try {
						fin.close();
					} catch (Exception e) {
					}
				}
			}
		}
		return r;
	}

	public static boolean writeStreamToFile(InputStream in, File dest) {
		boolean run_success = true;
		OutputStream fon = null;
		try {
			// Parent directories are created when absent; otherwise an existing destination is
			// deleted first so the new output replaces it.
			if (!dest.getParentFile().exists()) {
				dest.getParentFile().mkdirs();
			} else {
				if (dest.exists()) {
					dest.delete();
				}
			}
			fon = new FileOutputStream(dest);
			byte[] buffer = new byte[4096];
			int offset = 0;
			while ((offset = in.read(buffer)) >= 0) {
				fon.write(buffer, 0, offset);
			}
		} catch (Exception e) {
			run_success = false;
		} finally {
			if (fon != null) {
				try {
					fon.flush();
				} catch (Exception e) {
					run_success = false;
				}
				try {
					fon.close();
				} catch (Exception e) {
					run_success = false;
				}
			}
		}
		// A failure while copying, flushing or closing deletes the partly written destination
		// before returning false.
		if (!run_success) {
			dest.delete();
		}
		return run_success;
	}

}
