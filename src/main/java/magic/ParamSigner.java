/*
 * Builds a signature from request params with a secret key. Each pair becomes "name=value"; the
 * strings are sorted, joined with no separator, and followed by the key. The result is hashed with
 * Md5Util.md5HexOfString.
 */
package magic;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.http.NameValuePair;

public class ParamSigner {

	public static String sign(ArrayList<NameValuePair> paramsArray,
			String signKey) {
		ArrayList<String> params = new ArrayList<String>();
		for (NameValuePair nvp : paramsArray) {
			String name = nvp.getName();
			String value = nvp.getValue();
			
			// Null or empty values both become "name=", so they sign the same.
			if (TextUtils.isEmpty(value)) {
				params.add(String.format("%s=%s", name, ""));
			} else {
				params.add(String.format("%s=%s", name, value));
			}
		}
		// Sorts whole strings, not names alone. For b=2 and a=1 the input is "a=1b=2" plus the
		// key; duplicate pairs are kept.
		Collections.sort(params);
		StringBuilder builder = new StringBuilder();

		for (String param : params) {
			builder.append(param);
		}
		builder.append(signKey);
		return Md5Util.md5HexOfString(builder.toString());
	}

}
