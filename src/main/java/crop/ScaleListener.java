/*
 * Receives the new float scale each time a scale change is reported.
 */
package crop;

public interface ScaleListener {

    void onScaleChanged(float scale);
}
