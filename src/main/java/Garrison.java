/** The units holding a tile. */
public final class Garrison {

    public int count;
}
