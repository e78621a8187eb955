package cropimage;

public interface CropImageState {
}
