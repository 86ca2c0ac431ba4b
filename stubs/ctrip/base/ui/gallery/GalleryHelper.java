// Stand-in for the platform's image gallery: shows the tapped thumbnail's image full screen; a tap closes it.
package ctrip.base.ui.gallery;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

public class GalleryHelper {

    public static void zoomImageFromThumb(Context context, ImageView thumb, ArrayList<ImageItem> images, int index) {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView image = new ImageView(context);
        image.setImageDrawable(thumb.getDrawable());
        image.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(image);
        dialog.show();
    }
}
