/*
 * After the activity is created, finds the view tagged "common_immersive_tag" in this tab's layout
 * and hands it to ViewUtils.applyVisibility.
 */
package magic;

import android.os.Bundle;
import android.view.View;

import com.qihoo.magic.MainActivity;

public class ImmersiveFragment extends MainActivity.TabFragment {
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View v = getView().findViewWithTag("common_immersive_tag");
        ViewUtils.applyVisibility(v);
    }
}
