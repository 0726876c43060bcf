package unnamed;

/** Marks a class that reads resources by id (see Drawable). */
public interface ImageLoader {
}
