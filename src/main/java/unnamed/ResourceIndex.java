package unnamed;

/**
 * byteIndices maps ResourceLoader.readBytesByIndex's index to a resource id. soundIds gives the
 * resource id of each sound track (-1: none): track 0 plays in the menus, track 1 in the race.
 */
public interface ResourceIndex {
    int[] byteIndices = { 177, 178 };
    int[] soundIds = { 200, 201 };
}
