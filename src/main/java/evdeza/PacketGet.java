package evdeza;

import pp4u.InfoKey;

/**
 * This is a packet to get the entry at an index for a key.
 */
public class PacketGet extends Packet{

    private InfoKey key = null;
    private long index;

    /**
     * Ctor. of PacketGet
     * @param key the key requested
     * @param index the index requested
     */
    public PacketGet(InfoKey key, long index) {
        super(6);
        // Neither argument is checked, so a null key or negative index is stored and later
        // returned exactly as given.
        this.key=key;
        this.index=index;
    }

    /**
     * Returns the key described by this packet
     * @return the key as a InfoKey.
     */
    public InfoKey getKey(){
        return this.key;
    }

    /**
     * Returns the index described by this packet
     * @return the index
     */
    public long getIndex(){
        return this.index;
    }
}
