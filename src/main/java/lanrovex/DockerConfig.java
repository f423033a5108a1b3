package lanrovex;

import android.os.Bundle;
import android.os.Parcel;

/**
 * Settings of a space user, stored as a marshalled bundle in the file Docker_ini_<vuid>.
 */
public class DockerConfig {
    public final Bundle values;

    private DockerConfig(Bundle values) {
        this.values = values;
    }

    public static DockerConfig fromParcel(Parcel parcel) {
        return new DockerConfig(parcel.readBundle(DockerConfig.class.getClassLoader()));
    }
}
