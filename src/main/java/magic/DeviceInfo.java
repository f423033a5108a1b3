package magic;

import android.text.TextUtils;

/**
 * Model and brand of a device, compared by value.
 */
public class DeviceInfo {
    public String model;
    public String brand;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DeviceInfo)) {
            return false;
        }
        DeviceInfo other = (DeviceInfo) o;
        return TextUtils.equals(model, other.model) && TextUtils.equals(brand, other.brand);
    }

    @Override
    public int hashCode() {
        return (model == null ? 0 : model.hashCode()) * 31 + (brand == null ? 0 : brand.hashCode());
    }
}
