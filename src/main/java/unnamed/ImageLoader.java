package unnamed;

/** Marks a class that reads resources by id (see ResourceTable). */
public interface ImageLoader {
}
