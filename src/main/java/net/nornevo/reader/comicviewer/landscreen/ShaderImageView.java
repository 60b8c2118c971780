package net.nornevo.reader.comicviewer.landscreen;

import android.content.Context;
import android.widget.ImageView;

/**
 * A page image of the landscape strip with the reader's colour filter drawn over it
 * (the filter colour's alpha sets its strength; 0 shows the image unchanged).
 */
public class ShaderImageView extends ImageView {

    public ShaderImageView(Context context) {
        super(context);
    }

    public void setShaderColor(int color) {
        setColorFilter(color);
    }
}
