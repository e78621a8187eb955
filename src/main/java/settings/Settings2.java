package settings;

public interface Settings2 {
}
