/*
 * Receives the crop rectangle as a RectF each time a change is reported.
 */
package crop;

import android.graphics.RectF;

public interface CropRectListener {
    void onCropRectChanged(RectF cropRect);
}
