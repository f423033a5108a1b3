/*
 * API reply whose "data" field is read as a string, plus a "consume" count.
 */
package magic;

import org.json.JSONObject;

public class DataResult extends BaseResponse {

	int consume;

	public String data;

	@Override
	public void parseJson(JSONObject obj) {
		super.parseJson(obj);

		if (obj != null) {

			this.consume = obj.optInt("consume");

			// Gives "" if absent; a nested object or array comes back as its JSON text.
			this.data = obj.optString("data");
		}
	}

}
