package magic;

import android.os.Binder;
import android.os.Bundle;

/**
 * Cross-process question "does the user follow this official account?" (param "account", answer
 * "result"), served by AccountQueryStub.
 */
public interface CheckFollowInterface {

    Bundle checkFollow(Bundle param);

    /** Binder side of the interface; subclasses answer the question. */
    abstract class BinderProxy extends Binder implements CheckFollowInterface {
    }
}
