/*
 * Reply holding a list of ItemEntry. The constructor sets errno directly; parseJson does not fill
 * items.
 */
package magic;

import java.util.List;

public class ItemListResponse extends BaseResponse {

    public List<ItemEntry> items;

    public ItemListResponse(int code) {
        errno = code;
    }
}
