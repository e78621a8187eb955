/*
 * Reports an image load: the failure, or the URI with sample size, rotation and view size.
 */
package crop;

import android.net.Uri;

public interface ImageLoadCallbacks {
    void onLoadFailed(Throwable error);
    void onImageLoaded(Uri imageUri, int loadSampleSize, int degreesRotated, int imageViewWidth, int imageViewHeight);
}
