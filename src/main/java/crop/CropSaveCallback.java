/*
 * Reports a crop-and-save outcome: the cropped bitmap with its state and URIs, or the failure.
 */
package crop;

import android.graphics.Bitmap;
import android.net.Uri;

import cropimage.CropImageState;

public interface CropSaveCallback {

    void onBitmapCropped(Bitmap bitmap, CropImageState imageState, Uri sourceUri, Uri saveUri);

    void onSaveFailed(Exception error);

}
