/**
 * Exposes a name, an index and an untyped payload for one item.
 */
public interface ItemSource {
    String getName();

    int getIndex();

    Object getPayload();
}
