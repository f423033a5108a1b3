package magic;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FloatWindowView extends LinearLayout {
    public ImageView guideAnimation;
    public ImageView failureImage;
    public ImageView logoImage;
    public TextView guideText1;
    public TextView guideText2;
    public TextView guideText3;

    public Button cancelButton;
    public Button toOpenByHandButton;
    public Button resumeButton;
    public Button manuallyFixButton;

    public View floatWindowLayout;
    public int layoutWidth;
    public int layoutHeight;

    public FloatWindowView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.floatwindow_acc, this);
        floatWindowLayout = findViewById(R.id.layout_floatwindow_acc);
        ViewGroup.LayoutParams params = floatWindowLayout.getLayoutParams();

        layoutWidth = params.width;
        layoutHeight = params.height;

        guideAnimation = (ImageView) findViewById(R.id.acc_guide_animation);
        failureImage = (ImageView) findViewById(R.id.acc_guide_img_failure);
        logoImage = (ImageView) findViewById(R.id.acc_guide_logo);
        guideText1 = (TextView) findViewById(R.id.acc_guide_float_text1);
        guideText2 = (TextView) findViewById(R.id.acc_guide_float_text2);
        guideText3 = (TextView) findViewById(R.id.acc_guide_float_text3);
        cancelButton = (Button) findViewById(R.id.cancel_acc_guide);
        toOpenByHandButton = (Button) findViewById(R.id.to_open_byhand);
        resumeButton = (Button) findViewById(R.id.resume_acc_guide);
        manuallyFixButton = (Button) findViewById(R.id.manually_fix_acc_guide);

        // The cancel button is hidden on API level 18
        int apiLevel = Build.VERSION.SDK_INT;
        if (apiLevel == 18) {
            cancelButton.setVisibility(View.GONE);
        }
    }
}
